/*
 * Serves the error log entity to administrators, limiting who sees and removes which records, and
 * adds a purge operation that deletes matching records in bulk. Whether delete and purge are
 * allowed is read once from global configuration when the class loads. That setting is shared by
 * every instance, as is a flag that lets only one purge run at a time. Authorization, query
 * scoping and purge all split records by helpdesk: records with no helpdesk belong to the ESM
 * directory and need an organization admin, while the rest need SDAdmin.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemLogHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(SystemLogHandler.class.getName());
	private static final boolean IS_DELETE_ALLOWED;
	/**
	 * Static, so it serialises purges across all handler instances in the same JVM.
	 */
	private static final AtomicBoolean IS_PURGE_OPERATION_RUNNING = new AtomicBoolean(false);

	static {
		String globalConfigForDelete = null;
		try {
			// If reading the config fails, the value stays null, and Boolean.parseBoolean(null) is
			// false, so delete and purge are then disabled for as long as the class stays loaded.
			globalConfigForDelete = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_ERRORLOG_USER_DELETE", "ERRORLOG");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the GlobalConfig value", e);
		}
		IS_DELETE_ALLOWED = Boolean.parseBoolean(globalConfigForDelete);
	}

	public SystemLogHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

		if (!isOrgAdmin && !isSDAdmin)
		{
			return false;
		}
		// Blocks delete and purge even for admins when the configuration disallows them.
		if (!IS_DELETE_ALLOWED && info.operationName != null && (info.operationName.equals("delete") || info.operationName.equals("purge")))
		{
			return false;
		}
		if (eob != null)
		{
			boolean isEsmDirectoryRecord = eob.isNull("helpdesk"); // If helpdesk value is null, then it is a ESM specific record.
			// Example: an SDAdmin who is not an organization admin is refused a record whose
			// helpdesk is null, while an organization admin without SDAdmin is refused a record
			// that has a helpdesk.
			if (isEsmDirectoryRecord && !isOrgAdmin)
			{
				return false;
			}
			if (!isEsmDirectoryRecord && !isSDAdmin)
			{
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		String convenienceOperationName = apiRequest.convenienceOperationName;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());

		if (convenienceOperationName.equals("purge"))
		{
			// Only the request that flips the flag from false to true runs the purge; a concurrent
			// request gets 4001.
			if (IS_PURGE_OPERATION_RUNNING.compareAndSet(false, true))
			{
				try
				{
					this.handleDeleteAll();
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Exception occurred During Delete All", e);
					throw new SDPAPIException("sdp.support.errorlog.listview.deleteall.failure.defaulterror", 4004);
				}
				finally
				{
					// Reset in finally so that a failed purge does not block every later purge.
					IS_PURGE_OPERATION_RUNNING.set(false);
				}

				EntityMessages messages = new EntityMessages();
				messages.addLocalizedSuccessMessage("sdp.support.errorlog.listview.deleteall.success");
				er.addMessages(messages);
				return new APIResult(er);
			}
			else
			{
				Thread.dumpStack();
				throw new SDPAPIException("sdp.admin.previous.request.on.progress", 4001);
			}
		}
		else
		{
			return super.handleOperation(apiRequest);
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query,apiRequest);
		// In a multi-helpdesk setup, an SDAdmin who is not an organization admin sees only rows
		// tied to some helpdesk, matching the rule in isAuthorized.
		if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			// Only records that belong to a helpdesk
			Criteria criteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
			query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), criteria));
		}
	}

	private void handleDeleteAll() throws Exception
	{
		LOGGER.log(Level.INFO, "Going to delete all error log records");

		Criteria helpdeskCriteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"),MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);

		// Organization admins in a multi-helpdesk setup, and SDAdmins without one, also purge
		// records with no helpdesk; everyone else purges only the current helpdesk's records.
		if ((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()) || (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
		{
			helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, QueryConstants.EQUAL)); // Deleting the records for respective helpdesk and the records which are not used for MDH & SDAdmin.
		}

		//For Massive Delete
		helpdeskCriteria = helpdeskCriteria.and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"),System.currentTimeMillis(), QueryConstants.LESS_EQUAL));

		// The time bound, taken once just above, keeps records logged after the purge started out
		// of the delete; attachments are removed with the same criteria before the record data.
		ErrorLogUtil.getInstance().deleteErrorLogAttachments(helpdeskCriteria);
		MDHSettings.getInstance().deleteAllHelpdeskData(helpdeskCriteria);
		LOGGER.log(Level.INFO, "Delete all error log records Completed");
	}

	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
		// With deletion allowed, only the delete and purge links are returned and any other link
		// is dropped; otherwise the parent's links pass through unchanged.
		if(IS_DELETE_ALLOWED) { //If deletion, purging of log is allowed
			JSONArray modifiedLinks = new JSONArray();
			for (int i = 0 ; i < links.length(); i++) {
				JSONObject linkObject = links.getJSONObject(i);
				if( "delete".equals(linkObject.getString("name")) || "purge".equals(linkObject.getString("name"))){
					modifiedLinks.put(linkObject);
				}
			}
			return modifiedLinks;
		}
		return links;
	}
}
