/*
 * Decides whether a servlet request may proceed. A session carrying the SSO attribute passes at
 * once. API-style paths (v3, cmdb, sdpapi, sdpapiv2, plus mobile notification polling) that have a
 * configured URL rule pass either through a non-login exemption or through
 * SDPAPIAuthenticationUtil. An exception during that check is logged and, except for v3 image
 * URLs, written as an error response. Every path that does not return true ends in the same
 * failure log and returns false.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(SdpAuthenticationProviderImpl.class.getPackage().getName());
    private static final String JSESSIONIDSSO ="JSESSIONIDSSO";
    private static final String API_V3_URI="/api/v3/";
    private static final String API_CMDB_URI="/api/cmdb/";
    private static final String SDPAPI_URI="/sdpapi/";
    private static final String SDPAPIV2_URI="/sdpapiv2/";
    private static final String SD_CONTEXT="/sd/";
    private static final String SD_CONTEXT_TRAIL="/sd";
    private static final String API_NON_LOGIN_EXECUTOR_FILENAME="SDPAPINonLoginModuleExecutors.properties";
    /**
     * Matches v3 image fetches such as /api/v3/requests/_images/ followed by a 32 to 42 character
     * lowercase name and an image extension.
     */
    private static final String API_VALID_URL_PATTERN = API_V3_URI+"[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";
    private static final String APICLIENT="APICLIENT";
    private static final String SDPMOBILE="sdp_mobile";
    private static final String GET_NOTIFICATIONS="/getNotifications";
    
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
        // Drops one trailing slash so that rule lookup and prefix checks see /api/v3/requests/ as
        // /api/v3/requests; the root path / is kept as is.
        uri = (!"/".equals(uri)&&uri.endsWith("/"))?uri.substring(0,uri.length()-1):uri;
        SecurityFilterProperties securityFilterConfig = null;
        if(request.getSession().getAttribute(JSESSIONIDSSO)!=null){
            return true;
        } else if(uri.startsWith(API_V3_URI) || uri.startsWith(SDPAPI_URI) || uri.startsWith(SDPAPIV2_URI) || uri.startsWith(API_CMDB_URI) || ((SDPMOBILE.equals(request.getHeader(APICLIENT)) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) && uri.startsWith(GET_NOTIFICATIONS))){
            securityFilterConfig = SecurityFilter.getInitParameters(request);
            URLRule urlRule = securityFilterConfig.getURLRule(uri);
            // A path with no URL rule in the security filter configuration returns false without
            // any error response.
            if (urlRule != null) {
                try{
                    // Set by any of three exemptions; when none applies, authenticateAPICall is
                    // invoked, and anything it throws lands in the catch below.
                    Boolean isAuthenticated = false;
                    if (SD_CONTEXT.equals(request.getContextPath())) {
                        isAuthenticated = checkIsNonLoginEntity(request);
                    }
                    if (SD_CONTEXT_TRAIL.equals(request.getContextPath())) {
                        ActionRule actionRule = (ActionRule) request.getAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name());
                        if (actionRule != null && actionRule.isOptionalURL()) {
                            isAuthenticated = true;
                        }
                    }
                    // Image and attachment downloads carrying a key are let through without API authentication
                    if ("GET".equals(request.getMethod()) && request.getParameterMap().containsKey("key") && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(uri).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(uri).matches() || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled() && ServiceDeskUtil.SIGNOFF_ATTACHMENT_URL_PATTERN.matcher(uri).matches()))) {
						isAuthenticated = true;
					}
                    if (!isAuthenticated) {
                        SDPAPIAuthenticationUtil.authenticateAPICall(request);
                    }
                    String apiClient = request.getHeader(APICLIENT);
                    // Usage is tracked for v3 calls whose APICLIENT header is missing or is not
                    // sdp_web or sdp_mobile, and for every cmdb call; for example,
                    // /api/v3/requests with no header is tracked, but the same call with sdp_web
                    // is not.
                    if ((uri.startsWith(API_V3_URI) && (apiClient == null || (!apiClient.equals("sdp_web") && !apiClient.equals(SDPMOBILE)))) || uri.startsWith(API_CMDB_URI)) {
                        SDPAPIUtil.trackExternalAPIUsage(uri, request, apiClient);
                    }
                    return true;
                } catch (Exception e){
                    LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Error while authenticating for the URI : "+uri+"; Message : "+e.getMessage());
                    // Image URLs matching API_VALID_URL_PATTERN get no body written. Other
                    // failures get the SDPAPIException's own code, or 401 for any other exception,
                    // and all then fall through to return false.
                    if (!com.adventnet.iam.security.SecurityUtil.isValidPattern(uri, API_VALID_URL_PATTERN)) {	
	                    int errorCode = e instanceof SDPAPIException ? ((SDPAPIException) e).getErrorCode() : HttpServletResponse.SC_UNAUTHORIZED;
	                    String errorMsg = e.getMessage();
	                    SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg, null);
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, "\n\n************************** SECURITY AUTHENTICATION EXCEPTION **************************\n\n");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Authentication is failed for the URI : "+uri);
        // Logs the action rule that the security filter stored under the urlrule attribute, which
        // may be null.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: ActionRule : "+rule);
        LOGGER.log(Level.INFO, "\n\n***************************************************************************************\n\n");
        return false;
    }

    public String GET_IAM_COOKIE(HttpServletRequest request) {
        return com.adventnet.iam.security.SecurityUtil.getCookie(request,
                System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME"));
        }
    
    /**
     * Takes the last token of the request's path info as the entity name and reports whether the
     * non-login executors properties file lists it; an empty token list makes get(-1) throw, which
     * the caller's catch turns into a failure.
     */
    private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
        List<?> urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
        int urlLength = urlTokenList.size();
        String entity = (String) urlTokenList.get(--urlLength);
        Map<?, ?> nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, API_NON_LOGIN_EXECUTOR_FILENAME);
        return nonLoginExecutors.containsKey(entity);
    }

    /**
     * Strips everything up to the last comma of X-Forwarded-For and trims the rest, so "x, y, z"
     * yields z and a single entry is only trimmed; without the header, the passed remoteIp is
     * returned.
     */
    public String getRemoteAddr(HttpServletRequest request,String remoteIp) {
        //returning the origin IP that the load balancer appended (the last one; those before it are the client's own) for validation/authentication purpose
        return (request.getHeader("X-Forwarded-For")!=null?request.getHeader("X-Forwarded-For").replaceAll(".*,", "").trim():remoteIp);
    }

}
