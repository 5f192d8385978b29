package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lifecycle hooks for helpdesk instance create, update and delete; each logs its entry and the
 * helpdesk id, and hooks with no further code do nothing else.
 */
public class MDHListener
{
    private static Logger out = Logger.getLogger(MDHListener.class.getName());
    
    protected void preInvokeForInstanceCreate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceCreate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // COnfigurations to be performed when an instance is created
        //Write code to be executed before instance creation starts inside this method
    }
    
    protected void postInvokeForInstanceCreate(Long helpdeskID, Long ownedBy) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceCreate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        out.log(Level.INFO, "ownedBy ::: "+ownedBy);
        
        MDHUtil.getInstance().copyDefaultTemplateThumbnailsZC(helpdeskID);
        MDHUtil.getInstance().copyZiaDataFiles(helpdeskID);
        MDHUtil.getInstance().copyDefaultTheme(helpdeskID);
        // Takes no helpdesk id, so these entries are not tied to the new instance.
        MDHUtil.getInstance().addSecureAttachmentConfigEntries();
        // Failures from here on are logged and swallowed so instance creation continues; the copy
        // steps above are outside the try and propagate.
        try {
            MDHUtil.getInstance().addCRStatusNotificationRoles(helpdeskID);
            // To load the ZIA bot
            ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).loadZiaBot(helpdeskID);
            ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).defaultTrainingForApprovalPrediction();
        }
        catch(Exception e){
            out.log(Level.SEVERE, "Exception while Invoking Training for Zia Prediction",e);;
        }
        
    }
    
    protected void afterInstanceCreate(Long helpdeskID, boolean isOldSetupMDH) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's afterInstanceCreate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        AQBManager.getInstance().processRelationshipConfig();
        MDHUtil.getInstance().updateApprovalReminder(helpdeskID);
        // Runs only for a new MDH setup, not for an old one being brought into MDH.
        if(!isOldSetupMDH && MDHSettings.getInstance().isMDHSetup()){
            //To migrate the default outgoing settings
            MailUtilities.getInstance().migrateDefaultOutgoingSettings();
            // The ESM security banner is turned on only when the OPERATION_TFA access rule is
            // enabled.
            if(MFAConfigurationUtil.getAccessRuleStatus("OPERATION_TFA")){
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM","SECURITY_BANNER","true");
            }
        }
        //The processing of other modules or any other operations that needs to be done after an instance is created should be done here
    }
    
    /**
     * Removes the SSP folder and default theme when instance creation ends in an exception.
     */
    protected void handleExceptionForInstanceCreate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceCreate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // The post operations performed when an instance creation gets terminated due to exception will be processed here
        MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
        MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
    }
    
    protected void preInvokeForInstanceUpdate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceUpdate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // COnfigurations to be performed when an instance is updated
        // Write code to be executed before instance update starts inside this method
    }
    
    protected void postInvokeForInstanceUpdate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceUpdate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // COnfigurations to be performed after the instance is updated
    }
    
    protected void afterInstanceUpdate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's afterInstanceUpdate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // After any instance is update this method is used to perform the subsequent operations after an instance is updated successfully.
    }
    
    protected void handleExceptionForInstanceUpdate(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceUpdate method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // The post opertaions performed when an instance updation gets terminated due to exception, will be processed here
    }
    
    protected void preInvokeForInstanceDelete(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceDelete method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // The configuration that needs to be performed when an instance is about to be deleted
        // Write the corresponding code in this method.
    }
    
    /**
     * Also called from handleExceptionForInstanceCreate, so it runs both after a delete and after
     * a failed create.
     */
    protected void postInvokeForInstanceDelete(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceDelete method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // After an instance is successfully deleted the configuration or processing that needs to be done can be handled here
        MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
    }
    
    protected void afterInstanceDelete(Long helpdeskID, HashMap<?, ?> zrConfig) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's afterInstanceDelete method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        out.log(Level.INFO, "zrConfig ::: "+zrConfig);
        // After an instance is deleted this method is used to handle the subsequent actions, if any
        MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
        MDHUtil.getInstance().deleteCustomFiles(helpdeskID);
        MDHUtil.getInstance().deleteTranslationFiles(helpdeskID);
        MDHUtil.getInstance().deleteZiaCustomizedData(helpdeskID);
        MDHUtil.getInstance().deleteZiaBotJSON(helpdeskID);
        MDHUtil.getInstance().deleteMailFetchingSchedule(helpdeskID);
        // zrConfig must be non-null and hold a String under "ZRDatabaseName"; otherwise this line
        // throws and the cleanup after it is skipped.
        ZRConfigurator.getInstance().removeConfiguration((String) zrConfig.get("ZRDatabaseName"), zrConfig, helpdeskID, true);
        // Each helpdesk has its own truststore directory named by its id under
        // CUSTOM_TRUSTSTORE_PATH.
        MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + File.separator + helpdeskID));
        // The access rule key is the id appended to "OPERATION_TFA_", for example
        // "OPERATION_TFA_5" for helpdesk 5.
        MFAConfigurationUtil.deleteAccessRuleAndAuthnFactorConfig("OPERATION_TFA_"+helpdeskID);
        // Runs only once the product is no longer an MDH setup, so resources shared across
        // helpdesks are also removed, not just this instance's.
        if(!MDHSettings.getInstance().isMDHSetup()){
            MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "fileAttachments" + File.separator + helpdeskID));
            MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + "mediaFiles" + File.separator + helpdeskID));
            MailUtilities.getInstance().deleteESMOutgoingSettings();
            // The criterion uses a null value with comparator 0, so it selects rows by a null
            // HELPDESKID rather than by this helpdesk's id.
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"),null,QueryConstants.EQUAL));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStoreHistory", "HELPDESKID"),null,QueryConstants.EQUAL));
            // The shared "esm_directory" truststore folder is removed only in the non-MDH branch.
            MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + File.separator + "esm_directory"));
            // The per-instance rule was removed above; this also removes the default helpdesk's
            // TFA rule, matching the banner reset below.
            MFAConfigurationUtil.deleteAccessRuleAndAuthnFactorConfig("OPERATION_TFA_" +MDHSettings.getInstance().getDefaultHelpdeskId());
            // Reverses the "true" that afterInstanceCreate sets when the OPERATION_TFA access rule
            // is active.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM","SECURITY_BANNER","false");
        }
       
    }
    
    protected void handleExceptionForInstanceDelete(Long helpdeskID) throws Exception
    {
        out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceDelete method invoked...");
        out.log(Level.INFO, "helpdeskID ::: "+helpdeskID);
        // The post opertaions performed when an instance deletion gets terminated due to exception, will be processed here
        // Write the corresponding code in this method.
    }
}
