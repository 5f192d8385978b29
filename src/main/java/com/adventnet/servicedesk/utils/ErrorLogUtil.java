/*
 * Writes entries to the ErrorLog table and manages their file attachments. The integer type and
 * action codes are turned into text, each entry gets a timestamp, owner and client address, and
 * the row goes to one of two stores depending on the MDHThreadLocal flag "isCommonNotification".
 * The Common variants set that flag, or "isCommonAttachment", only for the duration of the call
 * and remove it in a finally block, but only when they set it themselves. To attach files, first
 * create the entry with a RetID method to get its id, then pass that id to addErrorLogEntry. The
 * deleteErrorLogAttachments method removes attachments of entries flagged HASATTACHMENT, and the
 * last two methods delete DynamicNotifications rows.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

// This class contains methods to store insertion of errors into the ErrorLog table.

public class ErrorLogUtil
{
	private static Logger logger=Logger.getLogger(ErrorLogUtil.class.getName()); 
    /**
     * Created on first use by getInstance. The class declares no constructor, so the default
     * public one still allows other instances; since the class has no instance fields, every
     * instance behaves the same.
     */
    private static ErrorLogUtil erUtil = null;
	
	//Common ERROR TYPE
	public static final int ERROR = 1;
	/**
	 * Together with ERROR these are the type codes that populateSystemLogRetDO turns into the TYPE
	 * text; any other int is logged as Info.
	 */
	public static final int INFO = 2;
	public static final int WARNING = 3;
	
	//ACTION TYPE
	public static final int ADD = 1;
	/**
	 * Together with ADD these action codes share the values 1 to 3 with the type codes, so
	 * swapping the type and action arguments still compiles; UNKNOWNACTION and any unlisted code
	 * store an empty ACTION.
	 */
	public static final int UPDATE = 2;
	public static final int DELETE = 3;
	public static final int UNKNOWNACTION = 4;
	public static final int VISIBLE = 5;
	public static final int HIDE = 6;
		
	public static final String ENDLINESTR = ";\n";
	public static final String NEWLINESTR = "\n";
	
    /**
     * Synchronized so that two threads calling at once cannot each see null and build separate
     * instances; every call pays for the lock.
     */
    public static synchronized ErrorLogUtil getInstance()
	{
  	 	if(erUtil == null)
		{
			erUtil = new ErrorLogUtil();
		}
    	return erUtil;
    }
	
	/**
	 * Adds HASATTACHMENT = true to the given criteria and inner-joins ErrorLogAttachments, so only
	 * entries that really have attachment rows are read. Each ATTACHMENTID is then removed through
	 * the attachment delete API as the current user. Neither the ErrorLog rows nor their
	 * HASATTACHMENT flag are changed here.
	 */
	public void deleteErrorLogAttachments(Criteria errorCriteria) throws Exception { //Delete attachment of errorlog from table and disk
		Criteria errorWithAttachments = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog","HASATTACHMENT"),true,QueryConstants.EQUAL));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
		sql.setCriteria(errorWithAttachments);
		sql.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		sql.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));
		Join j = new Join("ErrorLog", "ErrorLogAttachments",new String[]{"ERRORLOGID"},new String[]{"ERRORLOGID"},Join.INNER_JOIN);
		sql.addJoin(j);
		DataObject errorlogAttachmentsDO = MDHSettings.getInstance().getAllHelpdeskData(sql); //To be handled in different accounts
		// When nothing matches, the result has no ErrorLogAttachments table and the loop is
		// skipped.
		if (errorlogAttachmentsDO.containsTable("ErrorLogAttachments")) {
			Iterator attachmentIds = errorlogAttachmentsDO.get("ErrorLogAttachments","ATTACHMENTID");
			while(attachmentIds.hasNext()) {
				Long attachmentid = (Long) attachmentIds.next();
				logger.log(Level.FINE,"ATTACHMENT ID to be deleted is "+attachmentid);
				//deleting attachment from table and disk
				//Delete using attachment DeleteAPI 
				SDPAPIUtil.invokeDeleteAPI("attachment", attachmentid, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null); //NO I18N
			}
		}
	}
	
	/**
	 * The attDetails map must hold a key "attDetails" whose value maps each file name to its size
	 * as a String; the size is only logged. Each named file is read from the per-user temp folder
	 * and attached to the systemlog record errorid. Only successful uploads add their new id to
	 * the returned list. A failed upload is skipped without error and its temp file stays on disk.
	 */
	public  ArrayList addAndRetAttachmentId(Long errorid, HashMap attDetails) throws Exception {
		ArrayList attachid = new ArrayList();
		HashMap fileNamesAndSizes = (HashMap)attDetails.get("attDetails");
		Set keys = fileNamesAndSizes.keySet();
		Iterator iter = keys.iterator();
		while(iter.hasNext()) {
			String fileName = (String)iter.next();
			String attachmentSize = (String) (fileNamesAndSizes.get(fileName));
			logger.log(Level.FINE,"Attachment File Name : {0}, File Size : {1}",  new Object[]{fileName,attachmentSize});
			
			String moduleName = "SystemLog"; //No I18N
			String tempDirFile = null;
			Long loginUserId = ServiceDeskUtil.getInstance().getUserId();
			// With no logged-in user the folder and owner fall back to user 1, the same default
			// populateSystemLogRetDO uses.
			if( loginUserId == null) {
				loginUserId = 1L;
			}
			fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			// For example, with server home /opt/sd, user 5 and file a.txt, the path is
			// /opt/sd/bin/Attachments/SystemLog/5/a.txt, using the platform separator.
			tempDirFile = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" +  //No I18N
									  File.separator + "Attachments" + File.separator + moduleName + File.separator + loginUserId + File.separator + fileName;  //No I18N
			
			//attachment add Using attachment ADDAPI
			Entity sysLog = Entity.getByName("systemlog");
			File file=new File(tempDirFile);
			
			EntityOrRelationshipResponse eResp = AttachmentAPIUtil.getInstance().handleAttachments(file,null,null, sysLog, errorid, sysLog.getFieldByName("attachments"), loginUserId,null);
			// The temp file is deleted only after the attachment API reports SUCCESS, so a failed
			// upload can be retried from the same file.
			if(eResp.getFinalStatus().equals(MessageType.SUCCESS))
			{
				if(file.exists())
				{
					file.delete();
				}
				attachid.add(((EntityBeanObject)eResp.getData()).optLong("id"));
			}
		}
		return attachid;
	}

	/**
	 * Sets HASATTACHMENT to true on the single ErrorLog row with this id, which is the flag
	 * deleteErrorLogAttachments filters on.
	 */
	public void addErroidAttachmentMapping(Long errorid, ArrayList attachid) throws Exception {
		UpdateQueryImpl uq = new UpdateQueryImpl("ErrorLog"); // No l18n
		uq.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"),errorid,QueryConstants.EQUAL)); //No i18n
		uq.setUpdateColumn("HASATTACHMENT",Boolean.TRUE);
		DataAccessUtil.getInstance().update(uq);
	}
	
	/**
	 * Builds and stores one ErrorLog row and returns its DataObject. Every exception is caught and
	 * logged, so callers never see a failure. The result is null if constructDataObject itself
	 * failed, and may be an unsaved object if the add failed.
	 */
	private DataObject populateSystemLogRetDO(String module , String submodule ,String message,String cause,int type,int action,Long userId)
	{	
        DataObject errDO = null; 	
		
		String logtype = "";
		String actiontolog = "";
		switch(type){
			case ERROR : 
				logtype = "Error";
				break;
			case INFO : 
				logtype = "Info";
				break;
			case WARNING : 
				logtype = "Warning";
				break;
			default :
				logtype = "Info";
				break;
				
		}
		switch(action){
		
			case ADD : 
				actiontolog = "Add";
				break;
			case UPDATE : 
				actiontolog = "Update";
				break;
			case DELETE : 
				actiontolog = "Delete";
				break;
			case UNKNOWNACTION:
				actiontolog = "";
				break;
			case VISIBLE:
				actiontolog = "Visible";
				break;
			case HIDE:
				actiontolog = "Hide";
				break;
			default :
				actiontolog = "";
				break;
				
		}
		try{
			errDO = ResourcesUtil.getInstance().constructDataObject();
			Row elRow  = new Row("ErrorLog"); //No I18N
			elRow.set("OCCURREDTIME",new Long(System.currentTimeMillis()));    //No I18N
			// Message and cause are cut to their first 3500 characters, so a 4000-character
			// message keeps characters 0 to 3499; a 3500-character one is stored unchanged.
			if((message != null) && ((message.length()) > 3500))
			{
				message = message.substring(0,3500);	
			}
			if((cause != null) && ((cause.length()) > 3500))
			{
				cause = cause.substring(0,3500);	
			}
			if(userId == null){
				userId = 1L;
			}
			elRow.set("MESSAGE",message); //No I18N
			elRow.set("ERRORMODULE", module); //No I18N
			elRow.set("PROBABLECAUSE", cause); //No I18N
			elRow.set("OWNERID",userId);  //No I18N
			elRow.set("TYPE", logtype);//No I18N
			elRow.set("SUBERRORMODULE", submodule);//No I18N
			elRow.set("ACTION", actiontolog);//No I18N
			// Outside a servlet request this returns null and IPADDRESS is left unset.
			HttpServletRequest httpServletRequest  = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
			if(httpServletRequest != null){
				elRow.set("IPADDRESS", httpServletRequest.getRemoteAddr());//No I18N
			}
			errDO.addRow(elRow);
			// The flag must be the String "true"; a Boolean TRUE stored under this key does not
			// match, so the row would go to DataAccessUtil instead.
			Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
			if(isCommonNotification != null && isCommonNotification.equals("true")){
				MDHSettings.getInstance().addAllHelpdeskData(errDO);
			}
			else {
				DataAccessUtil.getInstance().add(errDO);
			}
		}
		catch(DataAccessException dae){
			logger.log(Level.SEVERE,"DataAccessException while trying to log "+logtype+" message in table ErrorLog. "
											+"Details of error log => ERRORMODULE :: "+module+" SUBERRORMODULE :: "+submodule,dae);
		}
		catch(RemoteException re){
			logger.log(Level.SEVERE,"RemoteException while using PersistenceRemote, to log "+logtype+" message in the table, ErrorLog. "
											+"Details of error log => ERRORMODULE :: "+module+" SUBERRORMODULE :: "+submodule,re);
		}
		catch(Exception e){ 
			logger.log(Level.SEVERE,"Exception while trying to log "+logtype+" message in table ErrorLog. "
											+"Details of error log => ERRORMODULE :: "+module+" SUBERRORMODULE :: "+submodule,e);
		}
		return errDO; 
	}
	
	/**
	 * Reads ERRORLOGID from the first ErrorLog row of the stored object. If the store step
	 * returned null, the resulting exception is caught and null is returned, so callers must check
	 * for null before passing the id to addErrorLogEntry.
	 */
	public Long populateSystemLogRetID( String module , String submodule ,String message,String cause, int type, int action, Long userid){
		Long errorId = null;
		DataObject errDO = populateSystemLogRetDO(module, submodule, message, cause, type, action, userid);
		try{
			errorId = (Long)errDO.getFirstRow("ErrorLog").get("ERRORLOGID");
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE,"Exception while trying to log  message in table ErrorLog. Detais of the error log : "+ message,e);
		}
		return errorId;
	}

	/**
	 * If the current user cannot be read, the failure is logged and null is passed on, which later
	 * becomes owner 1.
	 */
	public Long populateSystemLogRetID( String module , String submodule ,String message,String cause, int type, int action){
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. " );
		}
		return populateSystemLogRetID(module, submodule, message, cause, type, action, userId);
	}
	/**
	 * Same write as the RetID form, but the DataObject and its id are discarded.
	 */
	public void populateSystemLog(String module , String submodule ,String message,String cause,int type,int action,Long userId){
		populateSystemLogRetDO(module, submodule,message, cause, type, action,userId);
	}

	public void populateSystemLog(String module , String submodule ,String message,String cause,int type,int action){
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. " );
		}
		populateSystemLog(module, submodule,message, cause, type, action, userId);
	}
	/**
	 * Attachments are added before HASATTACHMENT is set. If adding them throws, the flag is never
	 * set and the exception reaches the caller.
	 */
	public void addErrorLogEntry(Long errorid, HashMap attdetails) throws Exception {
		addErroidAttachmentMapping(errorid,addAndRetAttachmentId(errorid, attdetails));
	}
	/**
	 * If an outer call has already set the flag, this call delegates without touching it, so
	 * nested calls do not clear the outer scope's flag. Otherwise it sets the flag, delegates, and
	 * removes the flag in finally, which runs even after the return. The final return null is
	 * reached only when setting the flag or the delegate throws.
	 */
	public Long populateCommonSystemLogRetID( String module , String submodule ,String message,String cause, int type,int action, Long userid){
		Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
		if(isCommonNotification !=null && isCommonNotification.equals("true")){
			return populateSystemLogRetID(module,submodule,message,cause,type,action,userid);
		} 
		else{
			try{
					MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
					return populateSystemLogRetID(module,submodule,message,cause,type,action,userid);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while populating error log",e);
			} finally {
    		  MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
  		  }
		}
		return null;
	}
	public Long populateCommonSystemLogRetID( String module , String submodule ,String message,String cause, int type,int action){
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. " );
		}
		return populateCommonSystemLogRetID(module, submodule, message, cause, type, action, userId);
	}
	/**
	 * Same flag scoping as populateCommonSystemLogRetID, but with "isCommonAttachment". Unlike
	 * addAndRetAttachmentId, exceptions in the outermost call are logged and an empty list is
	 * returned, so callers cannot tell a failure from having no files.
	 */
	public ArrayList addAndRetAttachmentIdCommon(Long errorid, HashMap attDetails) throws Exception {
		ArrayList attachid = new ArrayList();
		Object isCommonAttachment = MDHThreadLocal.getAdditionalInfo("isCommonAttachment");
		if(isCommonAttachment !=null && isCommonAttachment.equals("true")){ 
			return addAndRetAttachmentId(errorid,attDetails);
		}
		else{
			try{
				MDHThreadLocal.setAdditionalInfo("isCommonAttachment", "true");
				return addAndRetAttachmentId(errorid,attDetails);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while populating error log",e);
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isCommonAttachment");
			}
			return attachid;
		}
	}
	/**
	 * Same flag scoping as populateCommonSystemLogRetID, without returning the entry id.
	 */
	public void populateCommonSystemLog(String module , String submodule ,String message,String cause,int type,int action,Long userId){
		Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
		if(isCommonNotification !=null && isCommonNotification.equals("true")){
			populateSystemLogRetDO(module,submodule,message,cause,type,action,userId);
		}
		else{
			try{
					MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
					populateSystemLogRetDO(module,submodule,message,cause,type,action,userId);
			}
			catch(Exception e) {
				logger.log(Level.SEVERE,"Exception while populating error log",e);
			} finally {
	   	    	  MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
	   		   }
		}
	}
	public void populateCommonSystemLog(String module , String submodule ,String message,String cause,int type,int action){
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}
		catch(Exception e)	{
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. " );
		}
		populateCommonSystemLog(module, submodule,message, cause, type, action, userId);
	}
	/**
	 * With no module list, every DynamicNotifications row of type "user-merge" is deleted,
	 * whatever its module.
	 */
	public void deleteDynamicNotificationDuringErrorlogDelete() throws Exception{
		deleteDynamicNotificationDuringErrorlogDelete(null);
	}
	/**
	 * Deletes DynamicNotifications rows whose NOTIFY_TYPE is "user-merge"; a non-null list further
	 * limits the delete to rows whose MODULEID is in it, while null removes that limit.
	 */
	public void deleteDynamicNotificationDuringErrorlogDelete(String[] list) throws Exception{
	try{
		Criteria c = new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TYPE"),"user-merge",QueryConstants.EQUAL); //No Ii18n
		if(list !=null){
			c = c.and(new Criteria(Column.getColumn("DynamicNotifications","MODULEID"),list,QueryConstants.IN)); //No Ii18n
		
		}
		ResourcesUtil.getInstance().delete(c);
		}catch(Exception e){
			throw e;
		}
	}
}
