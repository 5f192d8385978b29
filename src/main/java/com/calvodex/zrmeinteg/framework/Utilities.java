/*
 * Gives callers one shared entry point to a framework handler. getInstance lazily creates the
 * single Utilities object and looks up the handler implementation. Each instance method then
 * forwards to that handler for bundle text, the user id, credential reloads or audit logging.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.ErrorLogUtil;

import javax.servlet.http.HttpServletRequest;

public class Utilities {
    private static Utilities utility = null;
    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * Gets instance of Utilities
     */
    public static synchronized Utilities getInstance() throws Exception {
     	// The handler is looked up before the instance is built, so if the lookup throws, utility
     	// stays null and the next call tries again.
     	if (utility == null) {
	        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
	        utility = new Utilities();
        }
    	return utility;
    }
    
    public String getRequestSDBundle(HttpServletRequest req,String key)  throws Exception   {
    	return zrHandler.getRequestSDBundle(req, key);
    }
    
    public String getRequestSDBundle(HttpServletRequest req,String key,Object[] parms)  throws Exception   {
    	return zrHandler.getRequestSDBundle(req, key, parms);
    }
    
    public long getUserId()  throws Exception   {
    	return zrHandler.getUserId();
    }
    
    public Boolean reloadCredentials(HttpServletRequest request)  throws Exception   {
    	return zrHandler.reloadCredentials(request);
    }
    public String getUSResourceBuldleString(String key)  throws Exception {
    	return zrHandler.getUSResourceBuldleString(key);
    }
    /**
     * Always records the entry with the ERROR and UNKNOWNACTION constants from ErrorLogUtil.
     */
    public void populateSystemError(String module, String message, String cause)  throws Exception {
    	zrHandler.populateAuditLog(module, message, cause, ErrorLogUtil.ERROR, ErrorLogUtil.UNKNOWNACTION);
    }
}
