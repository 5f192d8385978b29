/*
 * Adjusts the admin audit history for two-factor settings: which history rows are visible, that
 * deletes are not captured, and how some field names are shown. In a multi-helpdesk setup, a
 * helpdesk user sees that helpdesk's rows. An organization-admin operation sees only rows with no
 * helpdesk, minus the diffs on the portal-specific columns listed in the constructor. Without that
 * setup, only rows with no helpdesk are shown.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorActionHandler extends AdminEntityHandler
{
    /**
     * Column names treated as per-portal; used only to exclude their diffs from organization-level
     * history.
     */
    private List<String> portalSpecificConfigurations = new ArrayList<>();
    public TwoFactorActionHandler(Entity entity)
    {
        super(entity);
        portalSpecificConfigurations.add("field_form_rules");
        portalSpecificConfigurations.add("custom_functions_tfa");
        portalSpecificConfigurations.add("app_service_actions");
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria cri = null;
        if(MDHSettings.getInstance().isMDHSetup()){
            if(!MDHThreadLocal.isOrgAdminOperationEnabled()) {
                cri = new Criteria(Column.getColumn("AdminAuditHistory","HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("AdminAuditHistory","HELPDESKID"), null, QueryConstants.EQUAL);
                // Leave out the portal specific configurations
                cri = cri.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff","COLUMNNAME"), portalSpecificConfigurations.toArray(), QueryConstants.NOT_IN));
            }
        }else{
            cri = new Criteria(Column.getColumn("AdminAuditHistory","HELPDESKID"), null, QueryConstants.EQUAL);
        }
        return cri;
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        // Answers no to history capture for delete operations on this entity.
        return false;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson, historyRowData);

        // Entries without a diff array or without a field object are left as they are.
        JSONArray histDiffArr = historyJson.optJSONArray("diff");
        if(histDiffArr != null){
            for (int i = 0; i < histDiffArr.length(); i++) {
                JSONObject histDiff = histDiffArr.optJSONObject(i);
                JSONObject field = histDiff != null ? histDiff.optJSONObject("field") : null;
                // In the ESM directory, two field labels are replaced with localized ones; for
                // example, a diff on mail_server_settings shows the text for mdh.mail.settings.
                if (field != null && "mail_server_settings".equals(field.optString("name")) && MDHThreadLocal.isESMDirectory()) {
                    field.put("display_name", SDPAPIUtil.getI18NString("mdh.mail.settings"));
                }
                if (field != null && "adv_settings_tfa".equals(field.optString("name")) && MDHThreadLocal.isESMDirectory()) {
                    field.put("display_name", SDPAPIUtil.getI18NString("mdh.left.appsetting"));
                }
            }
        }
        return historyJson;
    }
}
