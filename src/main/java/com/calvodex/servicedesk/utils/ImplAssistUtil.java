/*
 * Builds and tracks a guided implementation plan for the helpdesk portal bound to the current
 * thread. Questionnaire and per-module procedure JSON files are read from the custom
 * ProductTour/Implementation directory under the server root, and their ${key} placeholders are
 * translated from locale properties files. getQuestionnareFromModules returns the questions that
 * apply to the current portal. buildImplPlan then turns the admin's answers into HTML slides,
 * marks each with checkIfSettingConfigured, and stores them as ImplementationPlan_slides rows. A
 * shared map caches the ongoing plan id per helpdesk; it is filled by checkIfImplTourisConfigured
 * and buildImplPlan and cleared by removePlanfromCacheforPortal and markPlanAsCompleted, and most
 * methods need MDHThreadLocal to hold the current helpdesk and user.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide holder of the plan cache and helper logic; callers reach the single instance
 * through getInstance, so both maps below are shared by every request that uses it.
 */
public class ImplAssistUtil {

    private static ImplAssistUtil instance = null;
    /**
     * Maps the absolute helpdesk id to that portal's ongoing plan id, or to null when a lookup
     * found none. Lookups use containsKey, so a stored null still counts as a cached answer and
     * stops further database reads for that portal. The synchronized wrapper makes each single
     * get, put or remove atomic.
     */
    private final Map activeImplPlans = Collections.synchronizedMap(new HashMap());
    private static final Logger LOGGER = Logger.getLogger(ImplAssistUtil.class.getName());
    /**
     * Locale string to key/text map, consulted by getResourceMap before it reads any properties
     * file.
     */
    private final Map translationKeys = new HashMap();

    /**
     * Private so that instances come only from getInstance.
     */
    private ImplAssistUtil() {
    }

    /**
     * Creates the instance on the first call and hands the same object back on every later call.
     */
    public static ImplAssistUtil getInstance() {
        if (instance == null) {
            instance = new ImplAssistUtil();
        }
        return instance;
    }

    /**
     * Turns one option entry of a module JSON file into a slide object for the tour. The required
     * keys read before the try throw a JSONException out to the caller when missing; procedure and
     * time_required are read inside the try, so a failure there is printed and a partly filled
     * frame is returned. The method returns null only when the option lists portals and neither
     * the current portal's short name nor "all" is among them.
     */
    public JSONObject getSlideFromOption(JSONObject option) {
        // Slide template shared with getSlideUsingAnswers: an HTML slide with a centred title,
        // shown to the SDAdmin role; name, title and html are overwritten below.
        JSONObject slide_frame = new JSONObject("{ \"name\":\"\", \"title\":\"\", \"title_align\":\"center\", \"html\":\"\", \"alignment\":\"top\", \"type\":\"html\", \"SDAdmin\" : true, \"roles\" : [\"SDAdmin\"] }");
        String feature = option.getString("feature");
        String prerequisites = option.getString("prerequisite");
        String header = option.getString("Header");
        String esmURL = option.getString("ESM URL");
        String nonESMURL = option.getString("Non-ESM URL");

        try {
            // Short name of the portal whose helpdesk id is held in MDHThreadLocal; compared with
            // the option's portal list below.
            String currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
            if (option.has("portals")) {
                JSONArray portals = option.getJSONArray("portals");
                // With portals ["hr","all"] the slide is kept on every portal; with ["hr"] only
                // where the short name is hr. Options without a portals key apply everywhere.
                if (!portals.toList().contains(currentportal) && !portals.toList().contains("all")) {
                    return null; // skipping slides not for current portal
                }
            }

            // Section headings come from the current user's resource bundle, while the
            // prerequisite and procedure text from the option is inserted as given.
            SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
            // An empty prerequisite string yields only a procedure block; otherwise a
            // prerequisites block comes first. The data-id attributes mark the container, pre-req
            // and procedure sections of the markup.
            String procedure = "".equals(prerequisites) ? "<div class=\" tl pl10 pr10\" data-id=\"container\"><div data-id=\"procedure\"><h4>" + bnd.getString("sdp.common.procedure") + ":</h4>" + option.getString("procedure") + "</div></div>":
                "<div class=\" tl pl10 pr10\" data-id=\"container\"><div data-id=\"pre-req\"><h4> " + bnd.getString("sdp.common.prerequisites") + ":</h4>" + prerequisites + "</div><div data-id=\"procedure\"><h4>" + bnd.getString("sdp.common.procedure") + ":</h4>" + option.getString("procedure")+ "</div></div>";
            // getLong accepts a number or a numeric string; anything else throws and lands in the
            // catch below.
            Long time = option.getLong("time_required");
            slide_frame.put("name", feature);
            slide_frame.put("title", header);
            slide_frame.put("html", procedure);
            slide_frame.put("ESM URL", esmURL);
            slide_frame.put("Non-ESM URL", nonESMURL);
            // URL holds the ESM URL on an MDH setup and the non-ESM URL otherwise; both are also
            // kept under their own keys.
            if (MDHSettings.getInstance().isMDHSetup()) {
                slide_frame.put("URL", esmURL);	
            } else {
                slide_frame.put("URL", nonESMURL);
            }
            slide_frame.put("time", time);

        } catch (Exception e) {
            // Failures are only printed; the caller still receives the frame as filled so far.
            e.printStackTrace();
        }

        return slide_frame;
    }

    /**
     * Replaces each ${key} placeholder with its text for the current user's locale. Example: with
     * a=Email, "Set up ${a} now" becomes "Set up Email now"; a key with no entry is replaced by
     * the bare key, so "${zz}" becomes "zz". The matcher scans the original string while
     * replacements build up in a copy, and StringUtils.replace swaps every occurrence, so a
     * repeated placeholder is handled at its first match and later matches replace nothing.
     */
    public String translateString(String str) throws Exception {
        Locale locale = ResourcesUtil.getInstance().getLocale(MDHThreadLocal.getUserId());
        // The reluctant .*? stops at the first closing brace, so "${a}${b}" yields the two keys a
        // and b rather than one long key.
        Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
        Matcher matcher = pattern.matcher(str);
        String translatedString = str;
        while (matcher.find()) {
            String key = matcher.group(0);
            // substring(2, length - 1) strips the leading "${" and the trailing "}" to leave the
            // bare key.
            translatedString = StringUtils.replace(translatedString, key, getTranslatedKey(locale, key.substring(2, key.length() - 1)));
        }
        return translatedString;
    }

    /**
     * Looks the key up in the locale's resource map; when the map cannot be loaded the exception
     * is printed, the empty map is used, and the key itself comes back unchanged.
     */
    public String getTranslatedKey(Locale locale, String str) {
        HashMap resources = new HashMap();
        try {
            resources = getResourceMap(locale.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resources.containsKey(str)) {
            return (String) resources.get(str);
        } else {
            return str;
        }
    }

    /**
     * Returns the cached map for the locale string (Locale.toString form, such as fr_FR) when
     * present. Otherwise it loads implementation_assistant_<locale>.properties from the resources
     * directory, falling back to the en_US file when no file exists for that locale, and copies
     * the properties into a new HashMap.
     */
    private HashMap getResourceMap(String locale) throws Exception {
        if (translationKeys != null && translationKeys.containsKey(locale)) {
            return (HashMap) translationKeys.get(locale);
        }
        Properties properties = null;
        FileInputStream input = null;
        String resourcesPath = SDDataManager.getInstance().getRootDir() + File.separator + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator + "resources";
        String filePath = "";
        // A locale without its own file, such as de_DE when only the en_US file exists, is served
        // from the en_US file.
        boolean ifFileExist = CommonUtil.getInstance().isFileExist("implementation_assistant_" + locale + ".properties", resourcesPath);
        if (ifFileExist) {
            filePath = resourcesPath + File.separator + "implementation_assistant_" + locale + ".properties";
        } else {
            filePath = resourcesPath + File.separator + "implementation_assistant_en_US.properties";
        }
        try {
            input = new FileInputStream(filePath);
            properties = new Properties();
            properties.load(input);
        } catch (Exception e) {
            // A failed open or load is printed and properties stays null.
            e.printStackTrace(); 
        } finally {
            if (input != null) {
                // Closing happens in finally whether or not the load worked; an IOException from
                // close leaves this method, and getTranslatedKey catches it.
                input.close();
            }
        }
        HashMap locale_keys = new HashMap();

        // stringPropertyNames returns the keys whose keys and values are both strings, and each is
        // copied into the plain map handed back.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            locale_keys.put(key, value);
        }
        return locale_keys;
    }

    /**
     * Finds the first credential protocol whose name contains the given text, then reports whether
     * any credential uses that protocol id. The bridge class is loaded by reflection by name, and
     * any failure there or in the protocol read is thrown to the caller.
     */
    public Boolean checkIfCredentialLibraryisConfigured(String type) throws Exception {
        Boolean isConfigured = false;
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

        DataObject protocolDO =sdpBridge.getCredProtocolsDO();
        Iterator itr = protocolDO.getRows("Protocols");
        // Stays 0 when no protocol name matches, so the credential query then looks for
        // credentials with protocol id 0.
        int protocolId = 0;
        while (itr.hasNext()) {
            Row protRow = (Row) itr.next();
            String protocol = (String) protRow.get("PROTOCOLNAME");
            // Substring match: a type of "VMware" matches any protocol name containing that text,
            // and the break keeps the first match in row order.
            if (protocol.indexOf(type) != -1) {
                protocolId = ((Long) protRow.get("PROTOCOLID")).intValue();
                break;
            }
        }

        Criteria crit = new Criteria(new Column("Credentials", "PROTOCOLID"),protocolId, QueryConstants.EQUAL);
        // Only existence matters, so the fetch is capped by Range(0,2) and only three columns are
        // selected.
        DataObject credentialsDO = getTableDataObject("Credentials", new JSONArray(Arrays.asList("CREDENTIALID","NAME","PROTOCOLID")), crit, new Range(0,2), null);
        // containsTable together with !isEmpty means at least one credential row came back.
        if (credentialsDO.containsTable("Credentials") && !credentialsDO.isEmpty()) {
            isConfigured = true;
        }
        return isConfigured;
    }

    /**
     * results maps a module name to an array of answered questions; this returns the first one
     * whose numeric question_id, as text, equals sequence_id, so question_id 3 matches the key
     * "3". An absent module or no match gives an empty object, which callers test with
     * has("answers") rather than for null.
     */
    public JSONObject getResponseFromResults(JSONObject results, String module, String sequence_id) {
        JSONObject response = new JSONObject();
        if (results.has(module)) {
            JSONArray module_answers = results.getJSONArray(module);
            for (int i = 0; i < module_answers.length(); i++) {
                JSONObject question = module_answers.getJSONObject(i);
                // getInt throws when question_id is not numeric; entries without question_id are
                // passed over.
                if (question.has("question_id") && sequence_id.equals(String.valueOf(question.getInt("question_id")))) {
                    response = question;
                    break;
                }
            }
        }
        return response; 
    }

    /**
     * Builds slides for the selected option keys and their dependencies. Returns null for an empty
     * answer array, and also when any answer or dependency key is missing from options_set, which
     * throws away slides already built. Options excluded by their portal list or with an empty
     * procedure add no slide.
     */
    public JSONArray getSlideUsingAnswers(JSONObject options_set, JSONArray answers, String responseType) {
        
        if (answers.isEmpty()) {
            return null;
        }
        
        JSONArray slides = new JSONArray();
        // A copy of the answers, so dependencies can be appended without changing the caller's
        // array. With answers ["a"] where option a lists dependencies ["c"], the working list
        // becomes ["a","c"].
        JSONArray modified_answers = new JSONArray(answers.toString());
        String currentportal = null;
        try {
            // If the lookup throws, currentportal stays null and only options with no portal list
            // or with "all" pass the filter below.
            currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int ans_len = answers.length();
        // The bound is the original answer count, so dependencies of dependencies are not
        // expanded; a dependency listed by two answers is appended twice and so produces two
        // identical slides.
        for(int k = 0 ; k < ans_len ; k++) {
            if (options_set.has(answers.getString(k))) {
                JSONObject option = options_set.getJSONObject(answers.getString(k));
                if (option.has("dependencies")) {
                    JSONArray dependencies = option.getJSONArray("dependencies");
                    for(Object dep : dependencies) {
                        String dependency = (String) dep;
                        modified_answers.put(dependency);
                    }
                }
            }
        }

        int mod_len = modified_answers.length();
        for(int j = 0 ; j < mod_len ; j++) {
            
            JSONObject slide_frame = new JSONObject("{ \"name\":\"\", \"title\":\"\", \"title_align\":\"center\", \"html\":\"\", \"alignment\":\"top\", \"type\":\"html\", \"SDAdmin\" : true, \"roles\" : [\"SDAdmin\"] }");
            String procedure = "";
            String prerequisites = "";
            String feature = "";
            String header = "";
            Long time = 0L;
            String esmURL = "";
            String nonESMURL = "";
            String slide_code = "";
            
            // One unknown key ends the whole call with null.
            if (!options_set.has(modified_answers.getString(j))) {
                return null;
            }
            JSONObject opt_procedure = options_set.getJSONObject(modified_answers.getString(j));
            JSONArray portals;
            // portals is assigned only when the key exists; the short-circuit skips the list
            // checks for options without a portal list.
            if (!opt_procedure.has("portals") || (portals = opt_procedure.getJSONArray("portals")).toList().contains(currentportal) || portals.toList().contains("all")) {
                // These getString and getLong calls sit outside the try, so a missing key throws a
                // JSONException out of the method; procedure and slide_code are optional and
                // default to "".
                feature = opt_procedure.getString("feature");
                prerequisites = opt_procedure.getString("prerequisite");
                header = opt_procedure.getString("Header");
                esmURL = opt_procedure.getString("ESM URL");
                nonESMURL = opt_procedure.getString("Non-ESM URL");
                procedure = opt_procedure.optString("procedure");
                time = opt_procedure.getLong("time_required");
                slide_code = opt_procedure.optString("slide_code");
                // An empty procedure means the option produces no slide.
                if (!"".equals(procedure)) {
                    try {
                        SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
                        // Unlike getSlideFromOption, this markup has no data-id sections, adds an
                        // mt25 class to the procedure heading when prerequisites exist, and sets
                        // no URL key.
                        String content =  "".equals(prerequisites) ? "<div class=\" tl pl10 pr10\" data-id=\"container\" ><div><h4> " + bnd.getString("sdp.common.procedure") + ":</h4>" + procedure + "</div></div>"
                                : "<div class=\" tl pl10 pr10\"><div><h4> " + bnd.getString("sdp.common.prerequisites") + ":</h4>" + prerequisites + "</div><div><h4 class=\"mt25\">" + bnd.getString("sdp.common.procedure") + ":</h4>" + procedure + "</div></div>";
                        slide_frame.put("name", feature);
                        slide_frame.put("title", header);
                        slide_frame.put("html", content);
                        slide_frame.put("ESM URL", esmURL);
                        slide_frame.put("Non-ESM URL", nonESMURL);
                        slide_frame.put("time", time);
                        // The option's own slide_code travels on the slide; buildImplPlan takes it
                        // from there and removes it before storing the slide JSON.
                        if (!"".equals(slide_code)) {
                            slide_frame.put("slide_code", slide_code);
                        }
                        slides.put(slide_frame);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
               
        }

        return slides;
    }

    /**
     * Single-table select of the named columns, with optional criteria, range and sort. Returns
     * null when building or running the query throws (the exception is printed). getPlanStatus
     * turns that null into a DataAccessException; inside checkIfSettingConfigured a null result
     * ends in its outer catch, so the check reports false.
     */
    public DataObject getTableDataObject(String tablename, JSONArray columns, Criteria crit, Range range, SortColumn sortcol) {
        DataObject dObj = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tablename));
            for (Object obj : columns) {
                // Each element must be a column-name string; any other type fails the cast and
                // takes the null path above.
                String column = (String) obj;
                sql.addSelectColumn(Column.getColumn(tablename, column));
            }
            if (crit != null) {
                sql.setCriteria(crit);
            }
            if (range != null) {
                sql.setRange(range);
            }
            if (sortcol != null) {
                sql.addSortColumn(sortcol);
            }
            dObj = DataAccessUtil.getInstance().get(sql);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Maps a slide code to a check of whether that feature already looks set up; buildImplPlan
     * stores the answer as IS_CONFIGURED. Codes with no case, including "", fall through and
     * return false, and any exception, including a null result from getTableDataObject, is printed
     * and also returns false. Each query's range is sized to fetch just enough rows for its count
     * comparison, e.g. Range(0,5) with size > 4 for change types.
     */
    public Boolean checkIfSettingConfigured(String ftr_code) {
        Boolean isConfigured = false;
        try {
            // Used by both SLA checks: on an IT helpdesk more than four SLA rows are required,
            // elsewhere one is enough.
            Boolean isinIT = MDHSettings.getInstance().isITHelpdesk();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Loaded before the switch, so a failure to load this class makes every code, even
            // ones that never use the bridge, return false.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            switch (ftr_code) {
                case "userinfo":
                    DataObject usersObj = getTableDataObject("AaaLogin", new JSONArray(Arrays.asList("LOGIN_ID")), null, new Range(0, 5), null);
                    // True only with more than two login rows.
                    if (usersObj.containsTable("AaaLogin") && usersObj.size("AaaLogin") > 2) {
                        isConfigured = true;
                    }
                    break;
                case "userorg":
                    DataObject orgObj = getTableDataObject("SDOrganization", new JSONArray(Arrays.asList("ORG_ID", "NAME", "DESCRIPTION")), null, new Range(0, 2), null);
                    if (orgObj.containsTable("SDOrganization")) {
                        Row orgRow = orgObj.getFirstRow("SDOrganization");
                        // Counts as configured when either the name or the description of the
                        // first organisation row differs from the built-in default text; only that
                        // first row is examined.
                        if (!"My Org Inc".equals(orgRow.getString("NAME")) || !"IP, data, hosting and voice solutions provider".equals(orgRow.getString("DESCRIPTION"))) {
                            isConfigured = true;
                        }
                    }
                    break;
                case "userins":
                    DataObject portalObj = getTableDataObject("HelpDeskDetails", new JSONArray(Arrays.asList("ID")), null, new Range(0, 2), null);
                    // True only when more than one HelpDeskDetails row exists.
                    if (portalObj.containsTable("HelpDeskDetails") && portalObj.size("HelpDeskDetails") > 1) {
                        isConfigured = true;
                    }
                    break;
                case "userofc":
                    DataObject siteObj = getTableDataObject("SiteDefinition", new JSONArray(Arrays.asList("SITEID")), null, new Range(0, 1), null);
                    if (siteObj.containsTable("SiteDefinition") && !siteObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "usertechs":
                    // Fetches up to two technicians that have logins; more than one row means at
                    // least two such technicians exist.
                    DataObject techObj = getLoginExistTech(2);
                    if (techObj.containsTable("AaaUser") && techObj.size("AaaUser") > 1) {
                        isConfigured = true;
                    }
                    break;
                case "usersgs":
                    // Configured once the audit history holds at least one add operation on the
                    // support_group entity.
                    Criteria sgsCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"),
                            "support_group", QueryConstants.EQUAL);
                    sgsCrit = sgsCrit.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"),
                            "add", QueryConstants.EQUAL));
                    DataObject sgsObj = getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION")), sgsCrit, new Range(0, 1), null);
                    if (sgsObj.containsTable("AdminAuditHistory") && !sgsObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "userauthlocal":
                    isConfigured = AuthenticationUtil.isLocalAuthEnabled();
                    break;
                case "userauthAD":
                    isConfigured = AuthenticationUtil.isAdAuthEnabled();
                    break;
                case "userauthLDAP":
                    isConfigured = AuthenticationUtil.isLdapAuthEnabled();
                    break;
                case "userauthSAML":
                    isConfigured = SamlUtil.isSamlEnabled();
                    break;
                case "requestsla":
                    Criteria slacrit = new Criteria(new Column("SLADefinition", "ISSERVICESLA"),
                            false, QueryConstants.EQUAL);
                    // Example: on an IT helpdesk with five non-service SLAs, 5 > 4 gives true,
                    // while with four it stays false; on any other helpdesk a single SLA is
                    // enough.
                    int limit = isinIT ? 4 : 0;
                    DataObject slaObj = getTableDataObject("SLADefinition", new JSONArray(Arrays.asList("SLAID", "ISSERVICESLA")), slacrit, new Range(0, 5), null);
                    if (slaObj.containsTable("SLADefinition") && slaObj.size("SLADefinition") > limit) {
                        isConfigured = true;
                    }
                    break;
                case "requestservs":
                    Criteria servcrit = new Criteria(new Column("SLADefinition", "ISSERVICESLA"),
                            true, QueryConstants.EQUAL);
                    DataObject servsla = getTableDataObject("SLADefinition", new JSONArray(Arrays.asList("SLAID", "ISSERVICESLA")), servcrit, new Range(0, 1), null);
                    if (servsla.containsTable("SLADefinition") && !servsla.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestservtmplt":
                case "requestinc":
                    // requestservtmplt looks for catalog templates and requestinc for non-catalog
                    // ones; both ignore templates created by the system user.
                    Boolean iscatalog = !"requestinc".equals(ftr_code);
                    Criteria tempcrit = new Criteria(new Column("RequestTemplate_List", "CREATEDBY"),
                            sdUtil.getSystemUser(), QueryConstants.NOT_EQUAL);
                    tempcrit = tempcrit.and(new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), iscatalog, QueryConstants.EQUAL));
                    DataObject tempObj = getTableDataObject("RequestTemplate_List", new JSONArray(Arrays.asList("TEMPLATEID", "CREATEDBY", "IS_CATALOG_TEMPLATE")), tempcrit, new Range(0, 1), null);
                    if (tempObj.containsTable("RequestTemplate_List") && !tempObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestprmatrix":
                    DataObject prObj = getTableDataObject("PriorityMatrix", new JSONArray(Arrays.asList("PMID")), null, new Range(0, 1), null);
                    if (prObj.containsTable("PriorityMatrix") && !prObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestauto":
                    isConfigured = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "ENABLE_TECH_AUTO_ASSIGN");
                    break;
                case "requestbr":
                    // Configured once an audit entry exists for the request_business_rule entity
                    // in the incident_request module.
                    Criteria brCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"),
                            "request_business_rule", QueryConstants.EQUAL);
                    brCrit = brCrit.and(new Criteria(new Column("AdminAuditHistory", "MODULE"),
                            "incident_request", QueryConstants.EQUAL));
                    DataObject brObj = getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "MODULE")), brCrit, new Range(0, 1), null);
                    if (brObj.containsTable("AdminAuditHistory") && !brObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestffr":
                    Criteria ffrCrit1 = new Criteria(new Column("AdminAuditHistory", "ENTITY"),
                            "ffr", QueryConstants.EQUAL);
                    ffrCrit1 = ffrCrit1.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"), "add", QueryConstants.EQUAL));
                    ffrCrit1 = ffrCrit1.and(new Criteria(new Column("AdminAuditHistory", "MODULE"), "incident_", 20));
                    DataObject ffrObj = getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION", "MODULE")), ffrCrit1, new Range(0, 1), null);
                    if (ffrObj.containsTable("AdminAuditHistory") && !ffrObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestbychat":
                    // Outside a service desk build this check leaves the result false.
                    if (sdUtil.isServiceDeskBuild()) {
                        isConfigured = sdpBridge.checkIfINCLUDEEXCLUDESGConfigured();
                    }
                    break;
                case "requestbymail":
                    String incoming = MailUtilities.getInstance().getIncomingMailAliases();
                    // Any non-empty alias string counts; null or empty leaves false.
                    if (incoming != null && !incoming.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestbyweb":
                    // Boolean.valueOf gives false for null or any text other than "true" in any
                    // case, and then the check stops at false; otherwise a selected dashboard
                    // whose LASTUPDATEDBY is not "0" is required.
                    Boolean isoldsetup = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG"));
                    if (!isoldsetup) {
                        isConfigured = false;
                        break;
                    }
                    Criteria dashCrit1 = new Criteria(new Column("CreatorDashboard","ISSELECTED"),
                        true, QueryConstants.EQUAL);
                    dashCrit1 = dashCrit1.and(new Criteria(new Column("CreatorDashboard","LASTUPDATEDBY"),
                            "0", QueryConstants.NOT_EQUAL));
                   DataObject dashObj = getTableDataObject("CreatorDashboard", new JSONArray(Arrays.asList("ID", "LASTUPDATEDBY", "ISSELECTED")), dashCrit1, new Range(0, 2), null);
                   if (dashObj.containsTable("CreatorDashboard") && !dashObj.isEmpty()) {
                       isConfigured = true;
                   }
                   
                    
                    break;
                case "requestmails":
                    DataObject grpObj = getTableDataObject("Queue_Email", new JSONArray(Arrays.asList("QUEUEEMAILID")), null, new Range(0, 1), null);
                    if (grpObj.containsTable("Queue_Email") && !grpObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "requestmaintain":
                    Criteria maincrit = new Criteria(new Column("MaintenanceDetails", "CREATEDBY"),
                            sdUtil.getSystemUser(), QueryConstants.NOT_EQUAL);
                    DataObject mainObj = getTableDataObject("MaintenanceDetails", new JSONArray(Arrays.asList("MAINTENANCEID", "CREATEDBY")), maincrit, new Range(0, 2), null);
                    if (mainObj.containsTable("MaintenanceDetails") && !mainObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "prblmmgmt":
                    DataObject problemObj = getTableDataObject("Problem", new JSONArray(Arrays.asList("PROBLEMID")), null, new Range(0, 1), null);
                    if (problemObj.containsTable("Problem") && !problemObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "changemgmt":
                    DataObject changeObj = getTableDataObject("ChangeDetails", new JSONArray(Arrays.asList("CHANGEID")), null, new Range(0, 1), null);
                    if (changeObj.containsTable("ChangeDetails") && !changeObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "changeflow":
                    // Needs at least one workflow, not created by the system user, whose entity
                    // name is change.
                    DataObject flowObj = getWorkflowTableDO("change");
                    if (flowObj.containsTable("Workflow") && flowObj.size("Workflow") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changetmplt":
                    Criteria tmpltcrit = new Criteria(new Column("ChangeTemplate", "CREATEDBY"),
                            sdUtil.getSystemUser(), QueryConstants.NOT_EQUAL);
                    DataObject tmpltObj = getTableDataObject("ChangeTemplate", new JSONArray(Arrays.asList("TEMPLATEID", "CREATEDBY")), tmpltcrit, new Range(0, 1), null);
                    if (tmpltObj.containsTable("ChangeTemplate") && tmpltObj.size("ChangeTemplate") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changetype":
                    DataObject typeObj = getTableDataObject("ChangeTypeDefinition", new JSONArray(Arrays.asList("CHANGETYPEID")), null, new Range(0, 5), null);
                    // Needs five or more change types, since up to five rows are fetched and the
                    // count must exceed four.
                    if (typeObj.containsTable("ChangeTypeDefinition") && typeObj.size("ChangeTypeDefinition") > 4) {
                        isConfigured = true;
                    }
                    break;
                case "changesla":
                    // Same split as requestsla: more than four change SLAs on an IT helpdesk, at
                    // least one elsewhere.
                    int slalimit = isinIT ? 4 : 0;
                    DataObject cslaObj = getTableDataObject("ChangeSLADef", new JSONArray(Arrays.asList("SLAID")), null, new Range(0, 5), null);
                    if (cslaObj.containsTable("ChangeSLADef") && cslaObj.size("ChangeSLADef") > slalimit) {
                        isConfigured = true;
                    }
                    break;
                case "changeudf":
                    // A single ColumnAliases row for the Change_Fields table is enough.
                    Criteria udfcrit = new Criteria(new Column("ColumnAliases", "TABLENAME"),
                            "Change_Fields", QueryConstants.EQUAL);
                    DataObject udfObj = getTableDataObject("ColumnAliases", new JSONArray(Arrays.asList("COLUMNALIASESID", "TABLENAME")), udfcrit, new Range(0, 1), null);
                    if (udfObj.containsTable("ColumnAliases") && udfObj.size("ColumnAliases") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "changestatus":
                    Criteria statusCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"),
                            "change_status", QueryConstants.EQUAL);
                    statusCrit = statusCrit.and(new Criteria(new Column("AdminAuditHistory", "OPERATION"), "add", QueryConstants.EQUAL));
                    DataObject statusObj = getTableDataObject("AdminAuditHistory", new JSONArray(Arrays.asList("HISTORYID", "ENTITY", "OPERATION")), statusCrit, new Range(0, 1), null);
                    if (statusObj.containsTable("AdminAuditHistory") && !statusObj.isEmpty()) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc1":
                    // The whole comma-containing text is one device type name matched exactly by
                    // EQUAL; it is not split into separate types.
                    isConfigured = checkIfDeviceTypeIsDiscovered("Windows,Linux,Mac");
                    break;
                case "assetdisc2":
                    if (checkIfCredentialLibraryisConfigured("Telnet/SSH")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc3":
                    isConfigured = checkIfDeviceTypeIsDiscovered("Solaris,AIX and HP-UX");
                    break;
                case "assetdisc4":
                    // Either SNMP protocol family with a stored credential counts.
                    if (checkIfCredentialLibraryisConfigured("SNMP V1/V2") || checkIfCredentialLibraryisConfigured("SNMP V3")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc5":
                    isConfigured = checkIfDeviceTypeIsDiscovered("SNMP supported Network Devices (Printer, Router,Switch etc");
                    break;
                case "assetdisc6":
                    if (checkIfCredentialLibraryisConfigured("VMware")) {
                        isConfigured = true;
                    }
                    break;
                case "assetdisc7":
                    isConfigured = checkIfDeviceTypeIsDiscovered("VMware");
                    break;
                case "assetdisc8":
                    isConfigured = checkIfDeviceTypeIsDiscovered("Cisco IP Phone");
                    break;
                case "assetdisc9":
                    DataObject sftObj = getTableDataObject("SoftwareList", new JSONArray(Arrays.asList("SOFTWAREID")), null, new Range(0, 1), null);
                    if (sftObj.containsTable("SoftwareList") && sftObj.size("SoftwareList") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "assetnonit":
                    DataObject assetObj = getTableDataObject("DiscoveryConfiguration", new JSONArray(Arrays.asList("NETWORKID")), null, new Range(0, 1), null);
                    if (assetObj.containsTable("DiscoveryConfiguration") && assetObj.size("DiscoveryConfiguration") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "cmdbsetup":
                    DataObject cmdbObj = getTableDataObject("RelationshipView", new JSONArray(Arrays.asList("ID")), null, new Range(0, 1), null);
                    if (cmdbObj.containsTable("RelationshipView") && cmdbObj.size("RelationshipView") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "surveysetup":
                    Criteria sur_crit = new Criteria(new Column("Survey_Main", "TYPEID"), Integer.valueOf(4), QueryConstants.NOT_EQUAL);
                    DataObject surveyObj = getTableDataObject("Survey_Main", new JSONArray(Arrays.asList("SURVEYID", "TYPEID")), sur_crit, new Range(0, 1), null);
                    if (surveyObj.containsTable("Survey_Main") && surveyObj.size("Survey_Main") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "surveyperiodic":
                    // Same table as surveysetup with the TYPEID comparison reversed, so each
                    // survey row counts for exactly one of the two codes.
                    Criteria per_crit = new Criteria(new Column("Survey_Main", "TYPEID"), Integer.valueOf(4), QueryConstants.EQUAL);
                    DataObject per_surveyObj = getTableDataObject("Survey_Main", new JSONArray(Arrays.asList("SURVEYID", "TYPEID")), per_crit, new Range(0, 1), null);
                    if (per_surveyObj.containsTable("Survey_Main") && per_surveyObj.size("Survey_Main") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "releasemgmt":
                    DataObject releaseObj = getWorkflowTableDO("release");
                    if (releaseObj.containsTable("Workflow") && releaseObj.size("Workflow") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "purchasesetup":
                    DataObject purObj = getTableDataObject("PurchaseRequest", new JSONArray(Arrays.asList("REQUESTID")), null, new Range(0, 1), null);
                    DataObject poObj = getTableDataObject("PurchaseOrder", new JSONArray(Arrays.asList("PURCHASEORDERID")), null, new Range(0, 1), null);
                    // Either a purchase request or a purchase order is enough; both queries run
                    // before the test.
                    if (purObj.containsTable("PurchaseRequest") && purObj.size("PurchaseRequest") > 0) {
                        isConfigured = true;
                    } else if (poObj.containsTable("PurchaseOrder") && poObj.size("PurchaseOrder") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "contractsetup":
                    DataObject contObj = getTableDataObject("MaintenanceContract", new JSONArray(Arrays.asList("CONTRACTID")), null, new Range(0, 1), null);
                    if (contObj.containsTable("MaintenanceContract") && contObj.size("MaintenanceContract") > 0) {
                        isConfigured = true;
                    }
                    break;
                case "generalmsteams":
                    isConfigured =sdpBridge.getIsIntegrationServiceEnabled("msTeams");
                    break;
                case "generalmscal":
                    isConfigured = sdpBridge.getIsIntegrationServiceEnabled("msCalendar");
                    break;
                case "generalreqarc":
                    // Both settings default to "false" when unset; either the archive schedule or
                    // the request-deletion schedule being on counts.
                    Boolean isDataArchConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_ARCHIVE", "SDARCHIVE", "false"));
                    Boolean isDataDelConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION", "false"));
                    if (isDataArchConfigured || isDataDelConfigured) {
                        isConfigured = true;
                    }
                    break;
                case "generaloutlook":
                    isConfigured = sdpBridge.getIsIntegrationServiceEnabled("outlookOffice");
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Fetches at most one workflow, not created by the system user, joined to the entity whose
     * name equals module. Exceptions go to the caller, which inside checkIfSettingConfigured means
     * false.
     */
    private DataObject getWorkflowTableDO(String module) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Workflow"));
        sql.addJoin(new Join("Workflow", "SDPOD_Entity", new String[]{"MODULEID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        sql.addSelectColumn(Column.getColumn("Workflow", "MODULEID"));
        sql.addSelectColumn(Column.getColumn("Workflow", "CREATEDBY"));
        sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "ID"));
        sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "NAME"));
        Criteria changecrit = new Criteria(new Column("Workflow", "CREATEDBY"),
            ServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL);
        changecrit = changecrit.and(new Criteria(new Column("SDPOD_Entity", "NAME"),
            module, QueryConstants.EQUAL));
        sql.setCriteria(changecrit);
        sql.setRange(new Range(0, 1));
        return DataAccessUtil.getInstance().get(sql);
    }
    /**
     * Returns up to number users, sorted by first name, that have a login row and a
     * PortalTechnicians entry. The inner join on PortalTechnicians drops rows whose left-joined
     * PortalUsers side is empty, so the left joins end up requiring the whole chain. Read through
     * ResourcesUtil rather than DataAccessUtil.
     */
    private DataObject getLoginExistTech(int number) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        sq.setRange(new Range(0, number));
        return ResourcesUtil.getInstance().get(sq);
    }

    /**
     * True when at least one resource has discovery details pointing to a device type with exactly
     * this name. The criterion on DeviceTypes discards rows where the left joins found nothing,
     * and any query failure is printed and returns false.
     */
    private Boolean checkIfDeviceTypeIsDiscovered(String deviceType) {
        Boolean isConfigured = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addJoin(new Join("Resources", "DiscoveryDetails", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("DiscoveryDetails", "DeviceTypes", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("DeviceTypes", "DEVICETYPE"));
        Criteria deviceCrit = new Criteria(new Column("DeviceTypes", "DEVICETYPE"), deviceType, QueryConstants.EQUAL);
        sql.setCriteria(deviceCrit);
        sql.setRange(new Range(0, 1));
        try {
            DataObject assets = DataAccessUtil.getInstance().get(sql);
            if (assets.containsTable("Resources") && !assets.isEmpty()) {
                isConfigured = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigured;
    }

    /**
     * Returns the ongoing plan id for the current helpdesk, or null when it has none. Once an
     * answer, including "no plan", is cached for the portal, it is reused with no database read
     * until removePlanfromCacheforPortal, markPlanAsCompleted or buildImplPlan changes the entry.
     * When the query throws nothing is cached and null is returned.
     */
    public Long checkIfImplTourisConfigured() {
	// The absolute helpdesk id is both the cache key and the HELPDESKID value searched for;
	// buildImplPlan and removePlanfromCacheforPortal use the same form.
	Long portalID = Math.abs(MDHThreadLocal.getHelpdesk().longValue());
	if (activeImplPlans.containsKey(portalID)) {
		return (Long) activeImplPlans.get(portalID);
	}
	Long planID = null;
	try {
	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImplementationPlan_slides"));
	    // The query starts from the slide table, so a plan is found only once it has at least one
	    // slide row; a plan without slides is reported as no plan.
	    sql.addJoin(new Join("ImplementationPlan_slides", "ImplementationPlan", new String[]{"PLANID"}, new String[]{"ID"}, Join.LEFT_JOIN));
	    sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "ID"));
	    sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "PLANID"));
	    sql.addSelectColumn(Column.getColumn("ImplementationPlan_slides", "SLIDE_CODE"));
	    sql.addSelectColumn(Column.getColumn("ImplementationPlan", "ID"));
	    sql.setRange(new Range(0, 1));
	    Criteria crit = new Criteria(new Column("ImplementationPlan", "HELPDESKID"), portalID, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(new Column("ImplementationPlan", "STATUS"), "ongoing", QueryConstants.EQUAL));
	    sql.setCriteria(crit);

	    DataObject slides = DataAccessUtil.getInstance().get(sql);
	    if (slides.containsTable("ImplementationPlan_slides") && !slides.isEmpty()) {						
		// With Range(0,1) only the first matching slide row is read, and its PLANID is the plan
		// reported.
		planID = slides.getFirstRow("ImplementationPlan_slides").getLong("PLANID");
		activeImplPlans.put(portalID, planID);
	    } else {
		// Records the absence of a plan so later calls for this portal skip the query.
		activeImplPlans.put(portalID, null);
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return planID;
    }

	public void removePlanfromCacheforPortal() {
		// Dropping the entry makes the next checkIfImplTourisConfigured call read the database
		// again.
		Long portalID = Math.abs(MDHThreadLocal.getHelpdesk().longValue());
		activeImplPlans.remove(portalID);		
	}

    /**
     * Sets the plan's status to completed through the entity update API and then drops the
     * portal's cache entry. The entry is dropped after the call returns, whatever its result; if
     * the call throws, the exception is printed and the entry stays.
     */
    public void markPlanAsCompleted(Long planID) {
	try {
            JSONObject update_json = new JSONObject();
            update_json.put("status", "completed");

            APIResult status_update = SDPAPIUtil.invokeUpdateAPI("impl_plan", planID, null, update_json, null,
                    false, false, false, false, null, false, true).result;

            removePlanfromCacheforPortal();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the modules in a fixed order, reads <Module>.json for each and collects slides.
     * Default entries always yield a slide unless their portal list excludes the portal, dependent
     * entries are reached only through MAQ answers, and other entries yield slides from the
     * matching answer in results. With no slides it returns an empty array and touches nothing;
     * otherwise it replaces the plan's stored slides and caches planID for the current helpdesk.
     * The returned array holds one group per processed module, including groups with no slides.
     */
    public JSONArray buildImplPlan(JSONObject results, String planID) throws Exception {
        CommonUtil cmUtil = CommonUtil.getInstance();
        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator;
        JSONArray impl_tour = new JSONArray();
        JSONArray tour_slides = new JSONArray();
        // This order fixes the order of groups in the returned tour; General comes last.
        JSONArray modules = new JSONArray(Arrays.asList("UserManagement", "Requests", "Problems", "Changes", "Releases", "Assets", "CMDB", "Purchase", "Contracts", "Survey", "General"));
        int total_slide_count = 0;
        MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
        for (Object obj : modules) {
	    // Restarts for every module, so ORDERID is a slide's position within its module.
	    long order_count = 0;
            String module = (String) obj;
            if (!results.has(module)) {
                // Modules absent from results are skipped, except General on the default helpdesk,
                // whose default entries need no answer. Example: results without General on the
                // default helpdesk still builds the General group.
                if(!"General".equals(module) || !MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
		    continue;
		}
            }
            JSONObject module_tour = new JSONObject("{ \"name\": \"" + module + "\", \"type\":\"group\", \"data\": []}");
            String json_path = buildPath + module + ".json";
            JSONObject module_json = cmUtil.readJSONFile(json_path);

            List<String> sortedKeys = new ArrayList(module_json.keySet());
            Collections.sort(sortedKeys);

            JSONObject module_procedure = new JSONObject();

            for (String key : sortedKeys) {
                module_procedure.put(key, module_json.get(key));
            }

            for (Object key : module_procedure.keySet()) {
                String sequence_id = (String) key;

                // Each entry's type picks the path: default, dependent, or answer-driven for
                // anything else.
                JSONObject options_set = module_procedure.getJSONObject(sequence_id);
                String q_type = options_set.getString("type");
                if ("default".equals(q_type)) {
                    JSONObject slide = getSlideFromOption(options_set.getJSONObject("default"));
                    if (slide == null) {
                        continue;
                    }
                    JSONObject temp = new JSONObject();
                    temp.put("module", module);
                    temp.put("slide_code", options_set.optString("slide_code"));
                    // Time is carried as text here and parsed back with getLong when the row is
                    // built.
                    temp.put("time", slide.optString("time"));
                    temp.put("slide", slide.toString());
		    temp.put("order_id", order_count);
                    // Default slides are checked with the entry's own slide_code.
                    temp.put("is_configured", checkIfSettingConfigured(options_set.optString("slide_code")));
		    order_count++;
                    tour_slides.put(temp);
                    module_tour.getJSONArray("data").put(slide);
                    total_slide_count++;
                    continue;
                } else if ("dependent".equals(q_type)) {
                    // Dependent entries are added only as dependencies of MAQ answers in
                    // getSlidesForMultiAnswerQuestion.
                    continue;
                }

                JSONObject q_response = getResponseFromResults(results, module, sequence_id);
                JSONArray answers = null;

                // A question with no recorded answers adds no slides.
                if (q_response.has("answers")) {
                    answers = q_response.getJSONArray("answers");
                    String responseType = q_response.getString("type");

                    Boolean has_more = true;
                    long counter = 0;
                    long len = answers.length();

                    // only MSQ answers are handled one by one; other types are processed in a single pass
                    while (has_more && len != 0) {
                        // MSQ takes one answer per pass: for ["a","b"], pass 0 uses ["a"], pass 1
                        // uses ["b"], and counter 2 equal to len ends the loop. MCQ and MAQ finish
                        // after one pass. Any other type reaches the else branch with an empty
                        // msq_answer array, for which getSlideUsingAnswers returns null, so no
                        // slides are added.
                        has_more = "MSQ".equals(responseType) ;
                        JSONArray result_slides = new JSONArray();
                        if ("MAQ".equals(responseType)) {
                            // answers cannot be empty here because of the len != 0 guard, so this
                            // does not return null.
                            result_slides = getSlidesForMultiAnswerQuestion(options_set, answers, module_procedure);
                        } else {
			    JSONArray msq_answer = new JSONArray();
			    if("MSQ".equals(responseType)) {
				msq_answer.put(answers.get((int)counter));				
			    }
                            // MCQ passes the whole answer array at once, while MSQ passes the
                            // single answer picked above.
                            JSONArray response_slides = "MCQ".equals(responseType) ? getSlideUsingAnswers(options_set, answers, responseType) : getSlideUsingAnswers(options_set, msq_answer, responseType);
                            if (response_slides != null && !response_slides.isEmpty()) {
                                for (Object slide : response_slides) {
                                    result_slides.put(slide);
                                }
                            }
                        }

                        for (Object sl : result_slides) {
                            JSONObject slide = (JSONObject) sl;
                            if (slide != null) {
                                JSONObject temp = new JSONObject();
                                String slideCode = "";
                                // A slide-level slide_code, set by getSlideUsingAnswers or the MAQ
                                // path, takes precedence and is removed from the slide before it
                                // is stored; otherwise the entry's slide_code is used.
                                if (slide.has("slide_code")) {
                                    slideCode = slide.optString("slide_code");
                                    temp.put("slide_code", slideCode);
                                    slide.remove("slide_code");
                                } else {
                                    slideCode = options_set.optString("slide_code");
                                    temp.put("slide_code", slideCode);
                                }
                                temp.put("module", module);
                                temp.put("time", slide.optString("time"));
                                temp.put("slide", slide.toString());
				temp.put("order_id", order_count);
                                // Each stored slide is checked with the code it is saved under, so
                                // IS_CONFIGURED matches SLIDE_CODE.
                                temp.put("is_configured", checkIfSettingConfigured(slideCode));
				order_count++;
                                tour_slides.put(temp);
                                module_tour.getJSONArray("data").put(slide);
                                total_slide_count++;

                            }

                        }
                        counter++;
                        has_more = has_more && counter < len;
                    }

                }
            }

            impl_tour.put(module_tour);
        }
        // Without slides no stored rows are deleted or added and the cache is left as it was.
        if(total_slide_count == 0) {
            return new JSONArray();
        }

        // The plan's existing slides are deleted first so the rebuild replaces them. planID must
        // be a numeric string, or Long.valueOf throws; if this call throws, nothing new is
        // inserted.
        APIResult del = SDPAPIUtil.invokeConvenienceOperation("impl_plan", Long.valueOf(planID), null, EntityOperation.DELETE, null,
                ServiceDeskUtil.getInstance().getUserId(), "delete_slides", null, true, true, false, false, null, true).result;

        // All rows go into one DataObject and are written by a single add call.
        DataObject slidesObj = DataAccessUtil.getInstance().constructDataObject();

        for (Object obj : tour_slides) {
            JSONObject slide = (JSONObject) obj;
            Row row = new Row("ImplementationPlan_slides");
            row.set("PLANID", Long.valueOf(planID));
            row.set("MODULE", slide.getString("module"));
            row.set("SLIDE_CODE", slide.getString("slide_code"));
            // getLong parses the time text stored above; a slide without a time gives "" and makes
            // this throw.
            row.set("TIME", Long.valueOf(slide.getLong("time")));
            row.set("IS_CONFIGURED", Boolean.valueOf(slide.getBoolean("is_configured")));
            row.set("SLIDE_JSON", slide.getString("slide"));
	        row.set("ORDERID", Long.valueOf(slide.getLong("order_id")));
            slidesObj.addRow(row);
        }

        ResourcesUtil.getInstance().add(slidesObj);
        // Marks the plan as active for the current helpdesk under the same absolute-id key that
        // checkIfImplTourisConfigured reads.
        activeImplPlans.put(Math.abs(MDHThreadLocal.getHelpdesk().longValue()),Long.valueOf(planID));

        return impl_tour;
    }

    /**
     * Maps a questionnaire module name to an enabled-module check. UserManagement, Requests,
     * Survey and General always pass; Releases and Changes both follow ChangeModule. Names with no
     * case, and any exception, give false.
     */
    public Boolean checkIfModuleSupported(String module) {
        Boolean isSupported = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            switch (module) {
                case "UserManagement":
                case "Requests":
                case "Survey":
                case "General":
                    isSupported = true;
                    break;
                case "Assets":
                    isSupported = sdUtil.isModuleEnabled("Assets");
                    break;
                case "Problems":
                    isSupported = sdUtil.isModuleEnabled("ProblemModule");
                    break;
                case "Purchase":
                    isSupported = sdUtil.isModuleEnabled("Purchase");
                    break;
                case "Releases":
                    isSupported = sdUtil.isModuleEnabled("ChangeModule");
                    break;
                case "CMDB":
                    isSupported = sdUtil.isModuleEnabled("CMDBModule");
                    break;
                case "Contracts":
                    isSupported = sdUtil.isModuleEnabled("Contracts");
                    break;
                case "Changes":
                    isSupported = sdUtil.isModuleEnabled("ChangeModule");
                    break;
                case "ServiceCatalog":
                    isSupported = sdUtil.isModuleEnabled("ServiceCatalog");
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSupported;
    }

    /**
     * For each selected option found in options_set, reads its dependencies and adds a slide for
     * every dependency key that names a dependent entry of the same module, tagging it with that
     * entry's slide_code. Unknown answers and keys of other types are passed over, and a
     * dependency listed by two answers yields two slides. Returns null for empty answers.
     */
    private JSONArray getSlidesForMultiAnswerQuestion(JSONObject options_set, JSONArray answers, JSONObject module_procedure) throws Exception {
        if (answers.isEmpty()) {
            return null;
        }
        JSONArray multiSlides = new JSONArray();
        
	int ans_len = answers.length();
	for(int j = 0 ; j < ans_len ; j++) {
	    if (options_set.has(answers.getString(j))) {
            // dependencies is required here; an option without it throws a JSONException to
            // buildImplPlan.
            JSONArray dependencies = options_set.getJSONObject(answers.getString(j)).getJSONArray("dependencies");
	        int dep_len = dependencies.length();
            	for(int i = 0 ; i < dep_len ; i++) {
                    // Dependencies are looked up among the module's question entries, not among
                    // the options of this question.
                    JSONObject dep_slideJSON = module_procedure.has(dependencies.getString(i)) ? module_procedure.getJSONObject(dependencies.getString(i)) : null;
                    if (dep_slideJSON != null && "dependent".equals(dep_slideJSON.getString("type"))) {
                        // getSlideFromOption returns null when the portal list excludes the
                        // current portal, and such slides are left out.
                        JSONObject slide_json = getSlideFromOption(dep_slideJSON.getJSONObject("dependent"));
                        if (slide_json != null) {
                            slide_json.put("slide_code", dep_slideJSON.getString("slide_code"));
                            multiSlides.put(slide_json);
                        }
                    }
                }
    		}
	    }
	    return multiSlides;
	}

    /**
     * Reads implquestionnare.json and, for each module in the allowed list that the caller also
     * passed and the file defines, returns the portal-filtered, translated questions with an order
     * number. Order numbers follow the allowed list and count only modules that are kept: passing
     * ["Survey","Requests"] gives Requests order 0 and Survey order 1. Names outside the list,
     * including General, are ignored.
     */
    public JSONObject getQuestionnareFromModules(JSONArray modules) throws Exception {

        CommonUtil cmUtil = CommonUtil.getInstance();
        JSONArray allowed_modules = new JSONArray(Arrays.asList("UserManagement", "Requests", "Problems", "Changes", "Releases", "Assets", "CMDB", "Purchase", "Contracts", "Survey"));
        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "Implementation" + File.separator;
        JSONObject slides = cmUtil.readJSONFile(buildPath + "implquestionnare.json");
        JSONObject questionnare = new JSONObject();
        String currentportal = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
        int count = 0 ;
        ArrayList mod_list = (ArrayList) modules.toList();
        for (Object mod : allowed_modules) {
            String module = (String) mod;
            if (mod_list.contains(module) ) {
		if(slides.has(module)) {
	                JSONArray module_questions = translateQuestions(slides.getJSONArray(module),currentportal);
	                // A module left with no questions gets no entry and does not use up an order
	                // number.
	                if(module_questions.isEmpty()) {
	                    // no questions apply to the current portal
	                    continue;
	                }
	                questionnare.put(module, new JSONObject().put("questions", module_questions).put("order", count));
	                count++;
		}
            }
        }
        
        return questionnare;
    }

    /**
     * Keeps the questions whose portal list includes the portal or "all" (or that have no list),
     * and translates the Question text and every option value through translateString. The
     * question and option objects are changed in place and collected into a new array. Any
     * exception stops the loop: it is printed and only the questions finished so far are returned.
     */
    private JSONArray translateQuestions(JSONArray questions,String portal) {
        JSONArray translated_questions = new JSONArray();
        try {
            for (Object que : questions) {
                JSONObject question = (JSONObject) que;
                if (question.has("portals")) {
                    JSONArray portals = question.getJSONArray("portals");
                    if (!(portals.toList().contains(portal) || portals.toList().contains("all"))) {
                        // skip this question
                        continue;
                    }
                }
                JSONArray options = question.getJSONArray("options");
                String ques_string = translateString(question.getString("Question"));
                JSONArray translated_opts = new JSONArray();
                for (Object opt : options) {
                    JSONObject option = (JSONObject) opt;
                    JSONArray keys = option.names();
                    for (Object k : keys) {
                        String key = (String) k;
                        // Only the values are translated; option keys stay as they are, and
                        // getString needs every value to be text.
                        option.put(key, translateString(option.getString(key)));
                    }
                    translated_opts.put(option);
                }
                question.put("Question", ques_string);
                question.put("options", translated_opts);
                translated_questions.put(question);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return translated_questions;
    }

	/**
	 * Returns the plan's STATUS, or null when no row matches the id. A failed read throws.
	 */
	public String getPlanStatus(Long planID) throws DataAccessException {
		String status = null;
		Criteria crit = new Criteria(new Column("ImplementationPlan", "ID"), planID, QueryConstants.EQUAL);
		// No range or sort is passed; the id criterion selects the plan row.
		DataObject planDO = getTableDataObject("ImplementationPlan", new JSONArray(Arrays.asList("ID", "STATUS")), crit, null, null);
		// A null here means getTableDataObject caught a failure, as opposed to an empty result,
		// which yields a null status.
		if(planDO == null) {
			throw new DataAccessException("Unable to read the status of plan " + planID);
		}
		if(planDO.containsTable("ImplementationPlan") && !planDO.isEmpty()) {
			Row plan_row =  planDO.getFirstRow("ImplementationPlan");
			status =  plan_row.getString("STATUS");
		}
		return status;
	}

}
