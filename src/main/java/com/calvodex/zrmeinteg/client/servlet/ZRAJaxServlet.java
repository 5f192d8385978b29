/*
 * Handles AJAX POST requests from the analytics integration admin pages. It dispatches on the
 * "action" request parameter, and on "module" for the menu toggle, to start an upload, save a
 * schedule or retention period, check a database name, fetch or delete server credentials, toggle
 * a menu or hide banners. doPost gets the shared singletons, makes sure user credentials are
 * loaded, then tests each action in turn, and the first match writes its reply and returns. In the
 * upload, schedule, retention and database-check branches, failures are logged, recorded as a
 * system error and answered with a localized message. Other exceptions reach one outer catch that
 * only logs them.
 */
package com.calvodex.zrmeinteg.client.servlet;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAJaxServlet extends HttpServlet {


	/**
	 * Actions are tested in a fixed order and each matching branch returns, so only the first
	 * match runs; a request whose action matches nothing gets an empty reply.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		ConfigurationInterface configuration = null;
		IntegCommonUtil commonUtil=null;
		SyncOperations dataSync=null;
		Utilities uitility=null;
		// If getting a singleton fails, the error is only logged and the references that were not
		// yet assigned stay null.
		try {
			configuration = ConfigurationInterface.getInstance();
			commonUtil=IntegCommonUtil.getInstance();
			uitility=Utilities.getInstance();
			dataSync=SyncOperations.getInstance();
		} catch (Exception e1) {
			ZRLogger.log(Level.INFO, "Exception initializing references ", e1);
		}
		try {
			String action = request.getParameter("action");       
			String module = request.getParameter("module");    
			// A user id of -1 means no credentials are loaded yet, so they are reloaded from the
			// request. If that fails, the session is invalidated and the method returns without
			// writing a reply.
			if(uitility.getUserId()==-1) {
				if(!uitility.reloadCredentials(request)) {
					ZRLogger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
					request.getSession().invalidate();
					return;
				}
			}
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// One writer is shared by every branch, and each branch that replies closes it before
			// returning.
			PrintWriter out = response.getWriter();
			String message = null;
			if(action !=null && action.trim().equals("zrUploadNow")){
				boolean invokeFailed = true;
				try{
					// An upload starts only when the current status is not "Running". Whatever
					// invokeInstantSyncRegularUpload returns, including the limit-reached text,
					// gets "Running" put in front of it.
					if(!dataSync.getUploadStatus().equalsIgnoreCase("Running")){
						message = invokeInstantSyncRegularUpload(request);
						message = "Running"+message;
					}
					else{
						message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.already.running");
					}
					// This is reached only when no exception was thrown, so in each catch below
					// invokeFailed stays true and a system error is recorded before the reply is
					// sent.
					invokeFailed = false;
				}
				catch(ServerException se){
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.invalid.credentials");
					String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho Analytics credentials are configured, "
					+"please check the root user email , Auth Token key and proxy details";
					ZRLogger.log(Level.INFO, errorMessage, se);
				}
				catch(UnknownHostException uhe){
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.network.connection.error");
					String errorMessage = "There is a problem with your internet connection, please try again later.";
					ZRLogger.log(Level.INFO, errorMessage, uhe);
				}
				catch(IntegrationException integEx){
					// The exception carries a bundle key. The localized text fills in the product
					// name, chosen by whether this is an asset build, while the log uses the US
					// bundle text for the same key.
					String keyForMessage = integEx.getErrorMessage();
					String productName = uitility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
					message = uitility.getRequestSDBundle(request, keyForMessage, new Object[]{productName});
					String errorMessage = uitility.getUSResourceBuldleString(keyForMessage);
					ZRLogger.log(Level.INFO, errorMessage, integEx);
				}	
				catch(Exception e){
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.error.tool.invocation");
					ZRLogger.log(Level.INFO, "Exception while invoking zoho reports upload tool", e);
				}
				if(invokeFailed){
					uitility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in invoking regular sync");
				}
				out.print(message);
				out.close();
				return;
			}
			if(action !=null && action.trim().equals("zrSaveScheduleInfo")) {
				try{
					String type=request.getParameter("everyDayType");
					String time=request.getParameter("everyDayTime");
					String hour=request.getParameter("everyDayHour");
					// For "At", a time of "None" disables the schedule. For "Repeat", the hour
					// replaces the time, so hour "6" gives time "6" and hour "None" gives null.
					// For any other type, the time is kept as sent.
					if("At".equalsIgnoreCase(type)){
						if("None".equalsIgnoreCase(time)){
							time = null;
						}
					}
					else if("Repeat".equalsIgnoreCase(type)){
						if("None".equalsIgnoreCase(hour)){
							time = null;
						}
						else{
							time = hour;
						}
					}
					ZRLogger.log(Level.INFO, "Storing ZR schedule info in Zoho reports configuraiton Table");
					// The schedule is stored first and then applied to the upload scheduler with
					// the same type and time.
					configuration.saveSchedule(type, time);
					dataSync.scheduleTheUpload(type, time);
					// The success text is sent only for "At" or "Repeat" with a non-null time.
					// Every other combination, such as "At" with "None", gets the
					// schedule-disabled message.
					if( ("Repeat".equalsIgnoreCase(type) || "At".equalsIgnoreCase(type)) && time != null){
						out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));
					}
					else{
						out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.disabled.success.messsage"));	
					}
					out.close();
					return ;
				}
				catch(Exception e){
					ZRLogger.log(Level.INFO, "Exception in saving scheudle info ", e);
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					uitility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in saving scheudle info");
					out.print(message);
					out.close();
					return;
				}
			}
			
			if(action !=null && action.trim().equals("zrSaveRetentionPolicy")) {
				try{
					// The "month" parameter is passed on unchanged; any exception it causes is
					// answered with the not-saved message.
					configuration.scheduleTheRetentionPolicy(request.getParameter("month"));
					out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));
					out.close();
					return ;
				}
				catch(Exception e){
					ZRLogger.log(Level.INFO, "Exception in saving retention policy  ", e);
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					uitility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in saving retention policy");
					out.print(message);
					out.close();
					ZRLogger.log(Level.INFO, "Storing ZR rentention schedule info in Zoho reports configuraiton Table");
					return ;
				}
			}
			if(action !=null && action.trim().equals("isDBExists")){
				try{
					String emailID = request.getParameter("emailID");
					String atKey = request.getParameter("atKey");
					String zrDatabaseName = request.getParameter("zrDBName");
					String isKeyChange = request.getParameter("isKeyChange");
					String isZROP = request.getParameter("isZROP");
					String URL = "";
					String accountsUrl = null;
					// Unless the client says the key changed, the stored key replaces whatever key
					// was submitted, including when isKeyChange is absent.
					if("false".equalsIgnoreCase(isKeyChange) || isKeyChange == null)
					{
						atKey = ConfigurationInterface.getConfigDetails("ATKey");
					}
					// Only the exact string "false" selects a client grid. Any other value,
					// including a missing parameter, uses the submitted server URL and leaves
					// accountsUrl null.
					if("false".equals(isZROP)){
						JSONArray clientGrids = configuration.getClientGrids();
						// The clientGrid parameter is 1-based, so clientGrid=2 reads the grid
						// object at index 1.
						Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
						URL = clientGrids.getJSONObject(gridIndex - 1).getString("serverUrl");
						accountsUrl = clientGrids.getJSONObject(gridIndex - 1).getString("accountsUrl");
					}else {
						URL = request.getParameter("zropURL");
					}
					boolean isExists = configuration.isZRDatabaseExists(emailID, atKey, isZROP, URL ,accountsUrl,zrDatabaseName);
					// The reply is the plain text "true" or "false".
					out.print(Boolean.toString(isExists));
					out.close();
					return ;
				}
				catch(Exception e){
					message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
					uitility.populateSystemError("ZAnalytics", "ZAnalytics_Integ","Exception in checking the database name is already exists or not ");
					ZRLogger.log(Level.INFO, "Exception in checking the database name is already exists or not ::: ", e);
					out.print(message);
					out.close();
					return ;
				}
			}
			if(action !=null && action.trim().equals("deleteZROPAtKey")) {
				String URL = request.getParameter("zropURL");
				// Deletes the stored token for the given server URL and writes no reply.
				ZRConfigurator.getInstance().deleteAuthToken(URL);
				return ;
			}
			if(action !=null && action.trim().equals("getZROPUrl")) {
				String zropServerURL = request.getParameter("zropURL");
				if(zropServerURL != null){
					String customerId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMETrackerID();
					// With no tracker id, customer id "0" is sent, so the path becomes
					// "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=0". The reply is that
					// server's "message" property.
					if(customerId == null){
						customerId = "0";
					}
					String urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";
					// A server whose certificate fails validation is not trusted: the request fails.
					Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropServerURL), commonUtil.getPortFromURL(zropServerURL), urlParam + customerId);
					String accountsUrl = props.getProperty("message");
					out.print(accountsUrl);
					out.close();
				}
				return ;
			}
			// This branch is chosen by module rather than action. "enableMenu" or "disableMenu"
			// updates the global setting, and any other action only reads it.
			if(module != null && module.equals("advAnalyticPlus")){
				String category = "ADVANCEDANALYTICPLUS";
				String parameter = "ADVANCED_ANALYTICS_MENU_TECH";
				String ismenuEnabled = "false";
				if(action.equals("enableMenu")){
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "true");
					ismenuEnabled = "true";
				}
				if(action.equals("disableMenu")){
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "false");
				}
				// The value is read back from global config, so the reply shows the stored setting
				// rather than the local flag set above.
				ismenuEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
				JSONObject respDetails = new JSONObject();
		      	respDetails.put("adv_analytics_menu", ismenuEnabled);
		      	response.setContentType("application/json");
		    	// The JSON reply is sent as an attachment named advAnalyticPlus.json.
		    	response.setHeader("Content-disposition", "attachment; filename=advAnalyticPlus.json");
		    	out.print(respDetails);
		    	out.close();
		    	return;
			}

			if(action !=null && action.trim().equals("disableOauthAABanner")){
				// Hides the banner by storing "false" and returns without writing a reply.
				ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Banner", "showOauthAABanner", "false");
				return;
	      		
			}
			// Besides hiding the banner, this records an audit entry. It does not return early but
			// reaches the end of the try block, which leaves the same empty reply.
			if(action !=null && action.trim().equals("disableRequestUDFAABanner")) {
				ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Banner", "showRequestAABanner", "false");
				ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().populateAuditLog("ZAnalytics","ZAnalytics Banner", "Request Common UDF Schema changes at Advanced Analytics",ErrorLogUtil.INFO,ErrorLogUtil.UNKNOWNACTION);
			}		
		
		

		}
		catch(Exception e) {
			// Any exception not handled inside a branch ends here; it is printed and logged, and
			// no reply text is written.
			e.printStackTrace();
			ZRLogger.log(Level.INFO, "Exception in handling zrajaxservert ss::: ", e);
		}
	}


	/**
	 * The instant sync runs only while the daily count is under its limit. Either way, the caller
	 * gets a localized message: the success text after a sync, or the limit-reached text.
	 */
	String invokeInstantSyncRegularUpload(HttpServletRequest request) throws Exception{
		Utilities uitility=Utilities.getInstance();
		SyncOperations dataSync=SyncOperations.getInstance();
		boolean isUnderDailyLimit = dataSync.isInstantSyncCountUnderLimit();
		if(isUnderDailyLimit){
			dataSync.doInstantSync();
			return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.success");
		}
		return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.limit.reached");
	}



}
