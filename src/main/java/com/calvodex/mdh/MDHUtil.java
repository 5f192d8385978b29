/*
 * Keeps per-helpdesk housekeeping in one shared instance: it maintains a cached map of SDAdmin
 * users, schedules approval reminders, seeds secure-attachment and change-notification rows, and
 * creates or removes helpdesk-specific files. File helpers build paths under the server.dir root,
 * ending in the helpdesk ID. Methods that read helpdesk-scoped data set MDHThreadLocal to the
 * target helpdesk for the duration of the call and restore the previous value in a finally block.
 * The SDAdmin map is loaded lazily by getSDAdminList. The add, remove and update methods change
 * that returned map when user roles or logins change.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDHUtil {
	private static Logger out = Logger.getLogger(MDHUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static MDHUtil util = null;
	/**
	 * Read once when the singleton is built, so each file path in this class is rooted at the
	 * server.dir value seen at that moment.
	 */
	private String serverHome = System.getProperty("server.dir");
	private String separator = File.separator;
	/**
	 * Cache key for the map of user ID to account ID that getSDAdminList builds.
	 */
	private static final String HELPDESK_SDADMIN_INFO = "HELPDESK_SDADMIN_INFO";
	private static final String SDADMIN = "SDAdmin";
	
	private MDHUtil(){}
	
	public static MDHUtil getInstance(){
		if(util == null){
			util = new MDHUtil();
		}
		return util;
	}
	
	/**
	 * Points MDHThreadLocal at the given helpdesk, runs the no-argument lookup, and restores the
	 * previous helpdesk in finally even if the lookup throws. A null ID returns null without any
	 * lookup.
	 */
	public Map<Long, Long> getSDAdminList(Long helpdeskID) throws Exception{
		if(helpdeskID != null){
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			try{
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				return getSDAdminList();
			}
			finally{
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			}
		}
		return null;
	}
	
	/**
	 * Returns user ID mapped to account ID for logins whose account holds the role named SDAdmin.
	 * A cached map is reused when present. The query runs on a miss, or every time when the
	 * repository is not an SDPCacheRepositoryImpl, because nothing is then stored.
	 */
	public Map<Long, Long> getSDAdminList() throws Exception {
		Map<Long, Long> sdAdminDetails = null; 
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
			cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
		}
		if(cacheRepository != null){
			sdAdminDetails = (Map<Long, Long>) cacheRepository.getFromCache(HELPDESK_SDADMIN_INFO);
		}
		if(sdAdminDetails == null){
			sdAdminDetails = new HashMap<Long, Long>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
			sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
			// The inner join drops accounts with no authorized role, and the criteria below keeps
			// only rows whose role name equals SDAdmin.
			sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
			sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), SDADMIN,QueryConstants.EQUAL, false));
			DataObject rolesDO = DataAccessUtil.getInstance().get(sql);

			// An empty result has no AaaLogin table, so an empty map is returned and, since the
			// cache write sits inside the loop, nothing is cached for the next call.
			if (rolesDO.containsTable("AaaLogin")) {
				Row rowObj = null;
				Long userID = null, loginID = null;
				Iterator<?> it = rolesDO.getRows("AaaLogin");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					loginID = rowObj.getLong("LOGIN_ID");
					userID = rowObj.getLong("USER_ID");
					// Matches the account by LOGIN_ID among the fetched rows. A login with no
					// account row is left out of the map.
					rowObj = rolesDO.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					if (rowObj != null) {
						// If two logins carry the same user ID, the later row's account ID
						// replaces the earlier one.
						sdAdminDetails.put(userID, rowObj.getLong("ACCOUNT_ID"));
					}
					if(cacheRepository != null){
						cacheRepository.addToCache(HELPDESK_SDADMIN_INFO, sdAdminDetails);
					}
				}
			}
		}
		return sdAdminDetails;
	}
	
	/**
	 * Copies the shared SSPTemplateImages folder into SSP_<id>/PreviewImages. The true flag asks
	 * commons-io to keep file dates. Failures are printed, not thrown.
	 */
	public void copyDefaultTemplateThumbnailsZC(Long helpdeskID){
		out.log(Level.INFO, ">>>>> copyDefaultTemplateThumbnailsZC method invoked...");
		try {
			String defaultImageDir = serverHome + separator + "custom" + separator + "widgets" + separator + "SSPTemplateImages";
			String destinationDir = serverHome + separator + "custom" + separator + "widgets" + separator + "SSP_" + helpdeskID + separator + "PreviewImages";
			File src = new File(defaultImageDir);
			File dest = new File(destinationDir);
			FileUtils.copyDirectory(src, dest, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Schedules a daily reminder for simple approvals and another for clarification approvals,
	 * each under a schedule name ending in the helpdesk ID. Config is read while MDHThreadLocal
	 * names that helpdesk. Any exception is printed and skips the remaining steps, and the
	 * previous helpdesk is restored in finally.
	 */
	protected void updateApprovalReminder(Long helpdeskID) {
		out.log(Level.INFO, ">>>>> updateApprovalReminder method invoked...");
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(helpdeskID);
			//simple approval
			String isApprovalReminderEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER");
			if (isApprovalReminderEnabled.equals("true")) {
				String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
				if (ApprovalScheduleTimeInMins == null) {
					ApprovalScheduleTimeInMins = "600";
				}
				// ScheduleTime is split into hour and minute by division by 60: "600" gives 10 and
				// 0, "135" gives 2 and 15. A non-numeric value throws here, and the clarification
				// step is skipped.
				Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
				AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalReminderSchedule_" + helpdeskID, remindTimeInMins.intValue() / 60, remindTimeInMins.intValue() % 60);
			}
			//clarification approval
			String isApprovalClarifEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER");
			if(isApprovalClarifEnabled.equals("true")) {
				String ApprovalClarificationScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER");
				if (ApprovalClarificationScheduleTimeInMins == null) {
					ApprovalClarificationScheduleTimeInMins = "600";
				}
				Integer remindTimeInMins = Integer.valueOf(ApprovalClarificationScheduleTimeInMins);
				AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalClarificationReminderSchedule_" + helpdeskID, remindTimeInMins.intValue() / 60, remindTimeInMins.intValue() % 60);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}
	}
	
	/**
	 * For "reopen" it deletes the single file customized-reopen-<id>.csv. For "emailapproval" it
	 * deletes each file in the approval subfolder whose name contains "-<id>.csv". For ID 12,
	 * "x-12.csv" matches and "x-112.csv" does not.
	 */
	protected void deleteZiaCustomizedData(Long helpdeskID) throws Exception {
		ArrayList<String> ziaActions = new ArrayList<String>();
		ziaActions.add("emailapproval");
		ziaActions.add("reopen");
		for(String subFileName : ziaActions) {
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator +  "dataset" + File.separator;
			if(subFileName.equalsIgnoreCase("reopen")) {
				File customFile = new File (customFilePath + "customized-" + subFileName + "-" +  helpdeskID + ".csv");
				if(customFile.exists()) {
					customFile.delete();
				}
			}else {
				customFilePath = customFilePath + File.separator + "approval";
				File folder = new File(customFilePath);
				File[] listOfFiles = folder.listFiles();
				// listFiles returns null when the folder is missing or unreadable, which is
				// treated as no files.
				for(File file : listOfFiles == null ? new File[0] : listOfFiles) {
					String fileName = file.getName();
					if(fileName.contains("-" + helpdeskID + ".csv")) {
						// Files.delete throws when it cannot remove a file, and this method lets
						// that propagate to the caller.
						Files.delete(Paths.get(customFilePath + File.separator + fileName));
					}
				}
			}
		}
	}
	/**
	 * Looks up the static deleteSchedule(String) on CalendarScheduler by reflection and invokes it
	 * with a null target, as static methods need. A missing class or method is printed like any
	 * other failure.
	 */
	protected void deleteMailFetchingSchedule(Long helpdeskID) {
		try {
			Class calendarScheduler = Class.forName("com.adventnet.servicedesk.setup.util.CalendarScheduler");
			Method deleteSchedule = calendarScheduler.getMethod("deleteSchedule",String.class);
			deleteSchedule.invoke(null, "MailFetchingSchedule_"+helpdeskID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Seeds customized-reopen-<id>.csv from default-reopen.csv, the same file
	 * deleteZiaCustomizedData later removes.
	 */
	protected void copyZiaDataFiles(Long helpdeskID) {
		try {
			String defaultFilePath = serverHome + File.separator + "ZIA" + File.separator +  "dataset" + File.separator + "default-reopen.csv";
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator +  "dataset" + File.separator + "customized-reopen-" +  helpdeskID + ".csv";
			FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the whole SSP_<id> folder, including the PreviewImages copied by
	 * copyDefaultTemplateThumbnailsZC.
	 */
	protected void deleteSSPFolder(Long helpdeskID) {
		try {
			String folderPath = serverHome + separator + "custom" + separator + "widgets" + separator + "SSP_" + helpdeskID;
			FileUtils.deleteDirectory(new File(folderPath));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the blue stylesheet to user_styles_<id>.css. Unlike the copy helpers above, a failure
	 * propagates to the caller.
	 */
	protected void copyDefaultTheme(Long helpdeskID) throws Exception {
		String custom_path = serverHome + separator + "custom" + separator + "style" + separator;
		String defaultTheme = custom_path + "user_styles_Blue.css";
		String portalTheme = custom_path + "user_styles_" + helpdeskID + ".css";
		FileUtils.copyFile(new File(defaultTheme),new File(portalTheme));
	}
	
	/**
	 * Removes the stylesheet written by copyDefaultTheme. The result of delete is not checked, and
	 * only a missing file is logged.
	 */
	protected void deleteDefaultTheme(Long helpdeskID) {
		String filePath = serverHome + separator + "custom" + separator + "style" + separator + "user_styles_" + helpdeskID + ".css";
		File themePropFile = new File(filePath);
		if (themePropFile.exists()) {
			themePropFile.delete();
		} else {
			out.log(Level.INFO, "Theme properties file doesn't exists ---> " + filePath);
		}
	}
	
	/**
	 * Deletes <name>_PORTALID_<id>.js in custom/scripts for each of the three listed names,
	 * skipping any that do not exist.
	 */
	protected void deleteCustomFiles(Long helpdeskID) {
		ArrayList<String> mapFileName = new ArrayList<String>();
		mapFileName.add("ps_request_details");
		mapFileName.add("ps_request_listview");
		mapFileName.add("CustomScripts");
		for(String name : mapFileName) {
			File file = new File(serverHome + separator + "custom" + separator + "scripts" + separator + name + "_PORTALID_" + helpdeskID + ".js");
			if(file.exists()) {
				file.delete();
			}
		}
		
	}
	
	/**
	 * Deletes translation files whose names end with _<id>: properties files under lib/resources
	 * and script files under the i18n scripts folder. For ID 5, "x_5.properties" matches and
	 * "x_15.properties" does not.
	 */
	protected void deleteTranslationFiles(Long helpdeskID) {
		File propsDir = new File(serverHome + separator + "lib" + separator + "resources");
		if (propsDir.exists()) {
			File[] files = propsDir.listFiles();
			for (File file : files) {
				if (file.getName().endsWith("_" + helpdeskID + ".properties")) {
					file.delete();
				}
			}
		}
		File plainJsDir = new File(serverHome + separator + "webapps" + separator + "ROOT" + separator + "scripts" + separator + "i18n");
		if (plainJsDir.exists()) {
			File[] files = plainJsDir.listFiles();
			for (File file : files) {
				if (file.getName().endsWith("_" + helpdeskID + ".js")) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Returns the stored flag if the AttachmentConfig row exists. Boolean.valueOf is true only for
	 * "true", ignoring case. If the row is absent, it inserts the row with "true" and returns
	 * true, so the first call seeds the default.
	 */
	private boolean isAllowedToCreatePasswordProtectedAttachment() throws Exception{
		DataObject dObject = DataAccessUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT", QueryConstants.EQUAL));
		if (dObject.containsTable("AttachmentConfig")) {
			return Boolean.valueOf(dObject.getFirstRow("AttachmentConfig").getString("PARAMVALUE"));
		}
		dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("AttachmentConfig");
		rowObj.set("PARAMETER","IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT");
		rowObj.set("PARAMVALUE", "true");
		rowObj.set("DESCRIPTION", "This boolean value is used to newly create helpdesk is password proctected or not.");
		dObject.addRow(rowObj);
		ResourcesUtil.getInstance().add(dObject);
		return true;
	}
	
	/**
	 * Adds secure-attachment rows for the helpdesk currently in MDHThreadLocal, so the caller must
	 * set it first. When allowed, it writes an auth key row and a password-protected config row
	 * linked to that key. Otherwise it writes only a config row marked not protected.
	 */
	protected void addSecureAttachmentConfigEntries() throws Exception{
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if(isAllowedToCreatePasswordProtectedAttachment()) {
			Row rowObj = new Row("AttachmentAuthConfig");
			// The UUID string minus its four hyphens is 32 hex characters, and the first 20 are
			// kept as the key.
			rowObj.set("AUTHENTICATIONKEY", UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
			dObject.addRow(rowObj);
			// The ID read from the new auth row is put on the config row, and both rows are added
			// in the single add call below.
			Object authID = rowObj.get("ID");
			rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
			rowObj.set("AUTHENTICATIONID", authID);
			dObject.addRow(rowObj);
		}else {
			Row rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.FALSE);
			dObject.addRow(rowObj);
		}
		ResourcesUtil.getInstance().add(dObject);
	}
	
	/**
	 * For every change status definition, finds the ESCALATETOID of its notification content.
	 * Then, for every role configured on that status, it builds an EscalateToN row owned by the
	 * system user whose XPATH selects that role's users. All rows are added to the
	 * status-definition DataObject and persisted by one update. Exceptions are printed, not
	 * rethrown.
	 */
	protected void addCRStatusNotificationRoles(Long helpdeskId) throws Exception {
		try {
			SelectQuery changeStatusDefquery = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"));
			DataObject changeStatusDefDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeStatusDefquery);

			SelectQuery notificationContentQuery = new SelectQueryImpl(Table.getTable("NotificationContent"));
			notificationContentQuery.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			notificationContentQuery.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
			DataObject notificationContentDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(notificationContentQuery);

			SelectQuery changeWfRolesConfigQuery = new SelectQueryImpl(Table.getTable("changewf_rolesconfigurations"));
			changeWfRolesConfigQuery.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "STATUSID"));
			changeWfRolesConfigQuery.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "ROLEID"));
			DataObject changeWfRolesConfigQueryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeWfRolesConfigQuery);

			SelectQuery changeRolesquery = new SelectQueryImpl(Table.getTable("ChangeRoles"));
			changeRolesquery.addSelectColumn(Column.getColumn("ChangeRoles", "ID"));
			changeRolesquery.addSelectColumn(Column.getColumn("ChangeRoles", "NAME"));
			DataObject changeRolesDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeRolesquery);

			Long sysUserId = ServiceDeskUtil.getInstance().getSystemUser();

			Iterator changeStatusDefDOIterator = changeStatusDefDO.getRows("Change_StatusDefinition");

			while (changeStatusDefDOIterator.hasNext()) {
				Row statusRow = (Row) changeStatusDefDOIterator.next();
				Long statusId = statusRow.getLong("WFSTATUSID");
				Long notificationId = statusRow.getLong("NOTIFICATIONCONTENTID");

				Row notificationRow = notificationContentDO.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId,QueryConstants.EQUAL));
				Long escalateToId = notificationRow.getLong("ESCALATETOID");

				// Selects only the role configurations for the current status, from rows fetched
				// once before the loop.
				Iterator changeWfRolesIterator = changeWfRolesConfigQueryDO.getRows("changewf_rolesconfigurations", new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), statusId,QueryConstants.EQUAL));

				while (changeWfRolesIterator.hasNext()) {
					Row changeWfRolesRow = (Row) changeWfRolesIterator.next();
					Long roleId = changeWfRolesRow.getLong("ROLEID");

					Row changeRolesRow = changeRolesDO.getRow("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "ID"), roleId,QueryConstants.EQUAL));
					String internalName = changeRolesRow.getString("NAME");

					Row escalateToN = new Row("EscalateToN");
					escalateToN.set("USERID", sysUserId);
					escalateToN.set("ESCALATETOID", escalateToId);
					// The four built-in role names map to fixed paths. Any other role is selected
					// by ID, so roleId 42 gives change.roles[?(@.role.id==42)].user.
					switch (internalName) {
						case "ChangeManager":
							escalateToN.set("XPATH", "change.change_manager");
							break;
						case "ChangeRequester":
							escalateToN.set("XPATH", "change.change_requester");
							break;
						case "ChangeOwner":
							escalateToN.set("XPATH", "change.change_owner");
							break;
						case "CAB":
							escalateToN.set("XPATH", "change.cabs");
							break;
						default:
							escalateToN.set("XPATH", "change.roles[?(@.role.id=="+roleId+")].user");
							break;
					}
					changeStatusDefDO.addRow(escalateToN);
				}
			}
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(changeStatusDefDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes ZIA/bot/sdpbot_<id>.json. The else branch logs the same message whether the file was
	 * absent or the delete failed.
	 */
	protected void deleteZiaBotJSON(Long helpdeskId) {
		String filePath = serverHome + File.separator + "ZIA" + File.separator +  "bot" + File.separator + "sdpbot_" + helpdeskId + ".json";
		File file = new File(filePath);
		if (file.exists() && file.delete()) {
			out.log(Level.INFO, "Deleted the portal specific sdpbot JSON file");
		} else {
			out.log(Level.INFO, "Exception while deleting the portal specific sdpbot JSON file");
		}
	}
	/**
	 * Deletes a directory tree depth-first: files and subfolders first, then the directory itself,
	 * which can only succeed once it is empty. A path that is missing or is not a directory is
	 * ignored. Failed deletes are logged, not thrown.
	 */
	protected void deleteAssociatedFiles(File filePath) throws Exception {
		if(filePath.exists() && filePath.isDirectory()){
			File[] fileList = filePath.listFiles();
			for(File file : fileList){
				if(file.isDirectory()){
					deleteAssociatedFiles(file);
				}
				else if(!file.delete()){
					out.log(Level.INFO, "MDHFactory ::: deleteAssociatedFiles ::: File : " +  file.getAbsolutePath() + " ---> unable to delete.");
				}
			}
			if(!filePath.delete()){
				out.log(Level.INFO, "MDHFactory ::: deleteAssociatedFiles ::: File : " +  filePath.getAbsolutePath() + " ---> unable to delete.");
			}
		}
	}
	
	/**
	 * Closes the gap left at a removed position by decrementing every REORDERED_INDEX above it.
	 * With index 3, rows 4, 5 and 6 become 3, 4 and 5. Nothing is written when no row is above it.
	 */
	public void updateHelpdeskIndex(int index) throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), index, QueryConstants.GREATER_THAN));
		if (dObject.containsTable("HelpDeskDetails")) {
			Row rowObj = null;
			Iterator<?> it = dObject.getRows("HelpDeskDetails");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				rowObj.set("REORDERED_INDEX", rowObj.getInt("REORDERED_INDEX") - 1);
			}
			ResourcesUtil.getInstance().update(dObject);
		}
	}

	/**
	 * Puts the user with the account ID from MDHUsers into the map for the current helpdesk.
	 * Failures are only logged.
	 */
	public void addSDAdminToCache(Long userId) {
		try {
			this.getSDAdminList().put(userId, MDHUsers.getInstance().getAccountId(userId));
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to add sdadmin in cache for refernce userID : "+userId + e.getMessage());
		}
	}
	
	/**
	 * Adds the user only when associated_roles holds an entry named SDAdmin, taking account_id
	 * from the same bean. The loop stops at the first match.
	 */
	public void addSDAdminToCache(Long userID, JSONObject newBean) {
		JSONArray rolesArray = newBean.getJSONArray("associated_roles");
		for (int i = 0; i < rolesArray.length(); i++) {
			if(rolesArray.getJSONObject(i).get("name").equals(SDADMIN)) {
				try {
					this.getSDAdminList().put(userID, newBean.getLong("account_id"));
				} catch (Exception e) {
					out.log(Level.INFO, "Unable to add sdadmin in cache for refernce userID : "+userID + e.getMessage());
				}
				break;
			}
		}
	}
	
	/**
	 * When portal-specific, removes the user from the current helpdesk's map. Otherwise it
	 * switches MDHThreadLocal to each portal available to the user and removes the user there. The
	 * original helpdesk is restored in finally.
	 */
	public void removeSDAdminFromCache(Long userId, boolean isPortalSpecific) {
		Long helpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			if(isPortalSpecific) {
				this.getSDAdminList().remove(userId);
			}
			else {
				for(Long i : MDHSettings.getInstance().getAvailablePortals(userId).keySet()) {
					MDHThreadLocal.setHelpdeskId(i);
					if(this.getSDAdminList().containsKey(userId)) {
						this.getSDAdminList().remove(userId);
					}
				}
			}
		}catch (Exception e) {
			out.log(Level.INFO, "Unable to remove sdadmin in cache for refernce userID : "+userId + e.getMessage());
		}
		finally {
			MDHThreadLocal.setHelpdeskId(helpDeskId);
		}
	}
	
	/**
	 * Handles changes in this order: a change_as_user event with both beans null, for a user
	 * holding SDAdmin, removes the user from the current portal. A login_name dropped or set to
	 * null removes the user from all portals. Otherwise a change in roles is checked, and only a
	 * gained or lost SDAdmin role changes the map.
	 */
	public void updateSDAdminFromCache(Long userID, JSONObject oldBean, JSONObject newBean, String entityName) {
		try {
			if(ServiceDeskUtil.getInstance().isUserContainsRole(SDADMIN, userID) && oldBean == null && newBean == null && "change_as_user".equals(entityName)) {
				this.removeSDAdminFromCache(userID, true);
			}
			else if(((oldBean.has("login_name") && !oldBean.isNull("login_name")) && (!newBean.has("login_name"))) || ((newBean.has("login_name")) && (newBean.isNull("login_name")))) {
				this.removeSDAdminFromCache(userID, false);
			}
			else if((oldBean.has("associated_roles") && !oldBean.isNull("associated_roles")) || (newBean.has("associated_roles") && !newBean.isNull("associated_roles"))) {
				// optJSONArray with an empty default means a missing old role list counts as not
				// SDAdmin.
				JSONArray rolesArray = oldBean.optJSONArray("associated_roles", new JSONArray());
				boolean oldRole = false,newRole = false;
				for (int i = 0; i < rolesArray.length(); i++) {
					if(rolesArray.getJSONObject(i).get("name").equals(SDADMIN)) {
						oldRole = true;
						break;
					}
				}
				rolesArray = newBean.getJSONArray("associated_roles");
				for (int i = 0; i < rolesArray.length(); i++) {
					if(rolesArray.getJSONObject(i).get("name").equals(SDADMIN)) {
						newRole = true;
						break;
					}
				}
				
				// Old roles [SDAdmin] with new roles [] remove the user from the current portal.
				// The reverse adds the user. An unchanged membership does nothing.
				if(oldRole != newRole) {
					if(oldRole && !newRole) {
						this.removeSDAdminFromCache(userID, true);
					}
					else {
						this.addSDAdminToCache(userID);
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Unable to update sdadmin in cache for refernce userID : "+userID + e.getMessage());
		}
	}
}
