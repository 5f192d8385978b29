/*
 * Sets up and tears down the link between the helpdesk and an external analytics server, and keeps
 * the stored settings and the upload tool's common_params.conf in step with it. saveConfigDetails
 * checks the submitted form against the server, may toggle SSO and move a workspace to a new
 * account, then rewrites each ZohoReportsConfiguration row. removeConfigurationDetails reverses
 * this by deleting the remote workspace, pending-upload rows, schedules and local files. Settings
 * are read through getZRConfiguredValues, which rebuilds a table-linked cache on a miss.
 * getInstance must run first, because it sets the static commonUtil, reportClientWrapper and
 * commonParams that most methods rely on.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.saml.SAMLConstants;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.PlanInfo;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.adventnet.zoho.client.report.ShareInfo;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Advanced Analytics Integ Configurator, handles the configuration save, update,
 * create, delete integ operations and Read properties from <strong>conf</strong> files
 * 
 */
public class ZRConfigurator {
	/**
	 * Created by the first getInstance call; every later call returns this same object, so its
	 * instance fields act as process-wide state.
	 */
	private static ZRConfigurator zrConfigurator = null;
	private ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Root directory from the framework handler; every conf, template and working-directory path
	 * built in this class starts with it.
	 */
	private String serverDir =null;
	private static final String ZRCONFIGURATION = "ZRCONFIGURATION";
	private static final String ZRSHAREDUSERS = "ZRSHAREDUSERS";
	private static final String SHAREDUSERTYPE = "SHAREDUSERTYPE";
	/**
	 * Assigned in getInstance; used to build, fetch and reset the report client through which
	 * every server call in this class is made.
	 */
	private static ReportClientWrapper reportClientWrapper = null;
	private static IntegCommonUtil commonUtil = null;
	/**
	 * Taken from ENABLE_ZA_INTERGRATION in common_params.conf; getClientGrids uses it to pick the
	 * grid list and product labels when no server URL is stored yet.
	 */
	private static boolean enableZAInteg = false;
	/**
	 * In-memory copy of common_params.conf, loaded once in getInstance; overwriteUploadToolProps
	 * writes every changed key back into it, and getPropertyValue reads from it instead of the
	 * file.
	 */
	static Properties commonParams = null;
	/**
	 * Workspace name per helpdesk ID, filled lazily by getZRDatabaseName and emptied by
	 * resetZRDatabaseName so the next read asks the server again.
	 */
	private  Map<Long,String> zrDatabaseName =null;
	/**
	 * Holds, per helpdesk, the AT key last created by getAuthToken; saveConfigDetails uses it once
	 * on the reset path, and deleteAuthToken revokes it on the server.
	 */
	private static Map<Long,String> atKeyCache = Collections.synchronizedMap(new HashMap<Long,String>());
	/**
	 * Configuration form parked per helpdesk by setZrConfigFormCache while OAuth tokens are
	 * obtained; saveConfigDetailsCache and getZropUrlByCache read it back.
	 */
	private static Map<Long,ZRConfigurationDefForm> zrConfigFormCache = Collections.synchronizedMap(new HashMap<Long,ZRConfigurationDefForm>());
	/**
	 * Constructor
	 * @throws Exception
	 */
	ZRConfigurator()throws Exception{
		// The handler must be set before serverDir, because the root directory comes from it.
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		serverDir =  zrHandler.getRootDir();
		zrDatabaseName= Collections.synchronizedMap(new HashMap<Long,String>());
	}	
	/**
	 * return the instance of singleton
	 * @return
	 * @throws Exception
	 */
	public static ZRConfigurator getInstance() throws Exception
	{
		// Everything inside runs only on the first call, so commonParams is not reloaded later
		// when the file changes on disk; overwriteUploadToolProps keeps it current instead.
		if(zrConfigurator == null){
			commonUtil = IntegCommonUtil.getInstance();
			zrConfigurator =  new ZRConfigurator();
			Boolean.valueOf(getZReportsConfigDetails("ZROP")).booleanValue();
			reportClientWrapper = ReportClientWrapper.getInstance();
			commonParams = new Properties();
			// When the conf file is absent commonParams stays an empty Properties object, so
			// getPropertyValue then returns empty strings and enableZAInteg stays false.
			if (new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
			try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir()+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
				commonParams.load(inStream);
			}
			}
			// Only the exact lowercase text "true" turns the flag on; "TRUE", "yes" or a missing
			// key all leave it false, since equals is case-sensitive.
			enableZAInteg  = (commonParams.getProperty("ENABLE_ZA_INTERGRATION") == null ? false : (commonParams.getProperty("ENABLE_ZA_INTERGRATION").equals("true")));
		}
		return zrConfigurator ;
	}

	/**
	 * Configuration save entry point with out quick setup
	 * @param zrConfigForm
	 * @throws Exception
	 */
	void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception{saveConfigDetails(zrConfigForm, false,null);}
	
	/**
	 * Configuration save operation, verifies the URL,ATKey,DBIDS and inserts into DB, ESMCommonParams files
	 * @param zrConfigForm
	 * @param isQuickSetup
	 * @throws Exception
	 */
	void saveConfigDetails(ZRConfigurationDefForm zrConfigForm,boolean isQuickSetup,HttpServletRequest request) throws Exception{
		// The steps run in a fixed order: product labels, host and certificate checks, AT key
		// resolution, SSO toggle, credential validation, then the row rewrite. The SSO flag write
		// and the CredentialID clearing happen before the validity check, so a rejected validation
		// that throws 6001 at the end does not undo them.
		String rootUserEmailID = zrConfigForm.getRootUserEmailID();
		String rootUserATKey = zrConfigForm.getRootUserATKey();
		String authToken = null;
		String orgID= zrConfigForm.getOrgID();
		// Clears the cached workspace name first, so checkHostNameChange and later lookups query
		// the server with the new client instead of reusing a name from the old setup.
		resetZRDatabaseName();
		String zrDBName = zrConfigForm.getZrDatabaseName();
		String url = zrConfigForm.getURL();
		// Read before any row is written; true when a DBID is stored, and used further down to
		// decide whether the new email means an admin takeover.
		boolean isIntegrated = getZRIntegrationStatus();
		boolean isZROP = Boolean.valueOf(zrConfigForm.isZROP());
		boolean isZASync = url!=null && !url.equals("") && (url.startsWith("https://analyticsapi.zoho") || url.startsWith("https://analytics.zoho"));
		setReportProductContext(isZASync);
		String accountsURL = zrConfigForm.getAccountsURL();
		// Only ZROP mode checks for a host change; checkHostNameChange throws 6008 when the new
		// host cannot reach the stored workspace.
		if(isZROP) {
			checkHostNameChange(url,request);
		}
		// certificateCheck may import the server's certificate and probe again before any
		// credentials are sent.
		if(isZROP)
			certificateCheck(url, request);
		
		if(isZROP)
		{
			// With OAuth, authToken stays null; configSSO later treats a null token as OAuth mode
			// and storeTokensForQuickSetup only runs when it is null.
			if(zrConfigForm.isOauth())
			{
			}
			else if(zrConfigForm.isResetAtKey())
			{
				// Reset path: a key created earlier for this helpdesk by getAuthToken is used once
				// and removed from the cache; with none cached, getZropATKey requests a new key,
				// passing the form's AT key field as the password.
				String atKeyFromCache = atKeyCache.get(zrHandler.getCurrentHelpdeskID());
				atKeyCache.put(zrHandler.getCurrentHelpdeskID(),null);
				if(atKeyFromCache ==null)
				{
					rootUserATKey = getZropATKey(url,rootUserEmailID,rootUserATKey);
				}
				else
				{
					rootUserATKey= atKeyFromCache;
				}
				authToken = rootUserATKey;
			}
			else
			{
				// Neither OAuth nor reset in ZROP mode: the key already stored in the
				// configuration is kept and reused as authToken.
				rootUserATKey = getZReportsConfigDetails("ATKey");
				authToken = rootUserATKey;
			}
		}
		// Outside ZROP mode, a form with no key and no OAuth also falls back to the stored key.
		if(!isZROP && rootUserATKey == null && !zrConfigForm.isOauth())
		{
			rootUserATKey = getZReportsConfigDetails("ATKey");
			authToken= rootUserATKey;
		}
		Boolean isSSOEnabled = zrConfigForm.getIsSSOEnabled();
		if(isZROP){
			
			// A missing stored flag reads as false; the server is contacted only when the form
			// value differs from the stored one.
			Boolean isSSOEnabledFromDB = Boolean.valueOf(getZReportsConfigDetails("isSSOEnabled"));
			boolean hasConfigChanged = isSSOEnabled != isSSOEnabledFromDB;
			 
			if(hasConfigChanged){
				// isDisableSSO blocks the change when the stored flag is not already true and the
				// server version is below 5060, missing, or the SAML key files are absent; the
				// save then aborts with 6012 before any config row is rewritten.
				if(isDisableSSO()){
					IntegrationException integEx= new IntegrationException(6012);
					ZRLogger.log(Level.INFO,"Advanced Analytics Build less than {0} , Need to upgrade Analytics plus to enable SSO Authentication", 5060);
					ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
					throw integEx;
				}
				// configSSO returns true or throws, so the new flag is stored whenever the call
				// comes back.
				boolean status = configSSO(isSSOEnabled, url, authToken, zrConfigForm.getProtocol(), zrConfigForm.getHost(), zrConfigForm.getPort());
				//to store enable/disable performed once first time
				if(status)
					updateZReportsConfigurationDetails("SSOInfo", "isSSOEnabled", (isSSOEnabled ? "true" : "false"));
			}
		}else{
			// Outside ZROP mode the form's flag is stored directly, without any call to the
			// server.
			updateZReportsConfigurationDetails("SSOInfo", "isSSOEnabled", (isSSOEnabled ? "true" : "false"));
		}
		boolean validCredentials = Boolean.TRUE;
		// Throws IntegrationException 6001 on a server error and 6002 on an unknown host; it
		// returns false only when the server answers but rejects the credentials.
		validCredentials = isValidZohoReportsCredentials(isZROP,url,accountsURL, rootUserEmailID, rootUserATKey,zrConfigForm );
		
		// Whenever an AT key is in use, any stored OAuth credential is deleted and its
		// CredentialID row emptied, so the configuration keeps only the key-based login.
		if(rootUserATKey!=null) {
			zrHandler.deleteOauthCredentials(ConfigurationInterface.getInstance().getConfiguredValues().get("CredentialID"));
			updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", null);
		}
		
		if(validCredentials){
			// JVM default zone ID such as "Asia/Kolkata"; updateESMCommonParams_conf writes it
			// only when the stored mode is not ZROP.
			String timeZone = java.util.TimeZone.getDefault().getID();
			if(isZROP)
			{
			// Note that updateESMCommonParams_conf decides on the ZROP value already stored, not
			// the form's, because the ZROP row is only rewritten by the loop below.
			String supportEmailID = zrHandler.getResourceBuldleString("sdp.admin.zreports.supportemailid");
			updateESMCommonParams_conf(supportEmailID,timeZone);
			}
			else
			{
				timeZone = java.util.TimeZone.getDefault().getID();
				updateESMCommonParams_conf("support@vendor.example",timeZone);
			}
			// Takeover runs when the setup is already integrated and a different email is
			// submitted; the comparison is case-sensitive, so changing only letter case also
			// triggers it.
			if(isIntegrated && (getZReportsConfigDetails("EmailID") != null) && !zrConfigForm.getRootUserEmailID().equals(getZReportsConfigDetails("EmailID")))
			{
				adminTakeOver(zrConfigForm);
			}
			// Rows are read straight from the database, not the cache, so they can be changed in
			// place and committed together.
			SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
			sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));		
			DataObject daob = zrHandler.getDataObject(sq);
			Iterator zrconfig = daob.getRows("ZohoReportsConfiguration");
			getZRConfiguredValues();
			while (zrconfig.hasNext()) {
				Row row = (Row)zrconfig.next();
				String param_name = (String)row.get("PARAM_NAME");
				// Each row takes the first branch whose test matches; a row matching none is still
				// passed to updateRow with its value unchanged.
				if(rootUserEmailID != null && param_name.equalsIgnoreCase("EmailID"))
				{
					row.set("PARAM_VALUE", rootUserEmailID);
				}
				else if(isZROP && rootUserATKey != null && !rootUserATKey.equals("")     && param_name.equalsIgnoreCase("ATKey"))
				{
					// The client is re-initialised with the plain key before the value is replaced
					// by GiyME.giy's output; getZRConfiguredValues applies GiyME.revGiy to ATKey
					// when reading it back.
					reportClientWrapper.initializeReportClient(rootUserATKey, url,accountsURL);
					rootUserATKey = GiyME.giy(rootUserATKey);
					row.set("PARAM_VALUE", rootUserATKey);
				}
				else if(zrConfigForm.getRootUserATKey()!=null && !zrConfigForm.getRootUserATKey().equals("") || (rootUserATKey != null && !rootUserATKey.equals("")) || (!param_name.equalsIgnoreCase("ATKey")))
				{
					// This group is entered when the form carries a key, the resolved key is
					// non-empty, or the row is not ATKey, so only an ATKey row with no key at all
					// reaches the last else and is cleared; an ATKey row arriving here matches no
					// inner branch and stays unchanged.
					if(zrConfigForm.getFromDate()!=null &&   param_name.equalsIgnoreCase("FromDate"))
					{
						// The form's long is stored as the value; saveConfigDetailsCache later
						// reads it back as text with Long.parseLong.
						long fromDate = zrConfigForm.getFromDate();
						row.set("PARAM_VALUE", fromDate);
					}
					else if(url !=null && param_name.equalsIgnoreCase("URL"))
					{
						row.set("PARAM_VALUE", url);
					}
					else if(url ==null && param_name.equalsIgnoreCase("URL"))
					{
						// A null URL clears the stored one only outside ZROP mode; in ZROP mode
						// the previous URL is kept.
						if(!isZROP){
							row.set("PARAM_VALUE", url);
					}
					}
					else if(accountsURL!=null && param_name.equalsIgnoreCase("ACCOUNTSURL"))
					{
						row.set("PARAM_VALUE", accountsURL);
					}
					else if(orgID!=null &&  param_name.equalsIgnoreCase("orgId"))
					{
						row.set("PARAM_VALUE", orgID);
					}
					else if(accountsURL==null && param_name.equalsIgnoreCase("ACCOUNTSURL"))
					{
						// A null accounts URL clears the stored one in both modes.
						row.set("PARAM_VALUE", accountsURL);
					}
					else if(param_name.equalsIgnoreCase("ZROP"))
					{
						// The ZROP row mirrors the form's mode, and every other method reads the
						// mode from this stored value through isZROP.
						if(!isZROP)
							row.set("PARAM_VALUE", "false");
						else
							row.set("PARAM_VALUE", "true");
					}
					else if(param_name.equals("TPLT_EmailID")){
						String templateEmailId = zrConfigForm.getTemplateEmailId();
						row.set("PARAM_VALUE", templateEmailId);
					}
					else if(param_name.equals("ZRDatabaseName") && !getZRIntegrationStatus())	// No I18N
					{
						// The workspace name is written only before integration, while no DBID is
						// stored yet; later changes go through getZRDatabaseName or adminTakeOver.
						row.set("PARAM_VALUE", zrDBName);
					}
					else if(param_name.equals("DBID") && getZReportsConfigDetails("DBID") !=null && !getZRIntegrationStatus()){					// No I18N
						ReportClient reportClient = reportClientWrapper.getReportClient();
						String zrDBID = String.valueOf(reportClient.getDatabaseID(reportClient.getURI(rootUserEmailID), zrDBName));
						row.set("PARAM_VALUE", zrDBID);
					}
					else if(authToken!=null && param_name.equals("CredentialID"))
					{
						// With an AT key in use, the OAuth credential reference is emptied,
						// matching the credential deletion above.
						row.set("PARAM_VALUE", null);
					}
				}
				else{
					// Reached only by the ATKey row when neither the form nor the resolution step
					// produced a key.
					row.set("PARAM_VALUE", null);
				}
				daob.updateRow(row);
			}
			// All rows changed in the loop are written back in this one call.
			zrHandler.updateDataObject(daob);
			// Also resets the report client and rewrites the proxy lines in common_params.conf
			// from the helpdesk's proxy settings.
			updateProxyInUploadTool(zrHandler.getProxyDetails());
			if(isQuickSetup && authToken==null) {
				// Runs only for quick setup in OAuth mode, where authToken stayed null.
				storeTokensForQuickSetup(zrConfigForm);
			}
			ZRLogger.log(Level.INFO,"Zoho report configuration saved successfully. ");
		}
		else{	
			// Reached only when validation returned false; exceptions from validation propagate
			// with their own codes instead.
			IntegrationException integEx= new IntegrationException(6001);
			ZRLogger.log(Level.INFO,"Exception in connecting advanced analytics due to invalid credentials / Auth Token  or generated AT key with his personal account and trying to configure the AT with another (corporate) account at Servicedesk plus");
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
			throw integEx;	
		}
	}

	/**
	 * Probes the server through getAplusVersion, which rethrows only SSL-type failures and logs
	 * other errors. On a handshake failure, or an error PKIXPathUtil classifies as a PKIX path
	 * failure, the server certificate is imported with createSSLCertificate and the probe runs
	 * once more; a second failure becomes IntegrationException 6013, and any other error is
	 * rethrown unchanged.
	 */
	private void certificateCheck(String url, HttpServletRequest request) throws Exception {
		try {
			getAplusVersion(url);
		} catch (SSLHandshakeException e) {
			commonUtil.createSSLCertificate(request,url);
			try {
				getAplusVersion(url);
			} catch (SSLHandshakeException ex) {
				throw new IntegrationException(6013);
			}
		}catch(Exception e) {
			if (PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.PKIX_FAILED, true, e)) {
				commonUtil.createSSLCertificate(request,url);
				try {
					getAplusVersion(url);
				} catch (Exception ex) {
					throw new IntegrationException(6013);
				}
			}else {
				throw e;
			}			
		}
	}	
	
	/**
	 * A server on one of this machine's own interfaces never uses the proxy; otherwise USEPROXY
	 * from commonParams decides, and a missing entry reads as "" and parses to false.
	 */
	Boolean isProxyEnable(String serverURL) throws Exception {
	
		if(checkAplusInSameServer(serverURL)){
			return false;
		}
		 
		String useProxy =	getPropertyValue("USEPROXY");
				return Boolean.parseBoolean(useProxy);
	}
	/**
	 * Stores the OAuth credentials of the quick setup and saves the returned credential id
	 * @param zrConfigForm
	 * @throws Exception
	 */
	public void storeTokensForQuickSetup(ZRConfigurationDefForm zrConfigForm) throws Exception{
		// The current CredentialID is passed so the handler can update that credential; the
		// returned ID is stored back under UserAcInfo.
		Object credID = zrHandler.updateZROauthCredentials(zrConfigForm , null, getZReportsConfigDetails("CredentialID"), true);
		updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", String.valueOf(credID));
	}
	/**
	 * Clears the stored configuration values and resets the notification modules and shared users
	 * @param request
	 * @throws Exception
	 */
	public void removeConfigValues(HttpServletRequest request) throws Exception
	{
		SelectQuery sq=new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));		
				
		DataObject daob= zrHandler.getDataObject(sq);
		Iterator zrconfig = daob.getRows("ZohoReportsConfiguration");
		// Taken before the rows are cleared, so the ZROP check further down still sees the mode
		// that was configured.
		HashMap zrConfig = getZRConfiguredValues();
		
		while(zrconfig.hasNext()){
			Row row=(Row)zrconfig.next();
			String param_name = (String)row.get("PARAM_NAME");
			
			// Credentials, URLs, schedule values, IDs and the workspace name are set to null,
			// leaving the rows present for the next save to fill.
			if(param_name.equalsIgnoreCase("EmailID")  ||param_name.equalsIgnoreCase("ATKey") ||  param_name.equalsIgnoreCase("EveryDay") || param_name.equalsIgnoreCase("FromDate") ||param_name.equalsIgnoreCase("EveryMonth") || param_name.equalsIgnoreCase("URL") || param_name.equalsIgnoreCase("ACCOUNTSURL") ||  param_name.equalsIgnoreCase("DBID") ||  param_name.equalsIgnoreCase("APLUSVersion") || param_name.equalsIgnoreCase("ZRDatabaseName") || param_name.equalsIgnoreCase("CredentialID") || param_name.equalsIgnoreCase("orgId"))
			{
				row.set("PARAM_VALUE", null);
			}	
			else if(param_name.equalsIgnoreCase("isSSOEnabled")||param_name.equalsIgnoreCase("showRequestAABanner") )
			{
				// Flags are set to "false" rather than null; Boolean.valueOf readers get false
				// either way.
				row.set("PARAM_VALUE", "false");
			}
			else if(param_name.equalsIgnoreCase("ZROP"))
			{
					row.set("PARAM_VALUE", "false");
			}
			// Rows not named above, such as the sync status flags, are written back unchanged.
			daob.updateRow(row);
		}	
		zrHandler.updateDataObject(daob);
		// The custom trust store "aplusInteg" is removed only for a ZROP setup that has one; the
		// caller's address, user agent and user ID are passed along with the request.
		if((Boolean.valueOf(((String)zrConfig.get("ZROP"))) && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg"))) {
			JSONObject paramMap = new JSONObject();
			paramMap.put("ip_address", request.getRemoteAddr());
			paramMap.put("user_agent", request.getHeader("USER-AGENT"));
			paramMap.put("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
			PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", paramMap);
		}
		
		// Modules kept: Request always, Tasks and WorkLog unless the license is SCP, BillDetails
		// for MSP; for example an MSP, non-SCP license keeps four modules, deletes every other row
		// and re-enables the four.
		ArrayList<String> modulesToBeLeft = new ArrayList<String>();
		modulesToBeLeft.add("Request");
		if(!ServiceDeskUtil.isSCPLicense()){
			modulesToBeLeft.add("Tasks");
			modulesToBeLeft.add("WorkLog");
		}
		if(ServiceDeskUtil.isMSPLicense()){
			modulesToBeLeft.add("BillDetails");
		}
		zrHandler.deleteData(new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(), QueryConstants.NOT_IN));
		UpdateQuery updateQuery = new UpdateQueryImpl("DONotificationModule");
		updateQuery.setUpdateColumn("ISENABLED", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(), QueryConstants.IN));
		zrHandler.executeUpdateQuery(updateQuery);
		// A NOT_EQUAL null test matches every row, so all shared-user rows are deleted.
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "ID"), null, QueryConstants.NOT_EQUAL);			
		zrHandler.deleteData(c);		
	}

	/**
	 * invoked when new admin takeover the existing configuration
	 * @param zrConfigForm
	 * @throws Exception
	 */
	
	void adminTakeOver(ZRConfigurationDefForm zrConfigForm) throws Exception{
		
		// The workspace is copied into the new account, the new DBID stored, and only then is the
		// old workspace deleted, so a failed copy leaves the old one in place.
		String oldDatabaseName = getZReportsConfigDetails("ZRDatabaseName");
		String userAtKey = this.getZReportsConfigDetails("ATKey");
		String serverURL = getServerURL();
		String iamServerUrl = this.getAccountsURL();
		ReportClient oldReportClient = null;
		ReportClient newReportClient = null;
		// In ZROP mode the old client is built from the stored AT key, while the new one is the
		// wrapper's current client, which validation has just initialised with the submitted key.
		if(isZROP()) {
			oldReportClient = ReportClientWrapper.getInstance().getInstantReportClient(userAtKey, serverURL,iamServerUrl);
			newReportClient = ReportClientWrapper.getInstance().getReportClient();
		}else {			
			// Otherwise the old client uses the stored OAuth credential and the new one is built
			// from the form's client ID, secret and refresh token.
			JSONObject oauthMap = zrHandler.getZROauthCredentials(this.getZReportsConfigDetails("CredentialID"), true);
			oldReportClient  =ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.getString("refreshtoken"), serverURL,iamServerUrl);
			newReportClient  = ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(), zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(),serverURL,iamServerUrl);
		}
		
		HashMap config = new HashMap();
		// The copy key comes from the old account for the stored workspace name; EmailID still
		// holds the old address, because saveConfigDetails rewrites that row only after this
		// method returns.
		config.put("ZOHO_COPY_DB_KEY",oldReportClient.getCopyDBKey(oldReportClient.getURI(this.getZReportsConfigDetails("EmailID"),this.getZReportsConfigDetails("ZRDatabaseName")),null));
		config.put("ZOHO_DATABASE_NAME",zrConfigForm.getZrDatabaseName() );// No I18N
		config.put("ZOHO_DATABASE_DESC", zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
		config.put("ZOHO_COPY_WITHDATA", true);
		// The stored value is passed through GiyME.revGiy; asset builds read AECreatedByService
		// and other builds CreatedByService.
		config.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy(this.getZReportsConfigDetails(ServiceDeskUtil.getInstance().isAssetBuild() ? "AECreatedByService" : "CreatedByService")));
		config.put("DBNAME", oldDatabaseName);
		// The copy takes the form's new workspace name, and its returned ID is stored as the new
		// DBID before the old workspace is removed.
		String dbID = newReportClient.copyDatabase(newReportClient.getURI(this.getZReportsConfigDetails("EmailID").toString(),oldDatabaseName).toString(), config).toString();
		this.updateZReportsConfigurationDetails("UserDBInfo", "DBID", dbID);
		config = new HashMap();
		config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");// No I18N
		// Skipping the system-table check lets the old workspace be deleted even though it holds
		// system tables.
		oldReportClient.deleteDatabase(oldReportClient.getURI(this.getZReportsConfigDetails("EmailID")), oldDatabaseName,config );
		// The audit text still names the old email as the source, since that row is not yet
		// rewritten.
		zrHandler.populateUserAuditLog("ZAnalytics","Advanced Analytics Admin Take Over","Workspace has been transferred from "+this.getZReportsConfigDetails("EmailID")+" to "+zrConfigForm.getRootUserEmailID()+".", ErrorLogUtil.INFO, ErrorLogUtil.UNKNOWNACTION); //No I18N
		
	}
	/**
	 * Saves the cached configuration form with the new OAuth tokens
	 * @param mode
	 * @param tokens
	 * @throws Exception
	 */
	public void saveConfigDetailsCache(String mode , OauthTokens tokens) throws Exception {
		// Requires setZrConfigFormCache to have stored a form for the current helpdesk earlier;
		// with none, the next line fails on a null form.
		ZRConfigurationDefForm zrConfigForm = zrConfigFormCache.get(zrHandler.getCurrentHelpdeskID());
		zrConfigForm.setRefreshToken(tokens.getRefreshToken().getValue());
		// The full save runs with the new refresh token in the form, before the client is rebuilt
		// from the URLs it has just stored.
		saveConfigDetails(zrConfigForm);
		HashMap zrConfig = this.getZRConfiguredValues();
		ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(), zrConfigForm.getClientSecret(), zrConfigForm.getRefreshToken(),(String) zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"));
		// The existing CredentialID is passed so the stored credential is updated, and the ID
		// returned is written back.
		Object credID = zrHandler.updateZROauthCredentials(zrConfigForm, tokens, getZReportsConfigDetails("CredentialID"),false);
		updateZReportsConfigurationDetails("UserAcInfo", "CredentialID", String.valueOf(credID));
		String message= "";
		// Either mode, matched without regard to case, starts the initial sync from the stored
		// FromDate, which Long.parseLong needs as numeric text.
		if("saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)) {
			SyncOperations.getInstance().doInitialSync(Long.parseLong(getZReportsConfigDetails("FromDate")));
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved.andinitiated.upload"); //No I18N
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", message);
		}else {
			message = zrHandler.getResourceBuldleString("sdp.admin.zreports.configuration.saved"); //No I18N
			DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", message);
		}
		
		
	}
	/**
	 * Making a cache of the configuration form
	 * @param zrConfigForm
	 */
	public void setZrConfigFormCache(ZRConfigurationDefForm  zrConfigForm) {
		// Replaces any form already parked for this helpdesk.
		zrConfigFormCache.put(zrHandler.getCurrentHelpdeskID(), zrConfigForm);
	}
	
	
	
	
	/**
	 * Getting AT key Database ID Details and invoke the getCopyDBKey to get copy DB key
	 * @param url
	 * @param accountName
	 * @param password
	 * @param zrDBName
	 * @return
	 * @throws Exception
	 */
	String getDBKey(String url, String accountName,String password,String zrDBName) throws Exception{
		// Returns null when no token is issued; getAuthToken also leaves the new key in
		// atKeyCache, which the reset path of saveConfigDetails can pick up later.
		String copyDBkey = null;
		String authToken = getAuthToken(url,accountName,password);
		
		if(authToken!=null){
			copyDBkey =getCopyDBKey(url,accountName,authToken,zrDBName);
		}
		return copyDBkey;	
	}
	
	/**
	 * Getting the AT key
	 * @param baseURL Advanced Analytics URL
	 * @param emailOrUser Account Name
	 * @param password Account Password
	 * @return AT Key String
	 * @throws Exception
	 */
	String getAuthToken(String baseURL,String emailOrUser,String password) throws Exception{
		String atKey = null;
		String url = null;
		try{
			// The path comes from a resource bundle pattern filled with the encoded email and
			// password; if reading it fails the built-in path below is used.
			url = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[]{URLEncoder.encode(emailOrUser),URLEncoder.encode(password,"UTF-8")}); //No I18N				
		}
		catch(Exception e){}
		if(url==null){
			url = "/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+URLEncoder.encode(emailOrUser)+"&PASSWORD="+URLEncoder.encode(password, "UTF-8");//No I18N
		}
		// The response is read as properties; only RESULT equal to "true" (ignoring case) yields
		// the AUTHTOKEN value.
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(baseURL),commonUtil.getPortFromURL(baseURL), url);
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT"));
		if(isATKeyReceived){
			atKey = atkProps.getProperty("AUTHTOKEN");
		}
		// The cache entry is written even when no key came back, which drops any key cached
		// earlier for this helpdesk.
		atKeyCache.put(zrHandler.getCurrentHelpdeskID(),atKey);
		return atKey;		
	}
	
	/**
	 * Enabling SSO Authentication with Analytics plus Server
	 * @param enableSSO
	 * @param zropUrl
	 * @param authToken
	 * @param protocol
	 * @param host
	 * @param port
	 * @return Enable SSO status
	 */
	boolean configSSO(boolean enableSSO,String zropUrl, String authToken,String protocol,String host,String port) throws Exception
	{
		// With a stored org ID the action gains it as a parameter, for example
		// "ADDSAMLCONFIG&ORGID=42"; otherwise the server creates a new org configuration.
		String OrgId = getZReportsConfigDetails("orgId");
		String zoho_action = "ADDSAMLCONFIG"; // no i18N
		boolean isOAuth = true;
		
		// A null token marks OAuth mode; the cross-domain embed calls further down are made only
		// in AT-key mode.
		if(authToken != null)
		{
			isOAuth=false;
		}
		if(OrgId != null)
		{
			zoho_action = "ADDSAMLCONFIG&ORGID="+OrgId; // no i18N
		}
			if(enableSSO)
			{
				String hostname = null;
				if(port != null)
				{
					hostname = protocol+"://"+zrHandler.removeURLCharacters(host)+":"+port;
				}	
				else
				{
					hostname = protocol+"://"+zrHandler.removeURLCharacters(host);
				}	
				String proName = "SDP_"+zrHandler.removeURLCharacters(host);
			// Built on the stored URL, not the zropUrl argument; the login and logout URLs point
			// back at AuthHandler and Logout.jsp on this helpdesk.
			String productConfigUrl =  getZReportsConfigDetails("URL")+"/api/admin?ZOHO_ACTION="+zoho_action+"&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&CONFIG_NAME="+proName+"&LOGIN_URL="+hostname+"/AuthHandler&LOGOUT_URL="+hostname+"/jsp/Logout.jsp";
			
			String accessToken = null;
			
			HashMap config = new HashMap();
			// With a stored CredentialID an access token is fetched and sent as a Bearer header;
			// otherwise the AT key travels as an authtoken query parameter.
			if(getZReportsConfigDetails("CredentialID") != null)
			{
				JSONObject oauthMap = null;
					try {
						// The credential is read with the flag true first, and again with false if
						// that attempt throws a NullPointerException.
						oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"), true);
					} catch(NullPointerException ne){
						oauthMap = zrHandler.getZROauthCredentials(getZReportsConfigDetails("CredentialID"), false);
					}
					accessToken = AplusQSUtil.getInstance().getZohoAccessToken(getZReportsConfigDetails("ACCOUNTSURL"), oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.has("refreshtoken")?oauthMap.getString("refreshtoken"):null, "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
					
				JSONObject headers = new JSONObject();
				headers.put("Authorization", "Bearer "+accessToken);
				config.put("requestType", "GET");
				config.put("url", productConfigUrl);
				config.put("ishttps", true);
				config.put("headers", headers);
				config.put("isZROP", isZROP());		
			}
			else
			{
			productConfigUrl = productConfigUrl+"&authtoken="+authToken;
			config.put("requestType", "GET");
			config.put("url", productConfigUrl);
			config.put("ishttps", true);
			config.put("isZROP", isZROP());
			}
			try
			{
			String result = (String) commonUtil.getResponseObject( config);
			// The org ID is read from response.result.orgId and stored; any failure in the call or
			// the parsing becomes IntegrationException 6012, so the audit entry and the
			// shared-user refresh are skipped.
			OrgId = ((JSONObject)((JSONObject)new JSONObject(result).get("response")).get("result")).get("orgId").toString();
			updateZReportsConfigurationDetails("SSOInfo", "orgId", OrgId);
			}
			catch(Exception e)
			{
				IntegrationException integEx= new IntegrationException(6012);
				ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
				throw integEx;
			}
			String enableCrossDomainURL;												
			if(!isOAuth)
			{
				
				enableCrossDomainURL = "/api/admin?ZOHO_ACTION=ENABLEEMBEDFORCROSSDOMAIN&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ENABLEORDISABLE=true&authtoken="+authToken;//no i18N
				
				commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl), enableCrossDomainURL);
			}

			zrHandler.populateUserAuditLog("ZAnalytics","Advanced Analytics Enable SSO","Enabled SSO for Advanced Analytics to access Analytics under Reports Tab", ErrorLogUtil.INFO, ErrorLogUtil.UNKNOWNACTION);
			// Shared users are refreshed after SSO is on, so the org users now known to the server
			// are recorded.
			fetchAndUpdateZRSharedUsers();
			}
			else
			{
				// Disabling runs in a fixed order: embed off, shared users refreshed while orgId
				// is still stored (getUsers is passed it), org users logged out, then orgId
				// cleared.
				String enableCrossDomainURL;

				if(!isOAuth)
				{
				enableCrossDomainURL = "/api/admin?ZOHO_ACTION=ENABLEEMBEDFORCROSSDOMAIN&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ENABLEORDISABLE=false&authtoken="+authToken;//no i18N
				
				commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl), enableCrossDomainURL);
				}
				fetchAndUpdateZRSharedUsers();
				// logoutOrgUsers reads the SD_OrgUsers entries just refreshed and starts one
				// asynchronous logout per user.
				logoutOrgUsers();
				updateZReportsConfigurationDetails("SSOInfo", "orgId", null);
				
				zrHandler.populateUserAuditLog("ZAnalytics","Advanced Analytics Disable SSO","Disabled SSO for Advanced Analytics to access Analytics under Reports Tab", ErrorLogUtil.INFO, ErrorLogUtil.UNKNOWNACTION);
			}
		// Every path that does not throw ends here, so callers can treat a return as success.
		return true;
	}
	
	/**
	 * Remove SSO configuration from Analytics plus server
	 * @return true when the process is successful or false
	 */
	
	boolean removeSSOConfig() throws Exception
	{
		// Returns true or throws 6008 when no document comes back; false is never returned.
		boolean removeConfigStatus = true;
		String zropUrl = getZReportsConfigDetails("URL");
		String authToken = getZReportsConfigDetails("ATKey");
		String org_Id = getZReportsConfigDetails("orgId");
		// The stored URL, AT key and org ID are used; DELETEUSERS=true asks the server to remove
		// the org's users along with the SAML configuration.
		String configUrl = "/api/admin?ZOHO_ACTION=REMOVESAMLCONFIG&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&ORGID="+org_Id+"&DELETEUSERS=true&authtoken="+authToken;//no i18N
		
		Document doc = commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl), commonUtil.getPortFromURL(zropUrl), configUrl);
		
		if(doc == null)
		{
			removeConfigStatus = false;
			IntegrationException integEx= new IntegrationException(6008);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
			throw integEx;
		}
		return removeConfigStatus;
	}
	
	/**
	 * Logging out the user in Analytics plus Server asynchronously
	 * @param userID
	 * @throws Exception
	 */
	void logOutZROPUser(long userID) throws Exception
	{
		// Stored values are read on the caller's thread; the network call runs on a single-thread
		// executor that is shut down right after the task is submitted, which still lets that task
		// finish.
		String zropUrl = getZReportsConfigDetails("URL");
		String zropUserName = zrHandler.getEmailIDforUserID(String.valueOf(userID));
		String authToken = getZReportsConfigDetails("ATKey");
		String logoutURL = "/api/admin?ZOHO_ACTION=LOGOUTUSER&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&USER_EMAIL="+URLEncoder.encode(zropUserName,"UTF-8");
		
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Runnable worker = () -> 
		{
				try {
			boolean apiSuccess = false;
			// With an AT key the logout goes through the XML admin API; otherwise an OAuth access
			// token is fetched, with the account URL taken as the server URL plus "/iam".
			if (authToken != null) {
				Document doc = commonUtil.requestFromServerAsDocument(commonUtil.getHostNameFromURL(zropUrl),
						commonUtil.getPortFromURL(zropUrl), logoutURL + "&authtoken="
								+ URLEncoder.encode(authToken, "UTF-8"));

				apiSuccess = doc != null;
			} else {
				JSONObject oauthMap =null;
				try {
				oauthMap = zrHandler
						.getZROauthCredentials(this.getZReportsConfigDetails("CredentialID"), true);
				}catch(NullPointerException ne){
					oauthMap = zrHandler
							.getZROauthCredentials(this.getZReportsConfigDetails("CredentialID"), false);
				}
				JSONObject headers = new JSONObject();
				String accessToken = AplusQSUtil.getInstance().getZohoAccessToken(zropUrl + "/iam",
						oauthMap.getString("clientid"), oauthMap.getString("clientsecret"),
						oauthMap.has("refreshtoken") ? oauthMap.getString("refreshtoken") : null,
						"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
				headers.put("Authorization", "Bearer " + accessToken);
				String dbURI = zropUrl + "/" + logoutURL;
				String response = (String) zrHandler.getResponseObject(getUrlConfig(dbURI, "POST", headers));
				// Success means the JSON result message contains "success".
				apiSuccess = ((String) ((JSONObject) ((JSONObject) new JSONObject(response).get("response")).get("result")).get("message"))
						.contains("success");
			}

			// The 6008 thrown here cannot reach the caller; the surrounding catch only logs it.
			if (!apiSuccess) {
				IntegrationException integEx = new IntegrationException(6008);
				ZRLogger.log(Level.INFO, zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()));
				throw integEx;
			}
				}catch (Exception e) {
					ZRLogger.log(Level.INFO, "[ZRConfigurator-logOutZROPUser - Async] Failed with Error Message :", e);
				}
		};
		executor.execute(worker);
		executor.shutdown();
	}
	
	/**
	 * Builds the request map that getResponseObject reads; headers must be non-null, and an empty
	 * header object is left out of the map.
	 */
	public  HashMap getUrlConfig(String url,String method,JSONObject headers) throws Exception {
		HashMap config = new HashMap();
		config.put("requestType",method);
		config.put("url",url);
		config.put("ishttps",true);
		if(!headers.isEmpty())
		{
			config.put("headers", headers);
		}
		return config;
	}
	
	/**
	 * Logging out all org users in ZR Server
	 */
	
	void logoutOrgUsers() throws Exception
	{
		// Keys of the SD_OrgUsers map are helpdesk user IDs; a missing or empty map means no
		// logout calls are made.
		Map zrOrgUsers = (HashMap)getZRSharedUsers().get("SD_OrgUsers");
		
		if(zrOrgUsers!=null && !zrOrgUsers.isEmpty())
		{
			Iterator zrOrgUsersIterator = zrOrgUsers.keySet().iterator();
			while(zrOrgUsersIterator.hasNext())
			{
				long userID = (Long)zrOrgUsersIterator.next();
				logOutZROPUser(userID);
			}
		}
	}
	/**
	 * Delete the generated AT Key against the configured login user in ZR Server
	 */
	
	public void deleteAuthToken(String serverURL){
		// Only a key created by getAuthToken for the current helpdesk is revoked; the cache entry
		// is cleared after the request, and every error is logged, not thrown.
		try{
			String atKey = atKeyCache.get(zrHandler.getCurrentHelpdeskID());
			if(atKey!=null){
				String url = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.deleteAtKeyurl",new Object[]{URLEncoder.encode(atKey)});				
				// If reading the bundle pattern throws, the outer catch logs it and no revoke
				// request is sent.
				if(url==null){
					url = "/iam/apiauthtoken/delete?AUTHTOKEN="+URLEncoder.encode(atKey);  //No I18N
				}
				commonUtil.requestFromServer(commonUtil.getHostNameFromURL(serverURL), commonUtil.getPortFromURL(serverURL), url);
				atKeyCache.put(zrHandler.getCurrentHelpdeskID(), null);
			}
		}
		catch(ServerException se){
			ZRLogger.log(Level.INFO,"Server Exception in Deleting Generated ATKey ",se);//No I18N
		}
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in Deleting Generated ATKey ",e);//No I18N
		}
	}	
	/**
	 * Generating the copy DB Key against the particular Database for Advanced Analytics 
	 * @param url Advanced Analytics URL
	 * @param emailOrUser login Account Name
	 * @param authKey AT key
	 * @param zrDBName Database Name
	 * @return Copy DBKey generated or NULL
	 * @throws Exception
	 */
	String getCopyDBKey(String url, String emailOrUser,String authKey,String zrDBName) throws Exception{
		// Any failure, including a response without a copydbkey element, is logged and gives null.
		String dbKey  = null;
		HashMap<String, String> zrConfigMap = getZRConfiguredValues();
		try{
			String dbURL = null;
			try{
				dbURL = zrHandler.getResourceBuldleString("sdp.admin.analytics.getdbkeyurl",new Object[]{URLEncoder.encode(emailOrUser),URLEncoder.encode(zrDBName,"UTF-8"),URLEncoder.encode(authKey)}); //No I18N				
			}
			catch(Exception e){}
			
			if(dbURL==null){
				// The built-in path uses the stored ZRDatabaseName instead of the zrDBName
				// argument.
				dbURL = "/api/"+URLEncoder.encode(emailOrUser)+"/"+URLEncoder.encode(zrConfigMap.get("ZRDatabaseName"),"UTF-8")+"?ZOHO_ACTION=GETCOPYDBKEY&ZOHO_OUTPUT_FORMAT=XML&ZOHO_ERROR_FORMAT=XML&authtoken="+URLEncoder.encode(authKey)+"&ZOHO_API_VERSION=1.0";//No I18N
			}
			
			Document  doc = commonUtil.getXMLResponseForURL(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), dbURL);
			if(doc!=null){
				NodeList dbIdNodes	= doc.getElementsByTagName("copydbkey");
				// Only the first copydbkey element is read.
				dbKey = dbIdNodes.item(0).getTextContent();				
			}
		}
		catch(Exception ex){
			ZRLogger.log(Level.INFO,"Exception in getting copy db key  ",ex);//No I18N
		}
		return dbKey;
	}
	/**
	 * Collecting the advanced analytics configuration values from cache map
	 * @return HashMap
	 * @throws Exception
	 */
	static HashMap getZRConfiguredValues() throws Exception
	{
		
		List tableNames = new ArrayList();
		tableNames.add("ZohoReportsConfiguration");
		// Cache entry ZRCONFIGURATION is tied to the ZohoReportsConfiguration table; a missing or
		// empty map is treated as a miss and rebuilt from the database.
		HashMap readMap = (HashMap)CacheManager.getCacheRepository().getFromCache(ZRCONFIGURATION, tableNames, true);
		if( readMap == null  || readMap.isEmpty())
		{	
			SelectQuery sq = new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
			sq.addSelectColumn(new Column("ZohoReportsConfiguration","*"));		
			DataObject newDaob =ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getDataObject(sq);
			HashMap zrConfigData = new HashMap();
			Iterator zr = newDaob.getRows("ZohoReportsConfiguration");
			while(zr.hasNext()){
				Row row = (Row)zr.next();
				// secret values are stored encoded and decoded here
				if(((String)row.get("PARAM_NAME")).equalsIgnoreCase("ATKey") || ((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZRLog_ATKey") || ((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_ClientId") || ((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_CS") || (((String)row.get("PARAM_NAME")).equalsIgnoreCase("ZCreatorQS_RT") && row.get("PARAM_VALUE")!=null)){
					try{
						// A ZCreatorQS_RT row with a null value skips this branch and is stored as
						// null by the last branch; a value revGiy cannot handle is logged and
						// stored as null.
						String value = (String)row.get("PARAM_VALUE");
						if(value!=null){
							value = GiyME.revGiy(value);
						}
						zrConfigData.put(row.get("PARAM_NAME"), value);	// No I18N
					}
					catch(Exception e){
						ZRLogger.log(Level.INFO,"Exception in gettig zr config values ",e);// No I18N
						zrConfigData.put(row.get("PARAM_NAME"), null);// No I18N
					}
				}else if(((String)row.get("PARAM_NAME")).equalsIgnoreCase("isSSOEnabled")){
					String value = (String)row.get("PARAM_VALUE");
					// Stored under the fixed key "isSSOEnabled" whatever letter case the row name
					// uses, so readers can rely on this key.
					zrConfigData.put("isSSOEnabled", value);	// No I18N
				}
				else
				{
					zrConfigData.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));	// No I18N
				}
			}
			// On a miss, the map returned is the same object placed in the cache, so callers here
			// only read from it.
			readMap = new HashMap(zrConfigData);
			CacheManager.getCacheRepository().addToCache(ZRCONFIGURATION, readMap, tableNames);
		}
		return readMap;
	}
	
	/**
	 * Reading the Database name with the configured report client
	 * @return
	 * @throws Exception
	 */
	String getZRDatabaseName()throws Exception{
		return getZRDatabaseName(null);
	}
	
	/**
	 * Reading the configured Database Name from the report server, cached per helpdesk
	 * @param reportClient report client object
	 * @return Database Name
	 * @throws Exception
	 */
	String getZRDatabaseName(ReportClient reportClient) throws Exception{
		// Cached per helpdesk; on a miss with a stored DBID the API call budget is checked, the
		// name is fetched by ID from the server, and the stored name is updated when it is null or
		// differs.
		String dbName = zrDatabaseName.get(zrHandler.getCurrentHelpdeskID());
		if(dbName ==null){
			HashMap zrconfig = getZRConfiguredValues();
			String dbID = (String)zrconfig.get("DBID");	
			String userURI = (String)zrconfig.get("EmailID");	
			// Without a DBID nothing is fetched or cached and null is returned.
			if(dbID!=null){
				TableModeler.getInstance().checkApiCallsCount(); 
				if(reportClient ==null){
					reportClient = reportClientWrapper.getReportClient();
				}
				dbName = reportClient.getDatabaseName(reportClient.getURI(userURI), Long.parseLong(dbID));
				if(dbName == null || (dbName !=null && !dbName.equals(getZReportsConfigDetails("ZRDatabaseName")))){
					updateZReportsConfigurationDetails("UserDBInfo", "ZRDatabaseName", dbName);
				}
				// A null name is put as well, which leaves no usable entry, so the next call asks
				// the server again.
				zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(), dbName);
			}
		}
		return dbName;
	}
	
	/**
	 * return the advanced analytics database name
	 * @return string
	 */
	String getAADBName(){
		// Falls back to the stored ZRDatabaseName when the server lookup gives null or fails; if
		// both fail the result is null.
		String zrDBName = null;
		try{
			zrDBName = getZRDatabaseName(null);
			if(zrDBName==null)
				zrDBName =getZReportsConfigDetails("ZRDatabaseName");
		}
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception while fetching ZR Database Name from AA to Show at Integration page");//No I18N
			try{
				zrDBName = getZReportsConfigDetails("ZRDatabaseName");
			}
			catch(Exception exp){
				ZRLogger.log(Level.INFO,"Exception while fetching ZR Database Name to Show at Integration page");//No I18N
			}
		}
		return zrDBName;
	}
	/**
	 * Resetting the database name
	 */
	void resetZRDatabaseName() {
		// Storing null makes the next getZRDatabaseName call fetch from the server.
		zrDatabaseName.put(zrHandler.getCurrentHelpdeskID(), null);
	}
	/**
	 * fetching the table view nodes of the configured workspace from its catalog metadata
	 * @param reportClient
	 * @return table view nodes
	 * @throws Exception
	 */
	NodeList getWorkspaceMetadata(ReportClient reportClient) throws Exception{
		Document databaseMetadata = null;
		HashMap zrconfig = getZRConfiguredValues();
		String userEmailId =(String) zrconfig.get("EmailID");
		// The workspace name is resolved with the same client, so a client built against a new
		// host reads that host's workspace.
		String userURI = reportClient.getURI(userEmailId,getZRDatabaseName(reportClient));
		TableModeler.getInstance().checkApiCallsCount();
		databaseMetadata = reportClient.getDatabaseMetaData(userURI,"ZOHO_CATALOG_INFO",null);
		//extracting the table views from database metadata
		return evaluateXPath(databaseMetadata,"/RESPONSE/ZCATALOG/ZVIEW[@TABLE_TYPE = 'TABLE']");
	}
	/**
	 * Compiles the expression on each call and returns the matching nodes as a NodeList.
	 */
	private NodeList evaluateXPath(Document document, String xpathExpression) throws Exception{
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr = null;
		NodeList nodes = null;
			expr = xpath.compile(xpathExpression);
			nodes= (NodeList) expr.evaluate(document, XPathConstants.NODESET);
		return nodes;
	}
	
	/**
	 * update proxy configurations into ZRUploadTool Props file
	 * @param zrProxyConfig 
	 * @throws Exception
	 */
	void updateProxyInUploadTool(HashMap zrProxyConfig) throws Exception{
		
		// The wrapper's report client is reset before the file is read, even when the file turns
		// out to be absent.
		ReportClientWrapper.getInstance().resetReportClient();
		BufferedReader bfr = null;
		String content = null;
		String host = "";// No I18N
		String port = "";// No I18N
		String userName= ""; // No I18N
		String pwd = "";// No I18N
		try{
			// With no conf file, content stays null and the write step below is skipped by the
			// same existence check.
			if(new File(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()){
				
			
				bfr = new BufferedReader(new FileReader(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
				String line = null;
				HashMap configuredValues = getZRConfiguredValues();
				String dbId = (String)configuredValues.get("DBID");
				String url = (String)configuredValues.get("URL");
				boolean  isZROP = Boolean.valueOf((String)configuredValues.get("ZROP")).booleanValue();
				
				// A null or empty proxy map leaves all four values empty, so the proxy lines are
				// written with nothing after the equals sign.
				if(zrProxyConfig != null && zrProxyConfig.size() != 0){				
					if((zrProxyConfig.get("HOST")) != null){			 // No I18N
						host = ((String)zrProxyConfig.get("HOST"));		 // No I18N
					}
					if((zrProxyConfig.get("PORT")) != null){		  // No I18N
						port = (String)zrProxyConfig.get("PORT");		  // No I18N
					}
					if((zrProxyConfig.get("USERNAME")) != null){	 
						userName = (String)zrProxyConfig.get("USERNAME");  // No I18N
					}
					if((zrProxyConfig.get("PASSWORD")) != null){
						// The password is passed through Encoder.convertToNewBase before being
						// written.
						pwd = Encoder.convertToNewBase((String) zrProxyConfig.get("PASSWORD"));  // No I18N
					}
				}			
				while((line = bfr.readLine())!=null){							
					// Matching is by substring, so a line such as "#PROXYHOST=x" is rewritten too;
					// the four names do not contain one another, so test order does not change
					// which line is replaced.
					if(line.contains("PROXYHOST")){ // No I18N
						line = "PROXYHOST="+host;  // No I18N
					}
					else if(line.contains("PROXYPORT")){ // No I18N
						line = "PROXYPORT="+port;  // No I18N
					}
					else if(line.contains("PROXYUSERNAME")){ // No I18N
						line = "PROXYUSERNAME="+userName;  // No I18N
					}
					else if(line.contains("PROXYPASSWORD")){ // No I18N
						line = "PROXYPASSWORD="+pwd;  // No I18N
					}
					// The whole file is rebuilt in memory with "\n" line endings and written back
					// in one piece.
					if(content ==null){
						content = line+"\n";
					}
					else{
						content += line+"\n";
					}
				}						
			}
		}
		catch(Exception e){
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());//No I18N
			
		}
		finally{
			if(bfr!=null){
				bfr.close();
			}
		}
		FileWriter fw = null;
		try{
			if(new File(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()){
				// FileWriter truncates the file before writing the rebuilt content.
				fw = new FileWriter(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
				fw.write(content);
			}
		}
		catch(Exception e){
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());//No I18N
		}
		finally{
			if(fw!=null){
				fw.close();
			}
		}
	}
	
	
	/**
	 * Checking the authentication credentials through multiple levels getting into ZR server and checking for the multiple credentials 
	 * @param isZrop ZROP boolean value
	 * @param serverUrl ZR Server URL
	 * @param accountsURL IAM URL
	 * @param emailID login Account Name
	 * @param atKey AT KEY
	 * @param zrConfigForm configuration form
	 * @return  Boolean value
 	 * @throws Exception
	 */
	
	boolean isValidZohoReportsCredentials(boolean isZrop, String serverUrl,String accountsURL,String emailID,String atKey,ZRConfigurationDefForm zrConfigForm)throws Exception{
		// Two paths: new credentials (email plus non-empty key) or the reset flag build a client
		// from the form, by AT key or OAuth; otherwise the stored client is checked against the
		// stored email.
		ReportClient valReportClient = null;
		try{
			boolean isvalidStatus = Boolean.FALSE;
			if((emailID!=null && atKey!=null && !atKey.equals("")) || zrConfigForm.isResetAtKey()){
				if(!zrConfigForm.isOauth()){
				valReportClient =  reportClientWrapper.initializeReportClient(atKey, serverUrl,accountsURL);
				}
				else{
					valReportClient =  ReportClientWrapper.getInstance().initializeReportClient(zrConfigForm.getClientID(),zrConfigForm.getClientSecret(),zrConfigForm.getRefreshToken(), zrConfigForm.getURL(),zrConfigForm.getAccountsURL());
				}
					isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
					// A rejected check resets the wrapper's client so the failed credentials are
					// not reused.
					if(!isvalidStatus){
						valReportClient = null;
						reportClientWrapper.resetReportClient();
					}
			}
			else{
				
				HashMap zrconfig = getZRConfiguredValues();
				valReportClient = reportClientWrapper.getReportClient();
					isvalidStatus = valReportClient.isValidate(valReportClient.getURI((String)zrconfig.get("EmailID")));
			}
			ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> isvalidStatus: {0}", isvalidStatus);// No I18N
			return isvalidStatus;
		}
		catch(ServerException se){
			// Server errors become IntegrationException 6001, unknown hosts 6002, and anything
			// else a plain Exception with a fixed message.
			ZRLogger.log(Level.INFO,"Advanced Analytics Integ :::: validating credentials===========>>>> ServerException , error code :::: {0} error message :::: {1}", new Object[]{Integer.valueOf(se.getErrorCode()),se.getMessage()});// No I18N
			IntegrationException integEx= new IntegrationException(6001);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),se);
			valReportClient = null;
			throw integEx;	
		}
		catch(UnknownHostException uhe){
			
			IntegrationException integEx= new IntegrationException(6002);
			ZRLogger.log(Level.INFO,zrHandler.getUSResourceBuldleString(integEx.getErrorMessage()),uhe);
			valReportClient = null;
			throw integEx;	
		}
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in validating the reports credentials Zoho User email , Auth Token key and proxy details",e);//No I18N
			valReportClient = null;
			throw new Exception("Exception in validating the reports credentials Zoho User email");//No I18N
		}		
	}
		
	/**
	 * Fetching and updating shared users in advanced analytics table
	 * @throws Exception
	 */
	public void fetchAndUpdateZRSharedUsers()throws Exception{
		// The share info and the org user list are fetched before the try, so server failures
		// reach the caller; failures in the database part below are only logged.
		HashMap zrConfigMap = getZRConfiguredValues();
		ReportClient reportClient	= reportClientWrapper.getReportClient();
		HashMap userTypes = getUserTypes();
		ShareInfo sinfo = reportClient.getShareInfo(reportClient.getURI((String)zrConfigMap.get("EmailID"),zrConfigurator.getZRDatabaseName()),null);
		Map config = new HashMap();
		config.put("ORGID", getZReportsConfigDetails("orgId"));
		ArrayList orgUsersList = reportClient.getUsers(reportClient.getURI((String)zrConfigMap.get("EmailID"),zrConfigurator.getZRDatabaseName()),config);
		try{
			// Every row except the OrgUsers type is deleted and rebuilt; org user rows are kept so
			// updateZRSharedUsers can compare them with the server list.
			Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "ID"), null, QueryConstants.NOT_EQUAL);		
			c = c.and(new Criteria(Column.getColumn("ZRSharedUsers", "USERTYPEID"), (Long)userTypes.get("OrgUsers"), QueryConstants.NOT_EQUAL));			
			zrHandler.deleteData(c);
			
			if(!sinfo.getDatabaseOwners().isEmpty()){
				Set dbOwners = sinfo.getDatabaseOwners();
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(dbOwners, false);
				Long type = (Long)userTypes.get("DBOwners");
				updateZRSharedUsers(userIDEmailMap, dbOwners, type);
			}
			if(!sinfo.getSharedUsers().isEmpty()){
				Set sharedUsers = sinfo.getSharedUsers();					
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(sharedUsers, false);
				Long type = (Long)userTypes.get("Users");
				updateZRSharedUsers(userIDEmailMap, sharedUsers, type);
			}
			if(!sinfo.getGroupPermissions().isEmpty() && !sinfo.getGroupMembers().isEmpty()){					
				Iterator<HashMap> groupMembersIterator=sinfo.getGroupMembers().iterator();
				//sets all the group members in a Set data structure
				Set<String> groupMembers=new HashSet<String>();
				while(groupMembersIterator.hasNext()){
					groupMembers.addAll(Arrays.asList((String[])groupMembersIterator.next().get("members")));
				}
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(groupMembers, false);
				Long type = (Long)userTypes.get("DBGroupMembers");
				updateZRSharedUsers(userIDEmailMap, groupMembers, type);				
			}	
			if(orgUsersList!=null && !orgUsersList.isEmpty()){
				
					Set<String> orgUsers=new HashSet<String>();
					for(int i=0; i<orgUsersList.size(); i++){
						// The first element of each user record is taken as the email.
						orgUsers.add((String) (((Object[]) orgUsersList.get(i))[0]));
					}
				HashMap userIDEmailMap = zrHandler.getUserIDforEmailIDList(orgUsers, false);
				Long type = (Long)userTypes.get("OrgUsers");
				if(userIDEmailMap != null && !userIDEmailMap.isEmpty()){						
					// An empty set is passed, so only org users matched to helpdesk users are
					// added; unmatched org emails are not stored as non-helpdesk rows.
					updateZRSharedUsers(userIDEmailMap, new HashSet<>(), type);						
				}
			}
		}				
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in handing shared user details  ",e);// No I18N
		}
	}	
	/**
	 * populating shared users details from ZR  SHARE API into DB
	 * @param userIDEmailMap user id mail id map
	 * @param dbOwners shared emails based on database owner,group permission
	 * @param type corresponding type  for shared user.
	 * @throws Exception
	 */
	void updateZRSharedUsers(HashMap userIDEmailMap,Set dbOwners,long type) throws Exception{
		// Rows are collected in one new data object and added in a single call at the end.
		DataObject nwDO = zrHandler.constructDataObject();
		
		// For org users the stored list is compared with the incoming one: IDs already stored are
		// taken out of the incoming map, and stored IDs not sent by the server are deleted. For
		// example stored {1, 2} and incoming {2, 3} delete 1 and add 3.
		if(getUserTypes().get("OrgUsers").equals(type)){
			Map zrOrgUsers =  (HashMap)getZRSharedUsers().get("SD_OrgUsers");
			if(zrOrgUsers !=null && !zrOrgUsers.isEmpty()){
				ArrayList usersRemovedAtAA = new ArrayList();
				for(Object zrOrgUserID:zrOrgUsers.keySet()){
					// remove returns null when the stored ID is absent from the incoming map,
					// which marks that user as removed on the server.
					if(userIDEmailMap.remove(zrOrgUserID)==null){
						usersRemovedAtAA.add(zrOrgUserID);
					}
				}
				if(!usersRemovedAtAA.isEmpty()){
					Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "USERID"), usersRemovedAtAA.toArray(), QueryConstants.IN);			
					zrHandler.deleteData(c);
				}
			}
		}	
		
		if(userIDEmailMap!=null && !userIDEmailMap.isEmpty()){
			Iterator m = userIDEmailMap.entrySet().iterator();
			while(m.hasNext()){
				Map.Entry map = (Map.Entry)m.next();
				long userID = (Long)map.getKey();
				String emailID = (String)map.getValue();
				Row nwRow = new Row("ZRSharedUsers");
				// Matched emails are taken out of the caller's set, so what remains afterwards are
				// emails with no helpdesk user; removal uses the lowercased but untrimmed email.
				dbOwners.remove(emailID.toLowerCase()); //matched emails are not added again as non SDP users
				// Matched rows store the email trimmed and lowercased.
				nwRow.set("EMAILID", emailID.trim().toLowerCase());
				nwRow.set("USERID",Long.valueOf(userID));
				nwRow.set("USERTYPEID", Long.valueOf(type));
				nwDO.addRow(nwRow);
			}
		}
		// The leftover emails are stored as given, with no USERID, under the same type.
		if(!dbOwners.isEmpty()){
			Iterator list = dbOwners.iterator();
			while(list.hasNext()){
				Row nwRow = new Row("ZRSharedUsers");
				nwRow.set("EMAILID",list.next());
				nwRow.set("USERTYPEID", Long.valueOf(type));
				nwDO.addRow(nwRow);
			}
		}
		zrHandler.addDataObject(nwDO);
	}
	
	/**
	 * updating the org users from ZR SHARE API
	 * @param orgUsersEmail ORG users mail id set
	 * @param typeID type ID
	 * @throws Exception
	 */
	
	void addZROrgUsers(Set<String> orgUsersEmail, Long typeID) throws Exception{
		// Emails already stored for this type are removed from the caller's set using an exact,
		// case-sensitive match; the rest are looked up, and only those found as helpdesk users are
		// added.
		DataObject nwDO = zrHandler.constructDataObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "USERTYPEID"), typeID, QueryConstants.EQUAL);
		sql.setCriteria(c);	
		DataObject zrOrgUsersDO = zrHandler.getDataObject(sql);
		Iterator zrOrgUsers = zrOrgUsersDO.getRows("ZRSharedUsers");
		
		while(zrOrgUsers.hasNext()){
			
			Row zrOrgUser = (Row)zrOrgUsers.next();
			String zrOrgUserEmail = (String)zrOrgUser.get("EMAILID");
			if(orgUsersEmail.contains(zrOrgUserEmail)){
				orgUsersEmail.remove(zrOrgUserEmail);
				
			}
			
		}
	
		
		Map userEmailMap = zrHandler.getUserIDforEmailIDList(orgUsersEmail);
		
		
		if(userEmailMap!=null && !userEmailMap.isEmpty()){
			Iterator m = userEmailMap.entrySet().iterator();
			while(m.hasNext()){
				Map.Entry map = (Map.Entry)m.next();
				long userID = (Long)map.getKey();
				String emailID = (String)map.getValue();
				Row nwRow = new Row("ZRSharedUsers");
				nwRow.set("EMAILID", emailID);
				nwRow.set("USERID",Long.valueOf(userID));
				nwRow.set("USERTYPEID", typeID);
				nwDO.addRow(nwRow);
			}
		}
		zrHandler.addDataObject(nwDO);
		
	}
	
	/**
	 * Getting org users form ZRSharedUsers db into a map
	 * @return Map ZR Organization user id's
	 * @throws Exception
	 */
	Map<Long, String> getZROrgUsers() throws Exception{
		// Reads the org user rows straight from the database, bypassing the shared-user cache, as
		// a map from user ID to email.
		HashMap userTypes = getUserTypes();
		Map<Long, String> zrOrgUserID = new HashMap<Long,String>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		
		Criteria c = new Criteria(Column.getColumn("ZRSharedUsers", "USERTYPEID"),(Long)userTypes.get("OrgUsers"), QueryConstants.EQUAL);
		sql.setCriteria(c);	
		DataObject zrOrgUsersDO = zrHandler.getDataObject(sql);
		Iterator zrOrgUsers = zrOrgUsersDO.getRows("ZRSharedUsers");
		
		while(zrOrgUsers.hasNext()){
			
			Row zrOrgUser = (Row)zrOrgUsers.next();
			zrOrgUserID.put((Long)zrOrgUser.get("USERID"), (String)zrOrgUser.get("EMAILID"));
			
		}
		return zrOrgUserID;
	}

	/**
	 * Checking with record in DB that the current login user is already an org user
	 * @return Boolean value for org user
	 * @throws Exception
	 */

	public boolean isZROrgUser() throws Exception{
		
		// True only when the login user's ID appears in SD_OrgUsers with the same email, trimmed
		// and lowercased; false when there are no org users.
		Map zrOrgUsers =(HashMap)getZRSharedUsers().get("SD_OrgUsers");
		if(zrOrgUsers != null  && !zrOrgUsers.isEmpty()){
			Iterator<Map.Entry<Long, String>> orgUsers = zrOrgUsers.entrySet().iterator();
		Long loginUserID = zrHandler.getUserId();
		String loginUserEmail = zrHandler.getEmailIDforUserID(String.valueOf(loginUserID));

                Set s=new HashSet();
                // The email is trimmed and lowercased to match how updateZRSharedUsers stores
                // matched emails.
                s.add(loginUserEmail.trim().toLowerCase());
		Map userEmailIDMap = zrHandler.getUserIDforEmailIDList(s,false);//checking whether the loginName exists against the loginID
                // An empty lookup means the email is not tied to any user, and the method falls
                // through to false.
                if(userEmailIDMap.size() !=0)
                {
			if(userEmailIDMap.size() > 1)
                	{
	                        Iterator<Long> duplicateMailUsers=userEmailIDMap.keySet().iterator();
	                        while(duplicateMailUsers.hasNext())
        	                {
                	                long duplicateUserID = duplicateMailUsers.next();
                        	        // If another user with a login name shares this email, the
                        	        // match is ambiguous and false is returned.
                        	        if(duplicateUserID != loginUserID && zrHandler.getLoginNameFor(duplicateUserID) != null)//if both mailID's valid
                                	{
                                        	return false;
                                	}
                        	}
			}
        	        while(orgUsers.hasNext())
	                {
        	                Map.Entry<Long,String> orgUser= orgUsers.next();
	
				if((orgUser.getKey().equals(loginUserID)) &&  (loginUserEmail!=null && orgUser.getValue().equals(loginUserEmail.trim().toLowerCase())))

				{
					return true;
				}	
			}
		}
		}
		return false;
	}
	
	/**
	 * Collecting the ZR Shared user details from shared user map
	 * @return ZR Shared user mapped data shared among loginID and login Name
	 * @throws Exception
	 */
	HashMap getZRSharedUsers() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ZRSharedUsers"); //No I18N
		// Cache entry ZRSHAREDUSERS is tied to the ZRSharedUsers table and rebuilt on a miss or an
		// empty map.
		HashMap sharedUsers = (HashMap)CacheManager.getCacheRepository().getFromCache(ZRSHAREDUSERS, tableNames, true);		
		if(sharedUsers == null || sharedUsers.isEmpty())
		{		HashMap userTypes = getUserTypes();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
			sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		
			DataObject zrSDPUsers = zrHandler.getDataObject(sql);
		
		
		
			if(zrSDPUsers!=null){
			
				sharedUsers = new HashMap();
				// Order matters: owners are loaded before group members, and both before plain
				// users, because the later types skip emails already recorded under the earlier
				// keys.
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBOwners"),"DBOwners");	//No I18N
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("DBGroupMembers"),"DBGroupMembers");	//No I18N
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("Users"),"Users");	//No I18N
				fetchSharedUsers(zrSDPUsers,sharedUsers,(Long)userTypes.get("OrgUsers"),"OrgUsers");	//No I18N
			
				CacheManager.getCacheRepository().addToCache(ZRSHAREDUSERS, sharedUsers, tableNames);
			}
		}
		return sharedUsers;
	}
	/**
	 * Fetching the Share user from ZRSharedUser DB Based on USER ID and 
	 * @param zrSDPUsers DataObject for ZRSharedUsers table for excution query
	 * @param sharedUsers shared user map data ID
	 * @param userType corresponding share user type
	 * @param type corsrespong shared user type
	 * @throws Exception
	 */
	void fetchSharedUsers(DataObject zrSDPUsers,HashMap sharedUsers,Long userType,String type) throws Exception{
		// Keys produced are "SD_" plus the type for users with a USERID, keyed by ID, and "NonSD_"
		// plus the type for the rest, keyed by email; both maps hold emails as values.
		Criteria criteria1 = new Criteria(Column.getColumn("ZRSharedUsers", "USERTYPEID"), userType, QueryConstants.EQUAL);
		Iterator owners = zrSDPUsers.getRows("ZRSharedUsers",criteria1);
		//To avoid duplication of users in db owners and group members
		Map<Long,String> sdpUsers = new HashMap<Long,String>();
		Map<Long,String> nonSDPUsers = new HashMap<Long,String>();
		while(owners.hasNext()){
			Row nwRow = (Row)owners.next();
			if("DBOwners".equals(type)){
				updateList(nwRow,sdpUsers,nonSDPUsers);
			}
			else if("DBGroupMembers".equals(type)){
				//db owners should not have in groupmembers if duplicates
				if(sharedUsers.get("SD_DBOwners")!=null){
					HashMap list = (HashMap)sharedUsers.get("SD_DBOwners");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else if(sharedUsers.get("NonSD_DBOwners")!=null){
					HashMap list = (HashMap)sharedUsers.get("NonSD_DBOwners");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else{
					updateList(nwRow,sdpUsers,nonSDPUsers);
				}
			}
			else if("Users".equals(type)){
				// Same rule for plain users: the first present map among the owner and
				// group-member maps decides whether the email is skipped.
				if(sharedUsers.get("SD_DBOwners")!=null){
					HashMap list = (HashMap)sharedUsers.get("SD_DBOwners");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else if(sharedUsers.get("NonSD_DBOwners")!=null){
					HashMap list = (HashMap)sharedUsers.get("NonSD_DBOwners");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else if(sharedUsers.get("SD_DBGroupMembers")!=null){
					//Members should not overlap with group permissions
					HashMap list = (HashMap)sharedUsers.get("SD_DBGroupMembers");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else if(sharedUsers.get("NonSD_DBGroupMembers")!=null){
					//Members should not overlap with group permissions
					HashMap list = (HashMap)sharedUsers.get("NonSD_DBGroupMembers");
					if(!list.containsValue(nwRow.get("EMAILID"))){
						updateList(nwRow,sdpUsers,nonSDPUsers);
					}
				}
				else{
					updateList(nwRow,sdpUsers,nonSDPUsers);
				}
			}	
			else if("OrgUsers".equals(type)){
					updateList(nwRow,sdpUsers,nonSDPUsers);
			}
		
		}
		// A type with no rows adds no key, so a missing key means no users of that kind.
		if(!sdpUsers.isEmpty()){
			sharedUsers.put("SD_"+type,sdpUsers);	//No I18N
		}
		if(!nonSDPUsers.isEmpty()){
			sharedUsers.put("NonSD_"+type,nonSDPUsers);	//No I18N
		}
		
	}
	/**
	 * updating the shared users into shared user list
	 * @param nwRow entity row for DB record.
	 * @param sdpUsers Identified loginID
	 * @param nonSDPUsers not identified by loginID
	 * @throws Exception
	 */
	void updateList(Row nwRow, Map sdpUsers,Map nonSDPUsers) throws Exception{
		// Rows with a USERID go into the helpdesk map keyed by that ID; the others go into the
		// second map with the email as both key and value.
		if(nwRow.get("USERID") != null){
			sdpUsers.put(nwRow.get("USERID"), nwRow.get("EMAILID"));
		}
		else{
			nonSDPUsers.put(nwRow.get("EMAILID"), nwRow.get("EMAILID"));
		}
	}
	/**
	 * Collecting the shared user types from corresponding cache Map and DB
	 * @return user type
	 * @throws Exception
	 */
	HashMap getUserTypes() throws Exception{
		// Builds a map from type NAME to USERTYPEID; an empty table caches an empty map, which the
		// next call treats as a miss and reloads.
		List tableNames = new ArrayList();
		tableNames.add("ZRSharedUserType"); //No I18N
		HashMap userType = new HashMap();
		HashMap userTypeList = (HashMap)CacheManager.getCacheRepository().getFromCache(SHAREDUSERTYPE, tableNames, true);			
		if(userTypeList ==null || userTypeList.isEmpty())
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUserType"));
			sql.addSelectColumn(Column.getColumn("ZRSharedUserType", "*"));
			DataObject userTypes = zrHandler.getDataObject(sql);
			if(!userTypes.isEmpty()){
				Iterator iter = userTypes.getRows("ZRSharedUserType");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long typeid = (Long) row.get("USERTYPEID");
	
					userType.put(row.get("NAME"),typeid);
				
				}
			}
			
			userTypeList = new HashMap(userType);
			CacheManager.getCacheRepository().addToCache(SHAREDUSERTYPE, userTypeList, tableNames);
			
		}
		
		return userTypeList;

	
	}
	/**
	 * Checking the shared users are there in ZRSharedUser DB or not
	 * @param userId user id 
	 * @return boolean  validation of login user as shared user
	 * @throws Exception
	 */
	boolean isZRSharedUser(long userId) throws Exception{
		
		// Only the first row with this USERID is checked; it counts as shared when its email is
		// not null.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZRSharedUsers"));
		sql.addSelectColumn(Column.getColumn("ZRSharedUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ZRSharedUsers", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL));		
		DataObject sharedUsers = zrHandler.getDataObject(sql);				
		if(!sharedUsers.isEmpty()){
			Iterator iter = sharedUsers.getRows("ZRSharedUsers");
			if(iter.hasNext()){
				Row row = (Row)iter.next();
				String email =(String) row.get("EMAILID");
				if( email!=null){
					
					return true;
				}
				
			}
			
		}
		return false;
	}
	
	/**
	 * Collecting the advanced analytics plan details from the report server
	 * @throws Exception
	 */
	public void fetchAndUpdateZRPlanInfo()throws Exception{
		HashMap zrConfigMap = getZRConfiguredValues();
		// A fresh form is used only to carry the plan values to updatePlanInfoInDynamicValuesInfo.
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();	 
		ReportClient reportClient	= reportClientWrapper.getReportClient();
		HashMap  config = new HashMap();
		config.put("GETUSERPLANDETAILS",  true);
		PlanInfo pinfo = reportClient.getPlanInfo(reportClient.getURI((String)zrConfigMap.get("EmailID")),config);	
		zrConfigForm.setTrialStatus("false");
		String billingDate = pinfo.getBillingDate();
		String Plan = pinfo.getPlan();
		zrConfigForm.setPlan(Plan);
		// The server's never-expires marker is swapped for the localised text.
		if(billingDate != null && billingDate.equalsIgnoreCase("zrop.license.never"))
		{
			billingDate = zrHandler.getResourceBuldleString("sdp.common.register.neverexpires");
		}
		// During a trial the trial end date is shown; otherwise the billing date is.
		if(pinfo.getTrailStatus()){
			zrConfigForm.setTrialStatus("true");
			zrConfigForm.setLicenseExpiryDate(pinfo.getTrialEndDate());
		}
		else 
		{
			zrConfigForm.setLicenseExpiryDate(billingDate);
		}
		boolean isZROP = Boolean.valueOf(getZReportsConfigDetails("ZROP")).booleanValue();
		
		// ZROP stores the rows used; the other mode stores what is left, for example 1,000,000
		// allowed and 250,000 used gives 750,000, both under AvailableRows.
		if(isZROP)
			zrConfigForm.setZRAvailableRows(pinfo.getRowsUsed()); 
		else
			zrConfigForm.setZRAvailableRows(pinfo.getRowsAllowed() - pinfo.getRowsUsed()); 
		updatePlanInfoInDynamicValuesInfo(zrConfigForm);		
	}
	/**
	 *updating corresponding advanced analytics plan details into DB
	 * @param zrConfigForm
	 * @throws Exception
	 */
	void updatePlanInfoInDynamicValuesInfo(ZRConfigurationDefForm zrConfigForm) throws Exception{
		
		SelectQuery sq=new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
		sq.addSelectColumn(new Column("ZRDynamicValuesInfo","*"));		
		DataObject daob=zrHandler.getDataObject(sq);
		Iterator zr = daob.getRows("ZRDynamicValuesInfo");
		while(zr.hasNext()){
			Row row=(Row)zr.next();
			String param_name = (String)row.get("PARAM_NAME");
			
			if(param_name.equalsIgnoreCase("ExpiryDate") )
			{
				String expiredate = null;
				// A null or "-1" date shows the free-plan text; the plan name and an edition or
				// plan label are then appended in parentheses.
				if(zrConfigForm.getLicenseExpiryDate() != null  && !("-1".equalsIgnoreCase(zrConfigForm.getLicenseExpiryDate())))
				{
					expiredate = zrConfigForm.getLicenseExpiryDate();
				}
				else
				{
					expiredate = zrHandler.getResourceBuldleString("sdp.admin.zreports.freeplan.text");
				}	
				expiredate = expiredate+"("+ zrConfigForm.getPlan()+ " "+ (zrConfigurator.isZROP() ? zrHandler.getResourceBuldleString("license.edition.type") : zrHandler.getResourceBuldleString("license.plan.type"))+")";
					row.set("PARAM_VALUE", expiredate);
			}
			else if(param_name.equalsIgnoreCase("Trail_Status"))
			{
					row.set("PARAM_VALUE", zrConfigForm.getTrialStatus());
			}
			else if(param_name.equalsIgnoreCase("AvailableRows"))
			{
					row.set("PARAM_VALUE", String.valueOf(zrConfigForm.getZRAvailableRows()));
			}
			daob.updateRow(row);
		}	
		zrHandler.updateDataObject(daob);
	}
	/**
	 * writing the given properties into the upload tool common_params.conf, replacing existing entries
	 * @param props properties to be written
	 * @throws Exception
	 */
	
	public void overwriteUploadToolProps(Properties props) throws Exception
	{
		// Does nothing when commonParams is null, which holds only before getInstance has run.
		if(commonParams!=null)
		{
			BufferedReader bfr = null;
			FileWriter fw = null;
			String sep = File.separator;
			// The new content goes to tempFile.conf, which then replaces common_params.conf by
			// delete and rename.
			String tempFileName = serverDir+sep+"zreports"+sep+"uploadtool"+sep+"conf"+sep+"tempFile.conf";
			String uploadToolFilePath =serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH;
			File srcFile = new File(uploadToolFilePath);
			File destFile = new File(tempFileName);
			try{
				bfr = new BufferedReader(new InputStreamReader(
			               new FileInputStream(srcFile), "UTF-8"));
				String line = null;
				fw = new FileWriter(destFile);
				while((line = bfr.readLine())!=null)
				{
					boolean skip = false;
					// Each line is checked against every key still in props; a matching key is
					// removed from the caller's Properties and its trimmed value copied into
					// commonParams.
					Enumeration e = props.propertyNames();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						// Matching is by substring, so a key also matches a commented line or a
						// longer key that contains it.
						if(line.contains(key)){
							String val = props.remove(key).toString().trim();
							commonParams.setProperty(key,val);
							// A value longer than one character replaces the line as key=value; an
							// empty or one-character value drops the line, so passing "" for
							// PRODUCT_NAME removes that entry.
							if(val.length() >1)
							{
							line = key +"="+val;
							} else {
								skip=true;
							}
						}
					}		
					if(!skip)
					fw.write(line + "\n");
				}
			// Keys found in no line are appended at the end when their value is non-empty;
			// commonParams receives them even when empty.
			Enumeration e1 = props.propertyNames();
			while (e1.hasMoreElements()) {
				String key = e1.nextElement().toString();
				String value = props.getProperty(key).trim();
				commonParams.setProperty(key,value);
				if(value.length() > 0 ){
				String newLine = key +"="+value;
				fw.write(newLine + "\n");
				}
			}
			fw.flush();
			bfr.close();
			fw.close();
			// The original file is deleted before the temp file is renamed onto its path.
			srcFile.delete();
			destFile.renameTo(srcFile);
			}
			catch(Exception e){
				String message = "Exception in overwriting the content from the common_params.conf";
				ZRLogger.log(Level.INFO,message, e);//No I18N
				throw new Exception(message);//No I18N
				
			}
			finally{
				if(bfr!=null){
					bfr.close();
				}
				if(fw!=null){
					fw.close();
				}
			}
		}		
	}
	/**
	 * setting the report product name and labels for Zoho Analytics or Analytics Plus
	 * @param isZoho
	 * @throws Exception
	 */
	void setReportProductContext(boolean isZoho) throws Exception
	{
		// Writes static fields on ZRMEHandlerConstant, so the latest call sets the product name
		// and labels for every thread and helpdesk.
		if(isZoho)
		{
			ZRMEHandlerConstant.report_server_product_name = zrHandler.getResourceBuldleString("sdp.admin.zreports.productname");
			ZRMEHandlerConstant.zr_email_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.emailid");
			ZRMEHandlerConstant.zr_atkey_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.atkey");
		}
		else
		{
			ZRMEHandlerConstant.report_server_product_name = zrHandler.getResourceBuldleString("sdp.admin.zreports.zropreport.productname");
			ZRMEHandlerConstant.zr_email_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.meemailid");
			ZRMEHandlerConstant.zr_atkey_label = zrHandler.getResourceBuldleString("sdp.admin.zreports.meatkey");
		}
	}
	boolean isDatabaseExists(String emailID,String atKey,String isZROP,String serverURL, String accountsUrl,String zrDBName)
	{
		try{
			// The key arrives RSA-encrypted and is decrypted before use; it then serves as the
			// password for getAuthToken inside getDBKey.
			atKey = SecurityUtil.getInstance().decryptDataWithRSA(atKey);
			// A copy key comes back only when a token was issued and the workspace answered, so
			// non-null means the workspace exists; every failure gives false.
			String dbKey = getDBKey(serverURL, emailID, atKey,zrDBName);
			if(dbKey!=null){
				return true;
			}
			return false;
		}
		catch(ServerException se){			
			ZRLogger.log(Level.INFO,"Server Exception in checking isdbexits ",se);//No I18N
			return false;
		}
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in verfiying the isDbexits operation ",e);//No I18N
			return false;
		}
	}
	/**
	 * Database boolean value setting
	 * @return Boolean value whether existing DB or not
	 * @throws Exception
	 */
	public boolean isDatabaseExists() throws Exception{
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		// Asks the server through the current client, using the stored email and workspace name.
		return reportClient.isDbExist(reportClient.getURI(this.getZReportsConfigDetails("EmailID")),this.getZReportsConfigDetails("ZRDatabaseName"),null);
	}
	
	/**
	 * Updating the Time zone in common_params.conf file
	 * @throws Exception
	 */
	void updateTimeZoneCodeInZRUploadTool() throws Exception{
		
		BufferedReader bfr = null;
		String content = null;
		try{
			// Unlike updateProxyInUploadTool there is no existence check, so a missing file fails
			// here with the read error message.
			bfr = new BufferedReader(new FileReader(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH));
			String line = null;
			while((line = bfr.readLine())!=null){
				if(line.contains("ZOHO_IMPORT_TIMEZONE")){ // No I18N
					// Replaces the timezone line with the JVM default zone ID; commonParams is not
					// updated here.
					line = "ZOHO_IMPORT_TIMEZONE="+java.util.TimeZone.getDefault().getID();  // No I18N
				}
		
				if(content ==null){
					content = line+"\n";
				}
				else{
					content += line+"\n";
				}
			}
		}
		catch(Exception e){
			throw new Exception("Exception in reading the content from the common_params.conf"+e.getMessage());//No I18N
			
		}
		finally{
			if(bfr!=null){
				bfr.close();
			}
		}
		FileWriter fw = null;
		try{
			fw = new FileWriter(serverDir+ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH);
			fw.write(content);
		}
		catch(Exception e){
			throw new Exception("Exception in writing the common_params.conf"+e.getMessage());//No I18N
		}
		finally{
			if(fw!=null){
				fw.close();
			}
		}
	}
	/**
	 * reading the advanced analytics configuration details from values map
	 * @param paramname
	 * @return Configuration parameter value
	 * @throws Exception
	 */
	static String getZReportsConfigDetails(String paramname) throws Exception{
		HashMap map = getZRConfiguredValues();
		// A missing key and a stored null both give null.
		if(map.get(paramname)!=null){
			return (String)map.get(paramname);
		}
		else{
			return null;
		}
	}
	/**
	 * updating the advanced analytics configuration parameter into DB 
	 * @param category configuration parameter category
	 * @param paramname param name in DB
	 * @param paramvalue param value to be updated in DB 
	 * @throws Exception
	 */
	public void updateZReportsConfigurationDetails(String category,String paramname,String paramvalue	) throws Exception{
		SelectQuery sq= new SelectQueryImpl(new Table("ZohoReportsConfiguration"));
		sq.addSelectColumn(Column.getColumn("ZohoReportsConfiguration","*"));
		// No wildcards are added, so LIKE matches the category text as given; the name must match
		// exactly.
		Criteria criteria = new Criteria(Column.getColumn("ZohoReportsConfiguration", "CATEGORY"), category, QueryConstants.LIKE); 
		criteria = criteria.and(new Criteria(Column.getColumn("ZohoReportsConfiguration", "PARAM_NAME"), paramname, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject daob = zrHandler.getDataObject(sq);
		// Only the first matching row is updated, and the row must already exist, since nothing is
		// inserted here.
		Row record = daob.getFirstRow("ZohoReportsConfiguration");
		record.set("PARAM_VALUE",paramvalue);
		daob.updateRow(record);
		zrHandler.updateDataObject(daob);
	}
	
	/**
	 * Reading the properties from conf file
	 * @return
	 * @throws Exception
	 */
	public boolean isDBCredentialsConfigured() throws Exception{
		
		// True only when the connection params file exists and its DBTYPE entry is non-empty.
		String fileDir = serverDir+ZRMEHandlerConstant.ZREPORTS+ZRMEHandlerConstant.UPLOADTOOL_CONNECTION_PARAMS_PATH;
		File f = new File(fileDir);
		if(!f.exists()){
			return false;
		}
		Properties properties = new Properties();
		try (FileInputStream inStream = new FileInputStream(fileDir)) {
			properties.load(inStream);
		}
		
		if(properties.getProperty("DBTYPE") ==null ){ // No I18N
			return false;
		}
		String dbType = properties.getProperty("DBTYPE");  // No I18N
		if(dbType == null || "".equalsIgnoreCase(dbType)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * re-synchronizing the advanced analytics shared user details and plan info from cache updates
	 * @throws Exception
	 */
	void refreshUsersInfoAndLicenseDetails() throws Exception{
		// Shared users are refreshed before the plan details; an exception from the first call
		// skips the second.
		fetchAndUpdateZRSharedUsers();
		fetchAndUpdateZRPlanInfo();
	}
	
	/**
	 * updating the entries in upldTool Params based on server URL and ZROP values in params conf.
	 * @param emailID
	 * @param supportEmailID
	 * @param timeZone
	 * @param isZrop
	 * @param serverurl
	 * @param accountsURL
	 * @throws Exception
	 */
	void updateServerURL_Common_Params_conf(String emailID,String supportEmailID,String timeZone,boolean isZrop,String serverurl,String accountsURL) throws Exception
	{
		Properties uploadToolProps = new Properties();
		uploadToolProps.setProperty("REPORT_SERVER_URL",serverurl);	
		uploadToolProps.setProperty("IAM_SERVER_URL",accountsURL);	
		uploadToolProps.setProperty("USER_EMAIL_ADDRESS",emailID);	
		// ZROP gets fixed SERVICENAME and PRODUCT_NAME values; the other mode passes empty
		// strings, which overwriteUploadToolProps turns into removal of those lines.
		if(isZrop){ 
			uploadToolProps.setProperty("SERVICENAME","ZROP");	 // No I18N
			uploadToolProps.setProperty("PRODUCT_NAME","ZOHO"); // No I18N
		}
		else{
			uploadToolProps.setProperty("PRODUCT_NAME","");  // No I18N
			uploadToolProps.setProperty("SERVICENAME","");	 // No I18N
		}
		uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE",timeZone);  // No I18N
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID",supportEmailID);  // No I18N
		overwriteUploadToolProps(uploadToolProps);
	}
	
	/**
	 * updating the support mail id, time zone and product name in upldTool Params
	 * @param supportEmailID
	 * @param timeZone
	 * @throws Exception
	 */
	void updateESMCommonParams_conf(String supportEmailID,String timeZone) throws Exception
	{
		Properties uploadToolProps = new Properties();
		// The timezone line is written only when the stored mode is not ZROP; support email and
		// product name are always written.
		if(!isZROP())
			uploadToolProps.setProperty("ZOHO_IMPORT_TIMEZONE",timeZone);  // No I18N
		uploadToolProps.setProperty("ZOHO_SUPPORT_MAILID",supportEmailID);  // No I18N
		uploadToolProps.setProperty("PRODUCT_NAME","ZOHO"); // No I18N
		overwriteUploadToolProps(uploadToolProps);
	}
	/**
	 * checking whether the integration mode is ZROP or not 
	 * @return boolean ZROP
	 * @throws Exception
	 */
	boolean isZROP() throws Exception
	{
		// A missing ZROP value reads as false.
		return Boolean.valueOf(getZReportsConfigDetails("ZROP"));
	}
	/**
	 * reading the URL from configuration DB and checking the values
	 * @return Server URL
	 * @throws Exception
	 */
	public String getServerURL() throws Exception{
		// Throws IntegrationException 6003 when no URL is stored.
		String serverURL = ZRConfigurator.getZReportsConfigDetails("URL");   // No I18N
		if(serverURL==null)
		{
			IntegrationException ie = new IntegrationException(6003);
			throw ie;
		}
		return serverURL;
	}
	/**
	 * reading the Accounts URL from Configuration DB
	 * @return account URL
	 * @throws Exception
	 */
	public String getAccountsURL() throws Exception
	{
		// Throws IntegrationException 6003 when no accounts URL is stored.
		String accountsurl = ZRConfigurator.getZReportsConfigDetails("ACCOUNTSURL");   // No I18N
		if(accountsurl==null)
		{
			IntegrationException ie = new IntegrationException(6003);
			throw ie;
		}
		return accountsurl;
	}
	/**
	 * collecting the configured advanced analytics account url by passing Advanced analytics URL
	 * @param zropURL
	 * @return account URL
	 */
	
	public String getZROPAccountURL(String zropURL){
		// Asks the server itself for its accounts URL, taken from the "message" property; any
		// failure is logged and gives null.
		String accountsURL=null;
		String url = null;
		try{
			try{
				url = zrHandler.getResourceBuldleString("sdp.admin.analytics.accountsurl");				
			}
			catch(Exception e){}
			if(url==null){
				url = "/ZROPUtility?ZROP_ACTION=getIAMURL";//No I18N 
			}
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			accountsURL=props.getProperty("message");
		}
		catch(Exception ex){
			ZRLogger.log(Level.INFO,"Exception in getting zrop account url::: ",ex);//No I18N
		}
		return accountsURL;
	}
	/**
	 * get Advanced Analytics Plus Version based on passing Advanced Analytics URL
	 * @param zropURL
	 * @return APLUS Version number
	 * @throws Exception
	 */
	public String getAplusVersion(String zropURL) throws Exception{
		// Returns null when the server sends no aplusVersion or a non-SSL error occurs; SSL
		// handshake failures and errors classified as unknown SSL errors are rethrown so
		// certificateCheck can react.
		String apluVersion=null;
		String url = null;
		try{
			
				url = "/ZROPUtility?ZROP_ACTION=getAPLUSVersion" ;//No I18N 
			
			Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropURL), commonUtil.getPortFromURL(zropURL), url);
			if(props!=null) {
				apluVersion = props.getProperty("aplusVersion");
			}
		}
		catch(javax.net.ssl.SSLHandshakeException e) {
			throw e;
		}
		catch(Exception ex){
			if (PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_SSL_ERROR, true, ex)) {
				throw ex;
			}else {
				ZRLogger.log(Level.INFO,"Exception in getting aplus version ",ex);//No I18N	
			}
			
		}
		return apluVersion;
	}
	/**
	 * Generating the auth token key for the give URL with account name and password.
	 * @param url  Advanced Analytics Server URL
	 * @param userName Login account Name
	 * @param password Login Account Password
	 * @return String atKey
	 * @throws Exception
	 */
	String getZropATKey(String url,String userName,String password)throws Exception{
		String atKey = null;
		// A missing tracker ID is sent as "0".
		String customerId = zrHandler.getMETrackerID();
		if(customerId == null){
			customerId = "0";  // No I8N
		}
		String urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";  //No I18N
		Properties props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url),urlParam+customerId);
		props.getProperty("message");
		// The server must report sdp_license_status as true; a missing value counts as false and
		// fails with IntegrationException 6003.
		String sdp_enabled_in_reports = props.getProperty("sdp_license_status", "false");  // No I18N
		boolean is_sdp_enabled_in_reports = Boolean.parseBoolean(sdp_enabled_in_reports);
		if(!(is_sdp_enabled_in_reports)){
			IntegrationException ie = new IntegrationException(6003);					
			ZRLogger.log(Level.INFO,"Service Desk Plus is not a Add-On in CalvoDex Reports. Please contact us to get a valid license.");  // No I18N
			throw ie;
		}
			
		// Unlike getAuthToken, an exception while reading this bundle entry is not caught here and
		// reaches the caller.
		String attkeyURL = "/iam"+zrHandler.getResourceBuldleString("sdp.admin.analytics.atKeyurl",new Object[]{URLEncoder.encode(userName),URLEncoder.encode(password,"UTF-8")}); //No I18N				
		if(attkeyURL==null){
			attkeyURL = "/iam/apiauthtoken/nb/create?SCOPE=ZROP/reportsapi&EMAIL_ID="+userName+"&PASSWORD="+URLEncoder.encode(password, "UTF-8");//No I18N
		}
					
		Properties atkProps = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(url), commonUtil.getPortFromURL(url), attkeyURL);
		// A refused request throws IntegrationException 6004, and the server's CAUSE text is
		// logged.
		boolean isATKeyReceived = Boolean.parseBoolean(atkProps.getProperty("RESULT"));
		if(isATKeyReceived){
			atKey = atkProps.getProperty("AUTHTOKEN");
			return atKey;
		}
		else{
			IntegrationException ie = new IntegrationException(6004);
			String errorMsg = atkProps.getProperty("CAUSE");
			ZRLogger.log(Level.INFO,"Exception in getting Auth Token Key=====>>>>> {0}",errorMsg);// No I18N
			throw ie;
		}					
	}
	/**
	 * parsing and resetting the AT key for the form AUTHTOKEN=&lt;token&gt;
	 * @param atKey
	 * @return 
	 * @throws Exception
	 */
	String parseATKey(String atKey)throws Exception{
		// Collects UPPERCASE=alphanumeric pairs: "RESULT=TRUE AUTHTOKEN=ab12" gives "ab12"; "ab12"
		// with no pair is returned as is; pairs without AUTHTOKEN, such as "CAUSE=X", give null.
		String returnAtKey=null;
		String patternString1 = "([A-Z]+)=([a-zA-Z0-9]+)";  // No I18N
		Pattern pattern = Pattern.compile(patternString1);
		Matcher matcher = pattern.matcher(atKey);
		Map<String,String> map = new HashMap<String,String>();
		String key;
		String value;
		while (matcher.find()) {  
		    key = matcher.group(1);  
		    value = matcher.group(2);  
		    map.put(key, value);
		   
		} 				
		if((map.get("AUTHTOKEN")!=null)){
			returnAtKey = map.get("AUTHTOKEN");
		}
		else if(map.isEmpty())
		{
			returnAtKey= atKey;
		}
		return returnAtKey;
	}
	/**
	 * updating the integration status 
	 * @return boolean integration status value
	 * @throws Exception
	 */
	public boolean getZRIntegrationStatus()throws Exception{	
		// Integration counts as done exactly when a DBID is stored.
		if(getZReportsConfigDetails("DBID")!=null){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	/**
	 * updating the month data into DB  before scheduling the advanced analytics data to upload
	 * @param month retention month
	 * @throws Exception
	 */
	void saveZRRetentionSchedule(String month) throws Exception{
		// Any value other than "None" resumes the cleanup task from the current time in the
		// integration time zone; "none" in any case is normalised to "None".
		if(!"None".equalsIgnoreCase(month)){
			GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeZone());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startDateStr = sdf.format(cal.getTime());
			zrHandler.resumeTask("ZRCleanUpScheduleTemplate", startDateStr, null,null);    // No I18N
		}
		else{
			month = "None";  // No I18N
		}
		// A null month still resumes the task above but leaves EveryMonth unchanged.
		if(month!=null)
		updateZReportsConfigurationDetails("RetentionPolicy", "EveryMonth", month);  // No I18N
	}
	
	/**
	 * saving the advanced analytics schedule details into DB
	 * @param type schedule type parameter
	 * @param time time schedule
	 * @throws Exception
	 */
	void saveSchedule(String type,String time)throws Exception{
		// "At" with "02:00" is stored as "E:@02:00" and "Repeat" with "6" as "E:6"; other types
		// store the time as given, and a null time clears the schedule value.
		if(time != null){
			if("At".equalsIgnoreCase(type)){  // No I18N
				time = "E:@"+time;  // No I18N
			}
			else if("Repeat".equalsIgnoreCase(type)){  // No I18N
				time = "E:"+time;  // No I18N
			}
		}
		updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", time);  // No I18N
	}
	/**
	 * returns the configured retention policy month
	 * @return month string value
	 * @throws Exception
	 */
	public String getConfiguredRetentionPolicyMonth()throws Exception{
		if(ZRConfigurator.getZReportsConfigDetails("EveryMonth")==null)
		{
			return null;
		}
		else
		{
			return ZRConfigurator.getZReportsConfigDetails("EveryMonth");
		}
	}
	/**
	 * recorded based regular sync status return
	 * @return Boolean result for regular schedule for recording based regular schedule
	 * @throws Exception
	 */
	public boolean isRecordingBasedRegularSync() throws Exception {
		// Only a stored "false", in any case, gives false; a missing value counts as true.
		if("false".equalsIgnoreCase(getZReportsConfigDetails("RecordingFW_Status"))){
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	/**
	 * upgrade the Initial modeling to true or false based on the Schedule operation
	 * @param status update the parameter name of the database
	 * @throws Exception
	 */
	public void updateInitialModeling(String status) throws Exception{
		updateZReportsConfigurationDetails("Upgrade", "InitialSync", status);
	}
	/**
	 * updating the database ID into DB for ZR Upgradation from previous version
	 * @param dbID  new DB id for ZRUpgradation when updated
	 * @throws Exception
	 */
	public void updateCopyDBIDInConfiguration(String dbID) throws Exception{
		updateZReportsConfigurationDetails("UserDBInfo", "DBID", dbID);
	}
	/**
	 * update the portal id and other aplus properties in uploadTool Parameters based on Aplus details configured
	 * @throws Exception
	 */
	public void updateAplusQSProps() throws Exception{
		// Records this helpdesk under the root email in INTEGRATED_AP or INTEGRATED_ZA; in ZROP
		// mode the stored URL is also written as APLUS_SERVER_HOST.
		String rootUserEmailID = this.getZReportsConfigDetails("EmailID");
		updatePortalIDAtProps(isZROP() ? "INTEGRATED_AP" :"INTEGRATED_ZA",rootUserEmailID);
		if(zrConfigurator.isZROP()){
			Properties uploadToolProps = new Properties();
			uploadToolProps.setProperty("APLUS_SERVER_HOST",this.getZReportsConfigDetails("URL"));
			overwriteUploadToolProps(uploadToolProps);
		}
	}
/**
	 * updating the server parameters and portal details configured
	 * @param propertyName
	 * @param jsonPropertyName
	 * @throws Exception
	 */
	
	private void updatePortalIDAtProps(String propertyName, String jsonPropertyName) throws Exception{
		
		Properties uploadToolProps = new Properties();
		Long helpdeskID = zrHandler.getCurrentHelpdeskID();
		// The property holds JSON mapping an email to an array of helpdesk IDs; if helpdesk 7 is
		// added to an array holding 5, the array becomes [5, 7], and an ID already present causes
		// no write.
		String propertyValue = getPropertyValue(propertyName);
		if(propertyValue !=null && !"".equalsIgnoreCase(propertyValue)){
			JSONObject propertyJSON = new JSONObject(propertyValue);
			JSONArray portalIDArray = propertyJSON.optJSONArray(jsonPropertyName);
			if(portalIDArray != null ){
				boolean isPortalIDExists = false;
				for(int arrayIndex = 0; arrayIndex < portalIDArray.length();arrayIndex++ ){
					if(portalIDArray.getLong(arrayIndex) == helpdeskID.longValue()){
						isPortalIDExists = true;
						break;
					}
				}
				if(!isPortalIDExists){
					portalIDArray.put(zrHandler.getCurrentHelpdeskID());
					uploadToolProps.setProperty(propertyName,propertyJSON.toString());
					overwriteUploadToolProps(uploadToolProps);
				}
			}else{
				portalIDArray = new JSONArray();
				portalIDArray.put(helpdeskID);
				propertyJSON.put(jsonPropertyName, portalIDArray);
				uploadToolProps.setProperty(propertyName,propertyJSON.toString());
				overwriteUploadToolProps(uploadToolProps);
			}
		}else{
			// With no property yet, the JSON text is built by hand with the email as an unquoted
			// key.
			propertyValue = "{"+jsonPropertyName +": ["+helpdeskID+"] }";
			uploadToolProps.setProperty(propertyName,propertyValue);
			overwriteUploadToolProps(uploadToolProps);
		}
	}	
	int getIntegHelpDesksCount(boolean isZROP) {
		// Sums the array lengths over all emails; for example two emails holding [1, 2] and [3]
		// give 3, and an empty property gives 0.
		String integrated_AT = getPropertyValue(isZROP ? "INTEGRATED_AP" :"INTEGRATED_ZA");
		int integratedPortalsLength = 0;
		if(integrated_AT !=null && !"".equalsIgnoreCase(integrated_AT)){
			JSONObject propertyJSON = new JSONObject(integrated_AT);
			Iterator<String> integratedUsers = propertyJSON.keys();
			while(integratedUsers.hasNext()){
				integratedPortalsLength += propertyJSON.getJSONArray(integratedUsers.next()).length();
			}
			return integratedPortalsLength;
		}
		return integratedPortalsLength;
	}
	/**
	 * removing the portal details configured
	 * @param propertyName
	 * @param jsonPropertyName
	 * @param helpDeskId
	 * @throws Exception
	 */
	
	private void deletePortalIDAtProps(String propertyName, String jsonPropertyName, Long helpDeskId) throws Exception {
		// Removes the first matching ID and drops the email key when its array becomes empty; the
		// property is rewritten even when no ID matched.
		String integrated_AT = getPropertyValue(propertyName);
		if(integrated_AT !=null && !"".equalsIgnoreCase(integrated_AT)){
			Properties uploadToolProps = new Properties();
			JSONObject propertyJSON = new JSONObject(integrated_AT);
			JSONArray portaLIDArray = propertyJSON.optJSONArray(jsonPropertyName);
			if(portaLIDArray != null){
				for(int arrayIndex = 0 ; arrayIndex < portaLIDArray.length() ; arrayIndex++){
					if(portaLIDArray.getLong(arrayIndex) == helpDeskId.longValue()){
							portaLIDArray.remove(arrayIndex);
							break;
						}
					}
					if(portaLIDArray.length() == 0){
						propertyJSON.remove(jsonPropertyName);
					}
				}
			// An object left with no keys becomes "{}", which is two characters long, so
			// overwriteUploadToolProps keeps the line.
			uploadToolProps.setProperty(propertyName,propertyJSON.toString());
			overwriteUploadToolProps(uploadToolProps);
		}
	}
	/**
	 * This method is used to remove configuration details and delete the workspace to re integrate with Advanced Analytics
	 * @throws Exception 
	 */
	void removeConfigurationDetails(HttpServletRequest request) throws Exception
	{
		// The configuration is captured first, because removeConfigValues later empties the rows
		// while the props reset still needs the email and mode.
		HashMap zrConfig = getZRConfiguredValues();
		long helpdeskID = zrHandler.getCurrentHelpdeskID();
		try{
			String databaseName = zrConfigurator.getZRDatabaseName();
			// Failures deleting the remote workspace are only logged, so the local cleanup below
			// always runs.
			removeConfiguration(databaseName,zrConfig, helpdeskID,false);
		}
		catch(ServerException e){
			ZRLogger.log(Level.INFO,"invalid credentials configured while removing configured database",e);
		}
		catch(UnknownHostException e){
			ZRLogger.log(Level.INFO,"unkown host exception while removing the database",e);
		}
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in Removing the Database",e);
		}
		// CredentialID is still stored at this point, since the config rows are cleared only
		// further down.
		zrHandler.deleteOauthCredentials(getZReportsConfigDetails("CredentialID"));
		DataSyncer.getInstance().resetStateDetails();
		DataSyncer.getInstance().updateSyncStatus("Success");
		// A NOT_EQUAL null test matches every row, emptying the three pending-record tables.
		Criteria c = new Criteria(Column.getColumn("PendingUploadRecords", "RECORDID"), null, QueryConstants.NOT_EQUAL);			
		zrHandler.deleteData(c);
		Criteria c1 = new Criteria(Column.getColumn("PendingUniquePKModuleRecords", "RECORDID"), null, QueryConstants.NOT_EQUAL);			
		zrHandler.deleteData(c1);		
		Criteria staticIDCri = new Criteria(new Column("PendingStaticIDRecords", "ID"), null, QueryConstants.NOT_EQUAL);
		zrHandler.deleteData(staticIDCri);
		removeConfigValues(request);
		deleteZRSchedule();	
		resetAplusProps((String)zrConfig.get("EmailID"), Boolean.valueOf((String)zrConfig.get("ZROP")), helpdeskID);
		
			// The per-helpdesk working directory under the reports folder is deleted with all its
			// contents.
			File esmDir = new File(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ""));
			if(esmDir.exists()){
				
				FileUtils.forceDelete(esmDir);
			}
			//resetting the report client
			reportClientWrapper.resetReportClient();
		ZRLogger.log(Level.INFO,"remove configuration details in DB has been Completed Successfully");
		
		zrHandler.populateUserAuditLog("ZAnalytics","Advanced Analytics Integration Removed","Zoho Analytics Integration removed successfully", ErrorLogUtil.INFO, ErrorLogUtil.UNKNOWNACTION);
	}
	
	
	/**
	 * After the helpdesk ID is removed, a ZROP setup with no integrated entries left clears
	 * APLUS_SERVER_HOST and deletes the meaplus directory; any failure is rethrown as a generic
	 * Exception.
	 */
	void resetAplusProps(String rootUserEmailID, boolean isZROP, Long helpDeskID) throws Exception{
		try{
			deletePortalIDAtProps(isZROP ? "INTEGRATED_AP" :"INTEGRATED_ZA",rootUserEmailID,helpDeskID);
			if(isZROP){
				String integrated_AT = getPropertyValue("INTEGRATED_AP");
				if(integrated_AT !=null && !"".equalsIgnoreCase(integrated_AT)){
					JSONObject integrationJSON = new JSONObject(integrated_AT);
					if(integrationJSON.length() == 0 ){
						Properties uploadToolProps = new Properties();
						uploadToolProps.setProperty("APLUS_SERVER_HOST","");
						overwriteUploadToolProps(uploadToolProps);
						String binDir = System.getProperty("user.dir");
						// Cuts the working directory at its bin folder, so "/opt/app/bin" gives
						// "/opt/app/"; a path with no bin folder gives "" and meaplus is looked up
						// relative to the working directory.
						binDir = binDir.substring(0, binDir.indexOf(File.separator+"bin")+1);
						File meaplusDir = new File(binDir+"meaplus");
						if(meaplusDir.exists()){
							try {
								FileUtils.forceDelete(meaplusDir);
							} catch (Exception e1) {
								ZRLogger.log(Level.SEVERE,"[QuickSetupErr] in deleting meplusDir : ", e1);
							}
						}
					}
				}
			}
		}catch(Exception e){
			ZRLogger.log(Level.INFO,"[QuickSetup-Zrconfigurator]prob in reset aplus props",e);
			throw new Exception("Exception in removing all entries from quicksetup json");
		}
	}
	
	
	
	/**
	 * Deleting the Configuration details 
	 * @param databaseName
	 * @param zrConfig
	 * @throws Exception
	 */
	public void removeConfiguration(String databaseName, HashMap zrConfig, Long helpDeskID,boolean isPortalDelete) throws Exception{
		// Switches the helpdesk context to helpDeskID for the deletion and restores the previous
		// one in finally, so isZROP reads the target helpdesk's settings.
		HashMap config = new HashMap();
		Long oldHelpDeskID = zrHandler.getCurrentHelpdeskID();
		try{
			zrHandler.loadMDHDetails(helpDeskID);
			
			String rootUserEmailId = (String)zrConfig.get("EmailID");	
			config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");  // No I18N
			if(databaseName!=null){
				ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
				// Without a current client one is built for the mode, from the AT key or from the
				// stored OAuth credential.
				if(reportClient == null){
					if(isZROP()) {	
						reportClient = ReportClientWrapper.getInstance().initializeReportClient((String)zrConfig.get("ATKey"), (String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL")); 
					}else {
						JSONObject credMap =  zrHandler.getZROauthCredentials(zrConfig.get("CredentialID"), true);						
						reportClient  = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"),credMap.getString("clientsecret"),credMap.getString("refreshtoken"),(String)zrConfig.get("URL"),(String)zrConfig.get("ACCOUNTSURL"));
					}
				}	
				reportClient.deleteDatabase(reportClient.getURI(rootUserEmailId), databaseName,config);	
				
			}
		}
		catch(ServerException se){
			int errCode = se.getErrorCode();
			// Error code 7103 is only logged; other server errors become 6001, and unknown hosts
			// 6002.
			if(errCode==7103){
				ZRLogger.log(Level.INFO,"Server Exception in removing configration , may be due the invalid credentials ",se);
			}
			else{
				ZRLogger.log(Level.INFO,"Exception in removing configuration ",se);
				IntegrationException integEx= new IntegrationException(6001);
				// For a portal delete every failure is swallowed, so the portal removal can go on.
				if(!isPortalDelete){
					throw integEx;
				}
			}
		}
		catch(UnknownHostException uhe){
			ZRLogger.log(Level.INFO,"unkown host exception while removing configration ::: ",uhe);
			IntegrationException integEx= new IntegrationException(6002);
			if(!isPortalDelete){
				throw integEx;
			}
		}
		
		catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception in removing configuraiton ",e);
			if(!isPortalDelete){
				throw new Exception(e.getMessage());
			}
		}
		finally{
			
			if(isPortalDelete){
				// Portal deletes also drop the stored OAuth credential, even when the workspace
				// deletion failed.
				zrHandler.deleteOauthCredentials(zrConfig.get("CredentialID"));
			}
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}
		ZRLogger.log(Level.INFO,"remove configuration files and workspace has been Completed Successfully");
		
	}
	/**
	 * Deleting the database schedule type 
	 * @throws Exception
	 */
	public void deleteZRSchedule()throws Exception{
		try{
			// Schedule names carry the helpdesk ID, so helpdesk 3 removes
			// "ZRScheduleDataUploader_3" and "ZRCleanUpSchedule_3"; an access error is logged as
			// nothing to remove.
			Criteria zrUploader = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "ZRScheduleDataUploader_"+zrHandler.getCurrentHelpdeskID(), QueryConstants.EQUAL); 
			Criteria zrCleanUpSchedule = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "ZRCleanUpSchedule_"+zrHandler.getCurrentHelpdeskID(), QueryConstants.EQUAL);  
			ResourcesUtil.getInstance().delete(zrUploader.or(zrCleanUpSchedule));
		}
		catch(DataAccessException da){
			ZRLogger.log(Level.INFO,"No schedule to remove ",da);
		}
	}	
	/**
	 * retrieve the configured values from properties for checking specific parameter value
	 * @param propertyName
	 * @return configured value for property name
	 */
	public String getPropertyValue(String propertyName){
		// Returns the trimmed value, or "" when the key is missing, so the result is never null.
		String propertyValue = "";
		try{
			if(commonParams!=null && commonParams.getProperty(propertyName) != null){
				propertyValue = commonParams.getProperty(propertyName).trim();
			}
		}
		catch(Exception ex){
			ZRLogger.log(Level.SEVERE,"Exception while fetching property value of {0} : {1}", new Object[]{propertyName,ex});// No I18N
		}
		return propertyValue;
	}
	/**
	 * Collecting the Client Grids details and forming the JSON Object
	 * @param isConfig Configuration boolean value
	 * @return client grid value
	 */
	public JSONArray getClientGrids(boolean isConfig){
		JSONArray clientGrids = new JSONArray();
		try{
			// Also resets the product labels to the hosted-service set when ENABLE_ZA_INTERGRATION
			// is on or the stored URL has a hosted-service prefix.
			String analyticsUrl = getZReportsConfigDetails("URL");
			boolean isNewSync = analyticsUrl==null || analyticsUrl.equals("");	
			boolean isExistingZohoSync = !isNewSync && (analyticsUrl.startsWith("https://analyticsapi.zoho") || analyticsUrl.startsWith("https://analytics.zoho"));
			setReportProductContext(enableZAInteg || isExistingZohoSync);
			if(commonParams.getProperty("APLUSCLOUD_CLIENT_GRIDS")!=null){
				clientGrids = new JSONArray(commonParams.getProperty("APLUSCLOUD_CLIENT_GRIDS"));
			}
			// SDP_CLIENT_GRIDS replaces the APLUSCLOUD list when no URL is stored and the flag is
			// on, or when the stored URL is a hosted one.
			if((isNewSync && enableZAInteg) || isExistingZohoSync) {
				if(commonParams.getProperty("SDP_CLIENT_GRIDS")!=null){
					clientGrids = new JSONArray(commonParams.getProperty("SDP_CLIENT_GRIDS"));
				}
			}
			// Configuration callers get the full list; others get copies with templateUserName
			// removed.
			if(isConfig)
				return clientGrids;
			JSONArray trimmedGridsObj = new JSONArray();
			if(clientGrids!=null){
				for(int i=0;i<clientGrids.length();i++){
					if(clientGrids.get(i) != null){
						JSONObject jsonObj = new JSONObject(clientGrids.get(i).toString());
						jsonObj.remove("templateUserName");
						trimmedGridsObj.put(jsonObj);
					}
				}
			}
			return trimmedGridsObj;	
		}
		catch(Exception e){
			// On a parse failure whatever list was built so far is returned.
			ZRLogger.log(Level.INFO,"Exception in parsing the client grids",e);
		}
		return clientGrids;
	}
	public boolean enableZAInteg() {
		return enableZAInteg;
	}
	public String getZohoAnalyticsClientURL(String serverURL){
		String clientURL = null;
		JSONArray clientGrids = this.getClientGrids(true);
		for(int index=0;index<clientGrids.length();index++){
			// Returns the clientUrl of the first grid whose serverUrl matches exactly, or null; a
			// grid missing either key throws a JSONException to the caller.
			String serverUrl = clientGrids.getJSONObject(index).getString("serverUrl");
			if(serverUrl.equals(serverURL)){
				clientURL = clientGrids.getJSONObject(index).getString("clientUrl");
				break;
			}
		}
		return clientURL;
	}
	boolean checkAplusInSameServer(String serverUrl) throws Exception
	{
		try{
			String aplusHostName= "";
			String aplusIpAddress="";
			String localIp ="";
			boolean isIplocal= false;
			// A null host gives false; otherwise the name is resolved, and any resolution error is
			// logged and rethrown.
			aplusHostName = getHostName(serverUrl);
			if(aplusHostName == null){
				return false;
			}
			aplusIpAddress =InetAddress.getByName(aplusHostName).getHostAddress();
			if(aplusIpAddress != null || !"".equals(aplusIpAddress))
			{
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while(networkInterfaces.hasMoreElements() && !isIplocal) {
					NetworkInterface ni = networkInterfaces.nextElement();
					Enumeration<InetAddress> addresses = ni.getInetAddresses();
					while(addresses.hasMoreElements()){
						InetAddress address = addresses.nextElement();
						localIp = address.getHostAddress();
						if(aplusIpAddress.equalsIgnoreCase(localIp))
						{
							isIplocal = true;	
							break;
						}
					}
				}
			}
			return isIplocal;
		}catch(Exception ex){ZRLogger.log(Level.INFO,"Exception checkAplusInSameServer :: ",ex);throw ex;}
	}
	
	void checkHostNameChange(String url,HttpServletRequest request) throws Exception{
		boolean zropUrlMatches = true;
		boolean isSameSetup = true;
		String zropUrlFromDB = getZReportsConfigDetails("URL");
		// Nothing is checked before the first save, when no URL is stored yet.
		if(zropUrlFromDB == null ){
			return;
		}
		// URLs equal ignoring case pass; a different URL on the same host, such as only a port
		// change, passes as well.
		zropUrlMatches = url.equalsIgnoreCase(zropUrlFromDB);
		if(!zropUrlMatches){
			String newHost = getHostName(url);
			String oldHost = getHostName(zropUrlFromDB);
			if(oldHost!=null && !oldHost.equals("")&&!oldHost.equals(newHost)){
				// Any failure below, including invalid credentials or a missing workspace, ends in
				// this same IntegrationException 6008.
				IntegrationException it = new IntegrationException(6008);
				try{
					HashMap zrconfig = getZRConfiguredValues();
					String databaseNameFromNewHost = null;
					String dbID = (String)zrconfig.get("DBID");	
					String emailID =(String) zrconfig.get("EmailID");
					String atKey =(String) zrconfig.get("ATKey");
					JSONObject oauthMap = null;
					// The accounts URL is asked from the new server rather than taken from the
					// stored settings.
					String iamServerURL = getZROPAccountURL(url);					
					ReportClient valReportClient;
					if(atKey != null){
						valReportClient = reportClientWrapper.getInstantReportClient(atKey, url,iamServerURL);
					}else {
						try {
							oauthMap = zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"), true);
						} catch(NullPointerException ne){
							oauthMap = zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"), false);
						}
						valReportClient  = ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), (oauthMap.has("refreshtoken")?oauthMap.getString("refreshtoken") :null),url,iamServerURL);
					}
					boolean isvalidStatus;
					try {
						 isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
					}
					catch(javax.net.ssl.SSLHandshakeException e) {
						// An SSL failure imports the new server's certificate, rebuilds the client
						// and validates once more, as certificateCheck does.
						commonUtil.createSSLCertificate(request,url);
						if(atKey != null){
							valReportClient = reportClientWrapper.getInstantReportClient(atKey, url,iamServerURL);
						}else {
							valReportClient  = ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.getString("refreshtoken"),url,iamServerURL);
						}
						isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
					}catch(Exception e) {
						if(PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.PKIX_FAILED, true, e)) {
							commonUtil.createSSLCertificate(request,url);
							if(atKey != null){
								valReportClient = reportClientWrapper.getInstantReportClient(atKey, url,iamServerURL);
							}else {
								valReportClient  = ReportClientWrapper.getInstance().getInstantReportClient(oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.getString("refreshtoken"),url,iamServerURL);
							}
							isvalidStatus = valReportClient.isValidate(valReportClient.getURI(emailID));
						}else {
							throw e;
						}
					}
					if(isvalidStatus && dbID != null){
						// Works because saveConfigDetails reset the cached name first; the lookup
						// by the stored DBID then goes to the new host, and an empty result means
						// the workspace is not there.
						databaseNameFromNewHost = getZRDatabaseName(valReportClient);
						if(databaseNameFromNewHost == null||databaseNameFromNewHost.equals("")){
							isSameSetup = false;
						}else{
							ZRLogger.log(Level.INFO, "ZRConfigurator :: saveConfigDetails :: databaseNameFromNewHost {0}", databaseNameFromNewHost);	
						}
					}
					
					if(!isSameSetup || !isvalidStatus){
						throw it;
					}
				}catch(Exception ex){
					ZRLogger.log(Level.INFO,"Exception in Check host changes",ex);
					throw it;
				}
			}
		}
	}
	String getHostName(String url){
		String hostName = "";
		try{
			if(url!= null && !url.equals("")){
				int hostStartIndex = url.indexOf("://");
				if(hostStartIndex!=-1){
					hostName=url.substring(hostStartIndex+3);
				}
				if(hostName.lastIndexOf(":")!=-1){
					hostName = hostName.substring(0,hostName.lastIndexOf(":"));
				}
			}
			return hostName;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public void copyTemplateZreports() throws Exception
	{
		// The old working directory is deleted before the template is copied in, then the config
		// files and custom configurations are written on top.
		File template = new File(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+File.separator+".");
		File workingDirectory = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ""));
		if(workingDirectory.exists()){
		FileUtils.forceDelete(workingDirectory);
		}
		FileUtils.copyDirectoryToDirectory(template,workingDirectory);	
		commonUtil.copyingAdvancedAnalyticsConfigFiles();
		ZRUDFHandler.getInstance().writeCustomConfigurations();
	}
	
	/**
	 * Repopulating the Advanced Analytics configuration files and DB values
	 * @throws Exception
	 */
	public void repopulateZReportsandSync() throws Exception
	{
		// Files are restored first, then DB values, then the relationship config is processed.
		repopulateConfigurationFiles();
		//updating the configuration values of database
		repopulatingDBValues();
		AQBManager.getInstance().processRelationshipConfig();
		ZRLogger.log(Level.INFO,"Repopulating ConFiguration files has been Completed Successfully");
		zrHandler.populateUserAuditLog("ZAnalytics","Advanced Analytics Configurations Repopulated","Advanced Analytics Integration Configurations repopulated successfully", ErrorLogUtil.INFO, ErrorLogUtil.UNKNOWNACTION);
	}
	
	void repopulateConfigurationFiles() throws Exception{
		try{
		// If the copy fails and the helpdesk folder is missing, the folder is created and filled
		// from the reference folder.
		Files.copy(FileSystems.getDefault().getPath(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+ZRMEHandlerConstant.ZRMEMODULE_REFERENCE_PATH), FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)), StandardCopyOption.REPLACE_EXISTING);
		}catch(Exception e){
			File checkPath = new File(serverDir+ZRMEHandlerConstant.ZREPORTS+File.separator+MDHThreadLocal.getHelpdesk());														
			if(!checkPath.exists()){
				File createFolder = new File(serverDir + ZRMEHandlerConstant.ZREPORTS+File.separator+MDHThreadLocal.getHelpdesk());														
				createFolder.mkdir();
				File sourceFolder = new File(serverDir + ZRMEHandlerConstant.ZREPORTS+File.separator+"reference");
				FileUtils.copyDirectory(sourceFolder, createFolder);
			}
		}
		commonUtil.removingEntriesInZRMEModules_Copyfile();
		File tempFile = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,File.separator+"reference"+File.separator+"ZRMEModulesCopy_temp.xml"));
		if(tempFile.exists()){
			tempFile.delete();
		}

		File newModulesProcessedXML = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH));
		File newModulesXML =new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
		File referenceNewModulesXML =new File(serverDir+ZRMEHandlerConstant.ZREPORTS_TEMPLATE+ZRMEHandlerConstant.ZRME_NEWMODULES_PATH);
		// Only when the processed folder exists are the reference new-module files copied back and
		// the processed folder deleted.
		if(newModulesProcessedXML.isDirectory()){
			File newModuleXMLS[] = referenceNewModulesXML.listFiles();

			for(int i=0; i<newModuleXMLS.length; i++)
			{				
				Files.copy(FileSystems.getDefault().getPath(referenceNewModulesXML+File.separator+newModuleXMLS[i].getName()), FileSystems.getDefault().getPath(newModulesXML+File.separator+newModuleXMLS[i].getName()), StandardCopyOption.REPLACE_EXISTING);	
			}
			FileUtils.deleteDirectory(newModulesProcessedXML);
		}
		File  migrationXML = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
		if(migrationXML.exists()){
			FileUtils.deleteDirectory(migrationXML);
		}
		Files.copy(FileSystems.getDefault().getPath(serverDir+ZRMEHandlerConstant.ZREPORTS+File.separator+"reference"+File.separator+ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH), FileSystems.getDefault().getPath(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)), StandardCopyOption.REPLACE_EXISTING);
	}
	
	void repopulatingDBValues() throws Exception
	{
		// InitialSync is set to "false" and APLUSVersion to "3200".
		updateZReportsConfigurationDetails("Upgrade", "InitialSync", "false");
		updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", "3200");
		ArrayList<String> modulesToBeLeft = new ArrayList<String>();
		modulesToBeLeft.add("Request");
		if(!ServiceDeskUtil.isSCPLicense()){
			modulesToBeLeft.add("Tasks");
			modulesToBeLeft.add("WorkLog");
		}
		if(ServiceDeskUtil.isMSPLicense()){
			modulesToBeLeft.add("BillDetails");
		}
		// Unlike removeConfigValues, only unkept modules with no APINAME are deleted.
		Criteria c = new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(), QueryConstants.NOT_IN);
		c = c.and(new Criteria(Column.getColumn("DONotificationModule", "APINAME"), null, QueryConstants.EQUAL));
				
		ResourcesUtil.getInstance().delete(c);
		
		UpdateQuery updateQuery = new UpdateQueryImpl("DONotificationModule");
		updateQuery.setUpdateColumn("ISENABLED", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn("DONotificationModule", "NAME"), modulesToBeLeft.toArray(), QueryConstants.IN));
		zrHandler.executeUpdateQuery(updateQuery);
	}
	
	String getZROPIntegratedURL(){
		// Read straight from commonParams, so a missing key gives null, unlike getPropertyValue.
		return commonParams.getProperty("APLUS_SERVER_HOST");
	}
	
	String getZropUrlByCache()
	{
		// Requires a form cached by setZrConfigFormCache for the current helpdesk.
		return zrConfigFormCache.get(zrHandler.getCurrentHelpdeskID()).getURL();
	}
	/**
	 * checks whether the OAuth banner is to be shown for any active helpdesk
	 */
	public boolean showOAUTHAABanner(){
		boolean isBannerRequired = false;
		Long oldHelpDeskID = zrHandler.getCurrentHelpdeskID();
		try{
			// Each active helpdesk is loaded in turn; the first one with the banner flag set, not
			// ZROP, a DBID and no CredentialID returns true, and the original context is restored
			// in finally.
			for(Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet()){
				Long helpdeskID = (Long) keyObj;
				if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)){
					continue;
				}
				zrHandler.loadMDHDetails(helpdeskID);
				HashMap zrConfigData = getZRConfiguredValues();
				if(Boolean.valueOf((String)zrConfigData.get("showOauthAABanner")) &&  !Boolean.valueOf((String)zrConfigData.get("ZROP")) && zrConfigData.get("DBID") !=null && zrConfigData.get("CredentialID") == null){
					isBannerRequired  = true;
					break;
				}
			}
		}catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception throwed while trying to show Oauth AA Banner.. ",e);
		}finally{
			zrHandler.loadMDHDetails(oldHelpDeskID);
		}
		return isBannerRequired;
	}
	/**
	 * checks whether the request banner is to be shown for the current helpdesk
	 */
	public boolean showRequestAABanner(){
		Long helpDeskID = zrHandler.getCurrentHelpdeskID();
		try{
			// Retired or expired helpdesks and asset builds never show it; errors give false.
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpDeskID) || ServiceDeskUtil.getInstance().isAssetBuild()){
				return false;
			}
			HashMap zrConfigData = getZRConfiguredValues();
			if(Boolean.valueOf((String)zrConfigData.get("showRequestAABanner")) && zrConfigData.get("DBID") !=null){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			ZRLogger.log(Level.INFO,"Exception throwed while trying to show Oauth AA Banner.. ",e);
		}
		return false;
	}
	public boolean isDisableSSO() throws Exception{
		String aplusVersion = getZReportsConfigDetails("APLUSVersion"); 
		// A stored flag "true" in any case allows the change, so SSO can always be turned off
		// again.
		if(getZReportsConfigDetails("isSSOEnabled") != null && "True".equalsIgnoreCase(getZReportsConfigDetails("isSSOEnabled")))
		{
			return false;
		}
		else if(aplusVersion != null && new File(serverDir+SAMLConstants.PUBLIC_KEY_FILE).exists() && new File(serverDir+SAMLConstants.PRIVATE_KEY_FILE).exists() && Integer.parseInt(aplusVersion) >= 5060 ){
			return false;
		}
		return true;
		
	}
}
