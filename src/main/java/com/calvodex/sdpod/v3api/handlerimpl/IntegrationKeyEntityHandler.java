/*
 * Guards and serves integration keys on top of the cached entity handler, letting only a key's
 * owner update or delete it and adding two extra operations. Decrypt reads the stored key record
 * and returns it with its key value decrypted. Reassign first checks that every requested ID
 * exists and belongs to the caller, and validates the new owner. It then updates ownership for all
 * IDs at once, writes an audit entry and a system log line per key, and finally sends
 * notifications. Any other operation goes to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationKeyEntityHandler extends  CachedEntityHandler {

  public IntegrationKeyEntityHandler(Entity entity) {
    super(entity);
  }

  @Override
  protected void checkLicenseRestrictions(APIRequest apiRequest) throws SDPAPIException {
    super.checkLicenseRestrictions(apiRequest);
  }

  @Override
  public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
  {
    // Single updates are checked against the stored record fetched by ID; bulk updates skip this
    // owner check and rely only on the parent's rules.
    if(apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isBulkOperation())
    {
      JSONObject integKeyObj = get(apiRequest.entityId);
      if(!apiRequest.userId.equals(integKeyObj.getJSONObject("owned_by").getLong("id")))
      {
        return false;
      }
    }
    else if(apiRequest.operation.equals(EntityOperation.DELETE))
    {
      // For delete, the owner is read from the bean object passed in rather than fetched again.
      if(!apiRequest.userId.equals(eob.getJSONObject("owned_by").getLong("id"))){
        return false;
      }
    }
    return super.isAuthorized(info, definedRoles,eob,apiRequest);
  }
  @Override
  public APIResult handleOperation(APIRequest apiRequest) throws Exception
  {
    JSONObject responseObj = null;
    if("decrypt".equals(apiRequest.convenienceOperationName))  {
      responseObj = get(apiRequest.entityId);
      // Replaces the stored value in the fetched object with its decrypted form, so the response
      // carries the plain key.
      responseObj.put("key", CryptoUtil.decrypt(responseObj.getString("key")));
    }
    else if("reassign".equals(apiRequest.convenienceOperationName)) {
      JSONObject integKeyObj = null;
      Long[] entityIDs = apiRequest.inputData.getEntityIDs();
      // All IDs are validated before anything changes, so a missing key (4001) or one owned by
      // someone else (4002) aborts the request with no ownership updated.
      for(Long entityID : entityIDs){
        integKeyObj = get(entityID);
        if(integKeyObj == null)
        {
          throw new SDPAPIException(4001);
        }
        if(!apiRequest.userId.equals(integKeyObj.getJSONObject("owned_by").getLong("id"))){
          throw new SDPAPIException(4002);
        }
      }
      JSONObject inputData = apiRequest.inputData.getInputJSON();
      JSONObject ownedByObj = inputData.getJSONObject("owned_by");
      Long ownedBy = ownedByObj.optLong("id");
      // optLong yields 0 when owned_by has no id, so a missing new owner is rejected with the same
      // 4001 as a self-assignment or an owner without the SDAdmin role.
      if(ownedBy == 0)
      {
        throw new SDPAPIException(4001, "owned_by");
      }
      else if(apiRequest.userId.equals(ownedBy) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ownedBy))   {
        throw new SDPAPIException(4001, "owned_by");
      }

      IntegrationKeyUtil.getInstance().updateOwnership(ownedBy, entityIDs);

      String comments = inputData.optString("comments");
      ArrayList < FieldDiff > fieldDiffArrayList = null;
      HashMap <String, Object> paramMap = null;
      for(Long id : entityIDs) {
        fieldDiffArrayList = new ArrayList<>();
        //Pass the previous assignee followed by current assignee
        fieldDiffArrayList.add(new FieldDiff("technician_id", ServiceDeskUtil.getInstance().getUserName(apiRequest.userId), ServiceDeskUtil.getInstance().getUserName(ownedBy)));
        paramMap = new HashMap<>();
        paramMap.put("module", apiRequest.entity.getName());
        paramMap.put("entityId", id);
        paramMap.put("operation", "edit");
        paramMap.put("comment", comments);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);

        integKeyObj = get(id);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration key", "\""+ServiceDeskUtil.getInstance().getUserName(apiRequest.userId)+"\" has reassigned the integration key [ \""+integKeyObj.getString("name")+"\" ] to \""+ServiceDeskUtil.getInstance().getUserName(ownedBy)+"\".", "", ErrorLogUtil.INFO, ErrorLogUtil.UPDATE);
      }

      //Sending notifications

      for(Long id : entityIDs) {
        // Notifications go out only after every key has been reassigned, audited and logged.
        IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("reassign", id, ownedBy);
      }
    }
    else {
      return super.handleOperation(apiRequest);
    }

      // Reassign leaves responseObj null, so its response carries only the empty message set;
      // decrypt also returns the key object as data.
      EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
      if(responseObj != null)   {
        er.setData(responseObj);
      }
      er.addMessages(new EntityMessages());
      return new APIResult(er);
  }
  @Override
  protected Object getNameForReferEntity(Object value, Field field) throws Exception
  {
    return super.getNameForReferEntity(value, field);
  }
}
