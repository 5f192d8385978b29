/*
 * Serves the two-factor authentication screens and settings. Most methods hand the request to the
 * shared ADSTwoFactorAPI instance and turn the name it returns into a forward through the mapping.
 * The rest write JSON themselves and return null, so no forward follows. Calls that change
 * settings first check for a demo build and, on one, reply with an error key and skip the change.
 * The login rules are one JSON array stored in the LoginConfig table under category TFA and
 * parameter TFA_LOGIN_RULE: getTFALoginRules reads it, and saveTFALoginRules checks it, inserts or
 * updates it, and writes an audit entry.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.adsf.impl.SDAuthFactorConfigAuditImpl;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for handling the requests for servicedesk purpose
 */
public class TFAAction{
    private static Logger logger = Logger.getLogger(TFAAction.class.getName());

    /**
     * Used when no specific method is named. The API picks the forward name and
     * mapping.findForward resolves it.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.unspecified(request,response));
    }

    /**
     * Dispatches on the mTCall request parameter. Only four values are handled. A missing or
     * unknown value returns null without writing anything to the response.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        final String method = request.getParameter("mTCall");
        if ("sessionInvalidate".equals(method)) {
            return mapping.findForward(servletAPI.sessionInvalidate(request, response));
        } else if ("getEnrollmentDetails".equals(method)) {
            return mapping.findForward(servletAPI.getEnrollmentDetails(request, response));
        } else if ("sendSecretCode".equals(method)) {
            return mapping.findForward(servletAPI.sendSecretCode(request, response));
        } else if ("verifySecretCode".equals(method)) {
            return mapping.findForward(servletAPI.verifySecretCode(request, response));
        } else {
            return null;
        }
    }

    /**
     * Like the methods below that only delegate, this has no demo-build check. The API reads
     * whatever it needs from the request itself.
     */
    public ActionForward getTwoFactorAuthConfig(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getTwoFactorAuthConfig(request, response));
    }

    public ActionForward getUserEnrollmentConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getUserEnrollmentConfig(request, response));
    }

    public ActionForward deleteEnrolledUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.deleteEnrolledUsers(request, response));
    }

    /**
     * On a demo build the reply is {"wSTATUS": error key} as text/plain, and the API is never
     * called, so no setting changes.
     */
    public ActionForward saveTwoFactorModeConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException{
        if((SDDataManager.getInstance()).isDemoBuild()) {
            JSONObject jsonresult = new JSONObject();
            jsonresult.put("wSTATUS","sdp.setup.orgdef.demoonline.jserror");
            ServiceDeskUtil.writeResponse(response, jsonresult.toString(), "text/plain", null);
            return null;
        }
        JSONObject params = null;
        // If the parameters can't be parsed, the stack trace is printed and params stays null. The
        // null is still passed to the API below, which then decides the outcome.
        try {
            params = ServletRequestHandler.getRequestParameters(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        // The fourth argument is passed as null.
        return mapping.findForward(servletAPI.saveTwoFactorModeConfig(request, response, params, null));
    }

    /**
     * Same demo-build guard as saveTwoFactorModeConfig. Here the request is not parsed in advance;
     * the API reads it itself.
     */
    public ActionForward enableDisableTwoFactorAuthConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        if((SDDataManager.getInstance()).isDemoBuild()) {
            JSONObject jsonresult = new JSONObject();
            jsonresult.put("wSTATUS","sdp.setup.orgdef.demoonline.jserror");
            ServiceDeskUtil.writeResponse(response, jsonresult.toString(), "text/plain", null);
            return null;
        }
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.enableDisableTwoFactorAuthConfig(request, response));
    }

    public ActionForward getSelfEnrollmentConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getSelfEnrollmentConfiguration(request, response));
    }

    /**
     * The next three methods form the user's self-enrollment steps: fetch details, send a secret
     * code, then verify it. The API keeps any state between the steps.
     */
    public ActionForward getSelfEnrollmentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getSelfEnrollmentDetails(request, response));
    }

    public ActionForward verifySelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.verifySelfEnrollmentSecretCode(request, response));

    }

    public ActionForward sendSelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.sendSelfEnrollmentSecretCode(request, response));
    }

    /**
     * Listing and deleting trusted browsers both go straight to the API, with no demo-build check.
     */
    public ActionForward getUserTrustedBrowsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getUserTrustedBrowsers(request,response));
    }

    public ActionForward deleteUserTrustedBrowser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.deleteUserTrustedBrowser(request,response));
    }

    /**
     * Backup verification codes can be fetched, generated again or exported, and each call is
     * passed through unchanged.
     */
    public ActionForward getBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.getBackupVerificationCode(request, response));
    }

    public ActionForward generateBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.generateBackupVerificationCode(request, response));
    }

    public ActionForward exportBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
        return mapping.findForward(servletAPI.exportBackupVerificationCode(request, response));
    }

    /**
     * Function to return the tfa login rules stored in the DB
     * @param mapping the action mapping
     * @param form the action form
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return null, the rules are written to the response
     */
    public ActionForward getTFALoginRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Replies with one text/plain JSON object holding the rules array from AuthenticationUtil
        // and the user selection limit, a string read from LoginConfig under TFA.
        JSONObject jsonresult = new JSONObject();
        JSONArray modifiedTFALoginRules = AuthenticationUtil.getModifiedTFALoginRules(request);

        String tfaLoginRulesUsersSelectionLimit = AuthenticationUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT");
        jsonresult.put("tfa_login_rules", modifiedTFALoginRules);
        jsonresult.put("tfa_login_rules_users_selection_limit", tfaLoginRulesUsersSelectionLimit);
        ServiceDeskUtil.writeResponse(response, jsonresult.toString(), "text/plain", null);

        return null;
    }

    /**
     * Function to validate and save the received tfa login rule in the DB
     * @param mapping the action mapping
     * @param form the action form
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return null, the result is written to the response
     */
    public ActionForward saveTFALoginRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject jsonresult = new JSONObject();
        try {
            // The body arrives as a JSON string in the input_data parameter. Malformed JSON makes
            // the constructor throw, and the catch below reports that as a save failure.
            JSONObject param = new JSONObject(request.getParameter("input_data"));
            // optJSONArray gives null when the key is absent or is not an array. Both the null
            // case and an empty array count as a request to clear the rules.
            JSONArray criteriaJSON = param.optJSONArray("tfa_login_rules");
            // The checks run in order and stop at the first match: demo build, then TFA disabled,
            // then validating a non-empty list, then clearing the rules. Each error case puts an
            // eSTATUS key into jsonresult, and that key later blocks the save.
            if ((SDDataManager.getInstance()).isDemoBuild()) {
                jsonresult.put("eSTATUS", "sdp.setup.orgdef.demoonline.jserror");

            } else if (!ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
                jsonresult.put("eSTATUS", "tfa.login.rules.tfa.disabled");

            } else if (criteriaJSON != null && !criteriaJSON.isEmpty()) {
                // The validator's result replaces jsonresult. Only an empty object lets the save
                // go ahead. Any key it returns is sent to the client as it is.
                jsonresult = AuthenticationUtil.validateTFALoginRules(criteriaJSON);

            } else if (criteriaJSON == null || criteriaJSON.isEmpty()) {
                String tfaLoginRulesDBCopy = AuthenticationUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE");
                if (tfaLoginRulesDBCopy == null || "[]".equals(tfaLoginRulesDBCopy)) {
                    logger.log(Level.SEVERE, "TFA login rule is already empty, cannot allow dummy value.");
                    jsonresult.put("eSTATUS", "common.nothing.to.save");
                }
            }
            // An empty object here means no check failed. The database is read again to choose
            // between inserting the first row and updating the existing one.
            if(jsonresult.isEmpty()) {
                if(AuthenticationUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE") == null) {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    Row loginConfigRow = new Row("LoginConfig");
                    loginConfigRow.set("CATEGORY", "TFA");
                    loginConfigRow.set("PARAMETER", "TFA_LOGIN_RULE");
                    // A missing rule list stores "[]", as an empty array does: the stored rules
                    // become empty.
                    loginConfigRow.set("PARAMVALUE", criteriaJSON != null ? criteriaJSON.toString() : "[]");
                    dataObject.addRow(loginConfigRow);
                    ResourcesUtil.getInstance().add(dataObject);
                } else {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("LoginConfig");
                    // The update matches on PARAMETER alone and not on CATEGORY, so every
                    // LoginConfig row named TFA_LOGIN_RULE gets the new value.
                    Criteria cri = new Criteria(new Column("LoginConfig", "PARAMETER"), "TFA_LOGIN_RULE", QueryConstants.EQUAL);
                    updateQuery.setCriteria(cri);
                    updateQuery.setUpdateColumn("PARAMVALUE", criteriaJSON != null ? criteriaJSON.toString() : "[]");
                    ResourcesUtil.getInstance().update(updateQuery);
                }

                // The audit entry is written only after the value is stored. The reply then
                // carries the rules read back through getModifiedTFALoginRules together with
                // sSTATUS true.
                JSONObject auditDetails = new JSONObject();
                auditDetails.put("AUDIT_NAME", "TFALoginRuleConfig");
                SDAuthFactorConfigAuditImpl auditConfiguration = new SDAuthFactorConfigAuditImpl();
                auditConfiguration.updateConfigAuditDetails(request, ServiceDeskUtil.getInstance().getLoginName(), ServiceDeskUtil.getInstance().getDomainName(), auditDetails);
                jsonresult.put("currentTFALoginRules", AuthenticationUtil.getModifiedTFALoginRules(request));
                jsonresult.put("sSTATUS", true);
            }
        } catch (Exception e) {
            // Any exception, including one thrown during the audit after the value is already
            // stored, sends the client the generic save-failed key.
            logger.log(Level.SEVERE, "An Exception occurred during the saving of the TFA Login Rule", e);
            jsonresult.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
        }

        // Only the eSTATUS key sets status 400. A validator result that uses other keys goes out
        // with the default status.
        if(jsonresult.has("eSTATUS")) response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        ServiceDeskUtil.writeResponse(response, jsonresult.toString(), "text/plain", null);
        return null;
    }
}
