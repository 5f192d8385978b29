/*
 * Serves each v3 API call. It turns the path and HTTP method into an APIRequest, hands that to the
 * entity's handler, and writes back either a file download or the JSON result. An SDPAPIException
 * becomes a failure response with its own code and refused field; any other error is logged and
 * answered with 4004. The thread's user and helpdesk in MDHThreadLocal are cleared after every
 * call, failed ones included.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The v3 API at /api/v3/*: /<entity path>[/<id>][/<field>/<id>...][/_<operation>], with the
 * input in parameter input_data; GET reads, POST adds, PUT edits and DELETE deletes.
 */
public class APIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            APIRequest apiRequest = getAPIRequest(request);
            // processRequest returns the APIResult whose response is written below; a FileResponse
            // is streamed as bytes instead of JSON.
            APIResult result = ((EntityHandler) apiRequest.entity.getHandlerInstance()).processRequest(apiRequest);
            if (result.response instanceof FileResponse) {
                writeFile((FileResponse) result.response, response);
            } else {
                response.setContentType("application/json;charset=UTF-8");
                // The result's own response_status carries success or failure; no HTTP status is
                // set here.
                response.getWriter().write(result.response.getResultJSON().toString());
            }
        } catch (SDPAPIException e) {
            // When the exception names a field, it is passed on as the details {"field": name}.
            SDPAPIUtil.writeFailureResponse(response, e.getErrorCode(), e.getMessage(), e.getFieldName() == null ? null : new JSONObject().put("field", e.getFieldName()));
        } catch (Exception e) {
            // Unexpected errors are logged with the path and answered with 4004 and the
            // exception's message.
            LOGGER.log(Level.SEVERE, "API call " + request.getPathInfo() + " failed", e);
            SDPAPIUtil.writeFailureResponse(response, 4004, e.getMessage(), null);
        } finally {
            // With USER cleared, the next call on this thread reads its user again from its own
            // session through getUserId.
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setHelpdeskId(null);
        }
    }

    /** Walks the path: each entity, then its record id, then a field leading to a nested entity, or an operation. */
    private APIRequest getAPIRequest(HttpServletRequest request) throws SDPAPIException {
        APIRequest apiRequest = new APIRequest();
        // Path info begins with "/", which substring(1) drops before splitting. For example,
        // "/a/5/f/7/_close" gives entity a with id 5; field f then moves to its referenced entity
        // with id 7, and close becomes the operation name.
        String[] tokens = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        apiRequest.entity = tokens.length == 0 ? null : Entity.getByPath(tokens[0]);
        apiRequest.firstTokenInPath = tokens.length == 0 ? null : tokens[0];
        for (int i = 1; i < tokens.length && apiRequest.entity != null; i++) {
            // A number is taken as the id only while no id is held; a second number in a row, as
            // in /a/5/6, is looked up as a field name instead.
            if (tokens[i].matches("[0-9]+") && apiRequest.entityId == null) {
                apiRequest.entityId = Long.valueOf(tokens[i]);
            } else if (tokens[i].startsWith("_") && i == tokens.length - 1) {
                apiRequest.convenienceOperationName = tokens[i].substring(1);
            } else {
                Field field = apiRequest.entity.getFieldByName(tokens[i]);
                // Moving to a nested entity needs an id for the current record and a field that
                // refers to another entity; otherwise the URL is refused with 4007.
                if (apiRequest.entityId == null || field == null || field.getRefEntity() == null) {
                    throw new SDPAPIException("sdp.api.error.url.invalid", 4007);
                }
                // Each hop links the previous NavigationInfo, and the id is reset so that the
                // nested record's id can follow.
                apiRequest.navigationInfo = new NavigationInfo(apiRequest.entity, apiRequest.entityId, field, apiRequest.navigationInfo);
                apiRequest.entity = field.getRefEntity();
                apiRequest.entityId = null;
            }
        }
        // Also catches an unknown first token, since the loop does not run when getByPath gives
        // null.
        if (apiRequest.entity == null) {
            throw new SDPAPIException("sdp.api.error.url.invalid", 4007);
        }
        // Any method other than POST, PUT and DELETE is treated as a read.
        switch (request.getMethod()) {
            case "POST": apiRequest.operation = EntityOperation.ADD; break;
            case "PUT": apiRequest.operation = EntityOperation.UPDATE; break;
            case "DELETE": apiRequest.operation = EntityOperation.DELETE; break;
            default: apiRequest.operation = EntityOperation.GET;
        }
        String inputData = request.getParameter("input_data");
        // A missing input_data becomes an empty object; malformed JSON throws from the JSONObject
        // constructor and ends as 4004.
        apiRequest.inputData = new InputData(inputData == null ? new JSONObject() : new JSONObject(inputData), apiRequest.entity, apiRequest.entityId);
        apiRequest.userId = MDHThreadLocal.getUserId();
        return apiRequest;
    }

    /** Streams the file as a download, deleting it afterwards when asked. */
    private void writeFile(FileResponse file, HttpServletResponse response) throws IOException {
        File source = new File(file.getFilePath());
        response.setContentType(file.getContentType() != null ? file.getContentType() : "application/octet-stream");
        // Double quotes are stripped from the name so it cannot end the quoted filename early;
        // preview files open inline.
        response.setHeader("Content-Disposition", (file.isPreview() ? "inline" : "attachment") + "; filename=\"" + file.getFileName().replace("\"", "") + "\"");
        response.setContentLengthLong(source.length());
        Files.copy(source.toPath(), response.getOutputStream());
        // The file is deleted only after a full copy; if the copy throws, it stays in place.
        if (file.isToDelete()) {
            source.delete();
        }
    }
}
