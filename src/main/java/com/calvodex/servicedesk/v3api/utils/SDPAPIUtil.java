package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the v3 API: texts, failure responses, calls made from inside the product, and the
 * cipher of the tokens it hands out.
 */
public class SDPAPIUtil {

    private static final Logger API_USAGE_LOGGER = Logger.getLogger("APIUsage");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKey TOKEN_KEY;

    static {
        try {
            TOKEN_KEY = KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The English text of the key, or the key itself when there is none. */
    public static String getI18NString(String key) {
        try {
            return new SDResourceBundle(MDHThreadLocal.getUserId()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** Writes the error as the API's JSON, with the details' keys (e.g. field); codes under 1000 are HTTP statuses, others map to 403, 404, 500 or 400. */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String message, JSONObject details) throws IOException {
        response.setStatus(errorCode < 1000 ? errorCode : errorCode == 4002 ? 403 : errorCode == 4007 ? 404 : errorCode == 4004 ? 500 : 400);
        response.setContentType("application/json;charset=UTF-8");
        JSONObject error = new JSONObject().put("status_code", errorCode).put("type", "failed").putOpt("message", message);
        if (details != null) {
            details.keySet().forEach(key -> error.put(key, details.get(key)));
        }
        JSONObject status = new JSONObject().put("status_code", errorCode).put("status", "failed").put("messages", new JSONArray().put(error));
        response.getWriter().write(new JSONObject().put("response_status", status).toString());
    }

    /** Calls from outside the product's own web and mobile clients are logged. */
    public static void trackExternalAPIUsage(String uri, HttpServletRequest request, String apiClient) {
        API_USAGE_LOGGER.log(Level.INFO, "External API call {0} {1} by user {2} from client {3}", new Object[]{request.getMethod(), uri, MDHThreadLocal.getUserId(), apiClient});
    }

    /**
     * Deletes the record as the user would through the API. The flags and input are for bulk,
     * import and background deletes, which no caller asks for.
     */
    public static APIRequest invokeDeleteAPI(String entityName, Long entityId, NavigationInfo navigationInfo, Long userId, boolean isBulk, boolean isImport, boolean isAsync, JSONObject inputJSON) throws Exception {
        APIRequest apiRequest = new APIRequest();
        apiRequest.entity = Entity.getByName(entityName);
        apiRequest.entityId = entityId;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.userId = userId;
        apiRequest.operation = EntityOperation.DELETE;
        apiRequest.inputData = new InputData(new JSONObject());
        ((EntityHandler) apiRequest.entity.getHandlerInstance()).processRequest(apiRequest);
        return apiRequest;
    }

    /** Lists the entity's records as the user would through the API at the URL path; the flags are for calls that no caller here makes differently. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String urlPath, String firstTokenInPath, Long userId,
            boolean isInternal, boolean skipAuthorization, Object listView, Object filter, Object fields, boolean returnResult) throws Exception {
        return invoke(entityName, null, navigationInfo, userId, EntityOperation.GET, null, input);
    }

    /**
     * Reads the record as the user would through the API; the result is in the request's response. The
     * flags and input are as for invokeDeleteAPI.
     */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, NavigationInfo navigationInfo, Long userId, boolean isBulk, boolean isImport, boolean isAsync, JSONObject inputJSON) throws Exception {
        return invoke(entityName, entityId, navigationInfo, userId, EntityOperation.GET, null, new JSONObject());
    }

    /**
     * Edits the record as the user would through the API, with the input's fields of the record
     * ({"field": value}). The user, flags and extra input are for bulk, import and background
     * edits, which no caller asks for.
     */
    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, NavigationInfo navigationInfo, JSONObject inputJSON, Long userId, boolean isBulk, boolean isImport, boolean isAsync, boolean skipValidation, JSONObject additionalInput, boolean triggerActions, boolean isInternal) throws Exception {
        return invoke(entityName, entityId, navigationInfo, userId, EntityOperation.UPDATE, null, new JSONObject().put(entityName, inputJSON));
    }

    /**
     * Runs the entity's custom operation (e.g. delete_slides) on the record as the user would
     * through the API. The flags and extra inputs are for bulk, import and background calls, which
     * no caller asks for.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, NavigationInfo navigationInfo, EntityOperation operation, JSONObject inputJSON, Long userId, String operationName, JSONObject additionalInput, boolean isInternal, boolean skipAuditHistory, boolean isBulk, boolean isAsync, JSONObject listInfo, boolean skipValidation) throws Exception {
        return invoke(entityName, entityId, navigationInfo, userId, operation, operationName, inputJSON != null ? inputJSON : new JSONObject());
    }

    /** Runs the operation through the entity's handler; the call keeps the handler's result. */
    private static APIRequest invoke(String entityName, Long entityId, NavigationInfo navigationInfo, Long userId, EntityOperation operation, String operationName, JSONObject input) throws Exception {
        APIRequest apiRequest = new APIRequest();
        apiRequest.entity = Entity.getByName(entityName);
        apiRequest.entityId = entityId;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.userId = userId;
        apiRequest.operation = operation;
        apiRequest.convenienceOperationName = operationName;
        apiRequest.inputData = new InputData(input, apiRequest.entity, entityId);
        apiRequest.result = ((EntityHandler) apiRequest.entity.getHandlerInstance()).processRequest(apiRequest);
        return apiRequest;
    }

    /** The authorization of a custom operation on the entity under the navigation's parent record. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isBulk) {
        AuthInfo authInfo = new AuthInfo(operationName);
        authInfo.parentInfo = navigationInfo;
        return authInfo;
    }

    /** Both criteria; either may be null. */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return APIFrameworkUtil.mergeCriteria(first, second);
    }

    /** Whether two values differ, as text; JSON null is no value. */
    public static boolean valueDiffers(Object oldValue, Object newValue) {
        oldValue = oldValue == JSONObject.NULL ? null : oldValue;
        newValue = newValue == JSONObject.NULL ? null : newValue;
        return !Objects.equals(oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString());
    }

    /** An opaque, URL-safe token of the text, readable by this server only. */
    public static String encrypt(String plainText) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, TOKEN_KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a token made by encrypt; any other token gives 4001. */
    public static String decrypt(String token) throws SDPAPIException {
        try {
            byte[] data = Base64.getUrlDecoder().decode(token);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, TOKEN_KEY, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SDPAPIException("sdp.api.error.token.invalid", 4001);
        }
    }
}
