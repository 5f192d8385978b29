/*
 * Serves the wizard's analytics-integration page. zrconfig answers GET with the sync status and
 * error from SyncOperations as JSON. On POST it copies the request parameters into a
 * ZRConfigurationDefForm, then either caches the form with ZRConfigurator or saves it through
 * ConfigurationInterface, and answers with a localized text message either way.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The set-up wizard's pages, one method a page, named by parameter forwardTo.
 */
public class SetUpWizardAction {

    /**
     * The analytics integration's configuration. GET: the sync state as JSON. POST: saves the
     * submitted form, or with oauth keeps it until the OAuth popup saves it with its tokens, and
     * answers the text of the outcome.
     */
    public ActionForward zrconfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Any method other than GET is handled as a save.
        if ("GET".equals(request.getMethod())) {
            HashMap values = SyncOperations.getInstance().getZRDynamicValues();
            ServiceDeskUtil.writeResponse(response, new JSONObject().put("SyncStatus", values.get("SyncStatus")).put("SyncError", values.get("SyncError")).toString(), "application/json", null);
            return null;
        }
        ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
        zrConfigForm.setRootUserEmailID(request.getParameter("rootUserEmailID"));
        // The key arrives RSA-encrypted and is decrypted before it reaches the form; this call is
        // outside the try below, so a decryption failure propagates instead of becoming a message.
        zrConfigForm.setRootUserATKey(SecurityUtil.getInstance().decryptDataWithRSA(request.getParameter("rootUserATKey")));
        zrConfigForm.setOrgID(request.getParameter("orgID"));
        zrConfigForm.setZrDatabaseName(request.getParameter("zrDatabaseName"));
        zrConfigForm.setURL(request.getParameter("url"));
        zrConfigForm.setAccountsURL(request.getParameter("accountsURL"));
        zrConfigForm.setTemplateEmailId(request.getParameter("templateEmailId"));
        zrConfigForm.setProtocol(request.getParameter("protocol"));
        zrConfigForm.setHost(request.getParameter("host"));
        zrConfigForm.setPort(request.getParameter("port"));
        zrConfigForm.setClientID(request.getParameter("clientID"));
        zrConfigForm.setClientSecret(request.getParameter("clientSecret"));
        // parseBoolean gives false for a missing parameter or any value other than "true" in any
        // letter case, so an omitted oauth flag takes the save path.
        zrConfigForm.setZROP(Boolean.parseBoolean(request.getParameter("zrop")));
        zrConfigForm.setOauth(Boolean.parseBoolean(request.getParameter("oauth")));
        zrConfigForm.setResetAtKey(Boolean.parseBoolean(request.getParameter("resetAtKey")));
        zrConfigForm.setIsSSOEnabled(request.getParameter("isSSOEnabled"));
        String fromDate = request.getParameter("fromDate");
        // A missing fromDate leaves it null; a non-numeric one throws NumberFormatException here,
        // before any message is chosen.
        zrConfigForm.setFromDate(fromDate == null ? null : Long.valueOf(fromDate));
        SDResourceBundle bundle = new SDResourceBundle(request);
        String message;
        try {
            // Nothing is persisted on this path; the form waits in the configurator's cache.
            if (zrConfigForm.isOauth()) {
                ZRConfigurator.getInstance().setZrConfigFormCache(zrConfigForm);
                message = bundle.getString("sdp.admin.zreports.configuration.kept");
            } else {
                ConfigurationInterface.getInstance().saveConfigDetails(zrConfigForm);
                message = bundle.getString("sdp.admin.zreports.configuration.saved");
            }
        } catch (IntegrationException e) {
            // The exception's error message serves as a bundle key whose text takes the product
            // name as its argument, picked by whether this is the asset build.
            message = bundle.getString(e.getErrorMessage(), new Object[]{bundle.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk")});
        } catch (Exception e) {
            // Any other failure is logged and reported to the user as invalid credentials,
            // whatever its cause.
            ZRLogger.log(Level.INFO, "Exception while saving the configuration ", e);
            message = bundle.getString("sdp.admin.zreports.invalid.credentials");
        }
        // The outcome always goes back as text/plain, for success and failure alike.
        ServiceDeskUtil.writeResponse(response, message, "text/plain", null);
        return null;
    }
}
