/*
 * Manages report-backed dashboard widgets: it creates, edits, deletes and lists them, decides
 * which add and edit actions a report page shows, and works out how many widget slots remain on
 * each dashboard tab. Widget data lives in Widgets and ReportWidget rows, which lookups read from
 * a shared cached DataObject (getWidgetConfigurationFromCache) and filter in memory, while writes
 * go through ResourcesUtil. A save first normalises the tab name through getDefaultDashboardName,
 * then checks capacity, then applies the visibility rules, and only then writes rows and a system
 * log entry. Listing merges the user's own widgets with other users' public ones up to one global
 * limit, and shapes each into a property map whose key names depend on WidgetOptions. Custom
 * dashboard views appear as "DashboardView_<id>" tabs and also get a DashboardViewToReportMapping
 * row.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The class has no instance fields; methods read request parameters, the caller's user context
 * from ServiceDeskUtil and shared caches, so the single instance returned by getInstance can be
 * reused.
 */
public class WidgetUtil {

    public static final String IS_WIDGET_CHART = "IS_WIDGET_CHART";
    public static final String WIDGET_HEIGHT = "WIDGET_HEIGHT";
    public static final String WIDGET_WIDTH = "WIDGET_WIDTH";
    public static final String CHART_FILE_NAME = "CHART_FILE_NAME";
    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    private static WidgetUtil widgetUtil = null;
    private static Logger logger = Logger.getLogger(WidgetUtil.class.getName());
    /**
     * Stored DASHBOARDTAB values for the built-in tabs; getDefaultDashboardName maps the
     * user-facing names helpdesk, problemandchange, assets and projects onto these ids, and
     * getWidgetConfigurations maps them back.
     */
    private static final String HELPDESK_TAB_NAME = "Dashboard1";
    private static final String PROBLEM_AND_CHANGE_TAB_NAME = "BirdsView";
    private static final String ASSETS_TAB_NAME = "assetHome";
    private static final String PROJECTS_TAB_NAME = "projectHome";
    /**
     * Order matters: getCustomWidgetCriteria uses bit indexes 0, 1 and 2 to pick the first three
     * entries, so reordering changes which tab a role unlocks. The same list is removed from the
     * managerial view ids in getTabsForDashBoard and used as the IN list of default tabs.
     */
    private static final String[] DEFAULT_DASHBOARD_TABS = {"Dashboard1", "BirdsView", "assetHome", "ProjectHome", "MSP_Executive", "Customer", "AllBU"};
    /**
     * These three ids are stored exactly as given, because getDefaultDashboardName leaves them
     * unchanged.
     */
    private static final String MSP_EXECUTIVE_TAB_NAME = "mspexecutive";
    private static final String SCP_CUSTOMER_TAB_NAME = "customer";
    private static final String SCP_ALLBU_TAB_NAME = "allbu";
    
    /**
     * Creates the instance on first call; synchronization keeps two threads from each building
     * their own.
     */
    public static synchronized WidgetUtil getInstance() throws Exception {
        if (widgetUtil == null) {
            widgetUtil = new WidgetUtil();
        }
        return widgetUtil;
    }
    
    /**
     * Chooses the key names in the property maps built by getWidgetPropertiesMapFromRow:
     * FUSIONCHART renames the logical keys listed in keys, while OTHER has an empty table and
     * keeps them as written.
     */
    private static enum WidgetOptions {
        /**
         * Entries pair by position with keys, so isIFrame becomes isgraph, widgetTitle becomes
         * widget_displayname, and so on; keep both arrays in the same order.
         */
        FUSIONCHART(new String[] {"isgraph", "widget_displayname", "widgetname", "reportid", "showdelete", "widgetid", "widgettype", "reporttype"}),
        OTHER(new String[] {});
        
        private final Map<String, String> keysMap;
        /**
         * Logical key names shared by both constants; a mapped array longer than this one would
         * index past its end in the constructor.
         */
        private final String[] keys = {"isIFrame", "widgetTitle", "iFrameName", "reportId", "showDelete", "widgetId", "widgetType", "reportType"};
        
        private WidgetOptions (String[] mappedKeyArr) {
            this.keysMap = new HashMap<String, String>();
            // Iterates over the mapped array, so OTHER adds no pairs and FUSIONCHART adds eight.
            for(int i = 0; i < mappedKeyArr.length; i++) {
                keysMap.put(keys[i], mappedKeyArr[i]);
            }
        }
        
        /**
         * Returns the renamed key when one exists and otherwise the key itself, so keys with no
         * entry, such as url, module and customwidgetid, pass through unchanged in both modes.
         */
        private String getMappedKey(String key) {
            String returnVal = keysMap.get(key);
            return  returnVal != null ? returnVal : key;
        }
    }
    
    /**
     * Creates a widget from the request parameters widgetName, dashboardTab, ispublic, widgetDesc
     * and report_id and returns its new id. Validation runs before any row is built: the tab is
     * normalised, capacity is checked, then the visibility rules apply. Any of these can throw
     * with a localised message, and apart from deletions checkCompatibilityForWidget may already
     * have made, nothing is written. report_id must parse as a long, or Long.valueOf throws.
     */
    public Long addReportChartAsWidget(HttpServletRequest request) throws Exception {
        StringBuilder logBuffer = new StringBuilder();
        String widgetName = request.getParameter("widgetName");

        // Only names longer than 50 characters are trimmed and cut. For example, a 58-character
        // name with 5 trailing spaces trims to 53 characters and is then cut to its first 50.
        // Shorter names are kept exactly, including surrounding spaces.
        if (widgetName != null && widgetName.length() > 50) {
            widgetName = widgetName.trim();
            widgetName = widgetName.substring(0, Math.min(widgetName.length(), 50));
        }
        logBuffer.append("WidgetName : ").append(widgetName);
        logBuffer.append("\n");

        String dashboardTab = request.getParameter("dashboardTab");
        logBuffer.append("DashboardTab : ").append(dashboardTab);
        logBuffer.append("\n");

        String isPublicStr = request.getParameter("ispublic");
        boolean isPublic = false;
        // Any value other than "public" in any letter case, including a missing parameter, makes
        // the widget private.
        if (isPublicStr != null && isPublicStr.equalsIgnoreCase("public")) {
            isPublic = true;
        }
        logBuffer.append("ISPUBLIC : ").append(isPublicStr);
        logBuffer.append("\n");

        String widgetDesc = request.getParameter("widgetDesc");
        String reportId = request.getParameter("report_id");
        logBuffer.append("ReportId : ").append(reportId);
        logBuffer.append("\n");

        // Normalising first means the capacity check and the stored DASHBOARDTAB both use the
        // stored id; for example, "Assets" becomes "assetHome".
        dashboardTab = getDefaultDashboardName(dashboardTab); // to check is user send default name

        // Throws when the tab has no slots left, meaning the allowed count is zero or below.
        checkAllowedCountForTab(dashboardTab); //Check allowed count for the selected tab.

        // In Add mode this rejects any report that already has a public widget. For a public
        // request it also deletes other users' private widgets on the same report before the new
        // row is added.
        checkCompatibilityForWidget(Long.valueOf(reportId), isPublic,"Add"); //avoid weird scenarios

        DataObject widgetDO = ResourcesUtil.getInstance().constructDataObject();
        Row widgetRow = new Row("Widgets");
        widgetRow.set("WIDGETNAME", widgetName);
        widgetRow.set("DESCRIPTION", widgetDesc);

        // REPORTTYPE_ID 3 or 4 gives a Matrix widget and 1 gives a Chart; any other id leaves TYPE
        // null.
        HashMap reportInfo = APIReportData.getInstance().getReportInformation(Long.valueOf(reportId));
        String reportTypeId = reportInfo.get("REPORTTYPE_ID").toString();
        String reportType = null;
        if ("3".equals(reportTypeId) || "4".equals(reportTypeId)) {
            reportType = "Matrix";
        } else if ("1".equals(reportTypeId)) {
            reportType = "Chart";
        }
        widgetRow.set("TYPE", reportType);

        Row reportwidgetRow = new Row("ReportWidget");
        // Copies the Widgets row's WIDGETID value so that both rows in the same DataObject refer
        // to one widget.
        reportwidgetRow.set("WIDGETID", widgetRow.get("WIDGETID"));
        reportwidgetRow.set("REPORTID", reportId);
        reportwidgetRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
        reportwidgetRow.set("ISPUBLIC", isPublic);
        reportwidgetRow.set("DASHBOARDTAB", dashboardTab);
        // Stored as epoch milliseconds; getWidgetConfigurations turns it into a Date string.
        reportwidgetRow.set("CREATEDTIME", System.currentTimeMillis());
        widgetDO.addRow(widgetRow);
        widgetDO.addRow(reportwidgetRow);
        widgetDO = ResourcesUtil.getInstance().add(widgetDO);
        // The id is read from the DataObject returned by add rather than from the rows built
        // above.
        Long widgetId = (Long) widgetDO.getFirstValue("ReportWidget", "WIDGETID");
        
		// Tabs named "DashboardView_<id>" belong to a custom dashboard view and also get a
		// DashboardViewToReportMapping row; for example, "DashboardView_2401" maps the widget to
		// DVDID 2401. A failure here is logged and swallowed, so the widget stays created without
		// the mapping.
		if (dashboardTab.startsWith("DashboardView_")) {
			try {
				long dashboardId = Long.parseLong(dashboardTab.replace("DashboardView_", ""));
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				Row row=new Row("DashboardViewToReportMapping");
				row.set("WIDGETID", widgetId);
				row.set("DVDID", dashboardId);
				row.set("REPORTID", reportId);
				row.set("MODULEID", 7L);
				dObj.addRow(row);
				ResourcesUtil.getInstance().add(dObj);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error in adding DASHBOARDVIEWTOREPORTMAPPING");
				ex.printStackTrace();
			}
		}
		
        // The log records the raw dashboardTab parameter as sent, not the normalised id.
        ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", ErrorLogUtil.INFO, ErrorLogUtil.ADD);
        return widgetId;
    }

    /**
     * Used by both add and update; an allowed count of zero or less means the tab is full.
     */
    private void checkAllowedCountForTab(String dashboardTab) throws Exception {
        int configurableWidgetCountForTab = getAllowedCountForTab(dashboardTab);
        if (configurableWidgetCountForTab <= 0) {
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            throw new Exception(bnd.getString("sdp.dashboard.customwidget.maximumwidget.configured.error"));
        }
    }

    /**
     * Lists the widgets a user may see on one tab in two passes that share one budget of
     * getMaxAllowedWidgetCount. The first pass takes the user's own widgets and the second takes
     * public widgets created by others. For example, with a limit of 10 and 7 valid own widgets,
     * at most 3 public ones are added. Rows whose report is not in the user's allowed report list
     * are skipped and use none of the budget. FUSIONCHART entries are JSONObjects; OTHER entries
     * are plain maps.
     */
    private ArrayList getWidgetsForUser(String tabName,WidgetOptions widgetOptionEnum) throws Exception {
        ArrayList widgetList = new ArrayList();
        long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        Criteria createdByCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria tabCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), tabName, QueryConstants.EQUAL);
        Criteria widgetCriteria = createdByCriteria.and(tabCriteria);
        // getRows filters the cached rows in memory; no query runs here.
        Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
        int maximumAllowedWidgets = getMaxAllowedWidgetCount();
        // The loop stops once the budget is spent, even if rows remain.
        while (itr.hasNext() && maximumAllowedWidgets > 0) {
            Row reportWidgetRow = (Row) itr.next();
            boolean isValidWidget = false;
            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            // The allowed report list is fetched again for each row, not once per call.
            if (CustomReportUtil.getInstance().getAllowedReportForUser(userId).contains(reportId)) {
                isValidWidget = true;
            }
            if (isValidWidget) {
                HashMap<String, String> widgetPropertiesMap = getWidgetPropertiesMapFromRow(reportWidgetRow, widgetOptionEnum);
                if(widgetOptionEnum==WidgetOptions.FUSIONCHART) {
                    widgetList.add(new JSONObject(widgetPropertiesMap));
                }else {
                    widgetList.add(widgetPropertiesMap);
                }
                --maximumAllowedWidgets;
            }
        }

        // Second pass: public widgets of other users on the same tab, using whatever budget the
        // first pass left.
        Criteria publicCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
        Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.NOT_EQUAL);
        widgetCriteria = othersCriteria.and(publicCriteria).and(tabCriteria);
        Iterator publicItr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
        while (publicItr.hasNext() && maximumAllowedWidgets > 0) {
            Row reportWidgetRow = (Row) publicItr.next();
            boolean isValidWidget = false;
            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            if (CustomReportUtil.getInstance().getAllowedReportForUser(userId).contains(reportId)) {
                isValidWidget = true;
            }
            if (isValidWidget) {
                HashMap<String, String> widgetPropertiesMap = getWidgetPropertiesMapFromRow(reportWidgetRow, widgetOptionEnum);
                if(widgetOptionEnum==WidgetOptions.FUSIONCHART) {
                    widgetList.add(new JSONObject(widgetPropertiesMap));
                }else {
                    widgetList.add(widgetPropertiesMap);
                }
                --maximumAllowedWidgets;
            }
        }
        return widgetList;
    }

    /**
     * True when the report information has a non-null CHART_ID; lookup failures are logged and
     * treated as no chart.
     */
    private boolean isChartAvailableForReport(long reportId) {
        boolean hasChart = false;
        try {
            HashMap reportInfo = APIReportData.getInstance().getReportInformation(reportId);
            if (reportInfo.get("CHART_ID") != null) {
                hasChart = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in reportHasChart ", ex);
        }
        return hasChart;
    }

    /**
     * Collects the ids of cached ReportWidget rows for the report with the given visibility.
     */
    private ArrayList<Long> getWidgetsForReport(Long reportId, boolean isPublic) {
        ArrayList<Long> widgetList = new ArrayList<Long>();
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), isPublic, QueryConstants.EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria);
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            while (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                Long widgetId = (Long) widgetRow.get("WIDGETID");
                widgetList.add(widgetId);
            }
        } catch (Exception ex) {
            // Failures are printed and the caller gets the ids collected so far, so
            // isPublicWidgetAvailableForReport then reads an empty list as no public widget.
            ex.printStackTrace();
        }
        return widgetList;
    }

    /**
     * Applies the visibility rules for a report's widgets before a save. mode is "Add" or
     * "Update"; any other value skips the first two checks. The third step runs for public
     * requests in either mode and removes every private widget that other users made on this
     * report, so those widgets give way to the public one. The caller's own private widget is left
     * in place.
     */
    private void checkCompatibilityForWidget(Long reportId, boolean isPublic,String mode) throws Exception {
        Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // In Add mode any existing public widget blocks the new one, whatever visibility is
        // requested, so a user cannot add a private copy of a report that is already shown
        // publicly.
        if (mode.equals("Add") && isPublicWidgetAvailableForReport(reportId)) {
            throw new Exception(bnd.getString("sdp.dashboard.customwidget.publicwidget.available.error"));
        }
        // In Update mode only a switch to public is checked, and only public widgets created by
        // other users block it; the user's own public widget does not.
        if (mode.equals("Update") && isPublic) {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            if (itr.hasNext()) {
                throw new Exception(bnd.getString("sdp.dashboard.customwidget.publicwidget.available.error"));
            }
        }
        if (isPublic) {
            ArrayList<Long> privateWidgetsForReport = new ArrayList<Long>();
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), false, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            while (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                privateWidgetsForReport.add((Long) widgetRow.get("WIDGETID"));
            }
            if (privateWidgetsForReport.size() > 0) {
                // Deletes by WIDGETID using an IN list of the collected ids, after writing a
                // system log entry that names them.
                Criteria deleteCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), privateWidgetsForReport.toArray(), QueryConstants.IN);
                StringBuilder logBuffer = new StringBuilder();
                logBuffer.append("Private Widgets with ID ").append(privateWidgetsForReport.toString()).append(" for ReportID ").append(reportId);
                logBuffer.append(" will be deleted for creating public widget");
                ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", ErrorLogUtil.INFO, ErrorLogUtil.DELETE);
                ResourcesUtil.getInstance().delete(deleteCriteria);
            }
        }
    }

    /**
     * True when getWidgetsForReport finds at least one public widget for the report.
     */
    private boolean isPublicWidgetAvailableForReport(Long reportId) {
        boolean isAvailable = false;
        ArrayList<Long> publicWidgetsForReport = getWidgetsForReport(reportId, true);
        if (publicWidgetsForReport.size() > 0) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * True when the current user already has a private widget on this report; cache failures are
     * printed and treated as false.
     */
    private boolean isPrivateWidgetCreatedByUser(Long reportId) {
        boolean isAvailable = false;
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), false, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            if (itr.hasNext()) {
                isAvailable = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isAvailable;
    }

    /**
     * Decides whether a report page offers "add to dashboard". Dashboard customization and the
     * user's widget permission must both hold. A report that already has a public widget, or a
     * private one created by the user, then gets false. Otherwise matrix reports (type 3 or 4) get
     * true, chart reports (type 1) get true only if a chart is defined, and any other type gets
     * false. Exceptions are logged and give false.
     */
    public boolean canShowAddButton(Long reportId) throws Exception {
        boolean showAdd = false;
        try {
            if (isDashboardCustomizationEnabled() && isWidgetEnabledForUser()) {
                HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
                String reportTypeId = hash.get("REPORTTYPE_ID").toString();
                if (isPublicWidgetAvailableForReport(reportId) || isPrivateWidgetCreatedByUser(reportId)) {
                    showAdd = false;
                } else if ("3".equals(reportTypeId) || "4".equals(reportTypeId)) {
                    showAdd = true;
                } else if ("1".equals(reportTypeId)) {
                    showAdd = isChartAvailableForReport(reportId);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured in canShowAddButton() ", exp);
        }
        return showAdd;
    }

    /**
     * An SDAdmin can edit when the report has any public widget; other users can edit only when
     * they created a widget, public or private, for the report. Returns false when customization
     * or widget permission is off, or when a lookup fails.
     */
    public boolean canShowEditButton(Long reportId) {
        boolean showEditButton = false;
        if (!(isDashboardCustomizationEnabled() && isWidgetEnabledForUser())) {
            return false;
        }
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isPublicWidgetAvailableForReport(reportId)) {
                showEditButton = true;
            } else {
                Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
                Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                widgetCriteria = widgetCriteria.and(userCriteria);
                DataObject reportWidgetDO = getWidgetConfigurationFromCache();
                Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
                if (itr.hasNext()) {
                    showEditButton = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return showEditButton;
    }

    /**
     * Returns the shared DataObject holding all Widgets rows left-joined to ReportWidget, so a
     * Widgets row without a ReportWidget row is still loaded. It is rebuilt when the cache entry
     * is missing or empty. updateWidgetSettings clones it before changing any rows.
     */
    public DataObject getWidgetConfigurationFromCache() throws Exception {
        // The same cache key is read by every widget lookup in this class.
        DataObject widgetDO = (DataObject) CacheUtil.getFromCache("WIDGET_CACHE");
        if (widgetDO == null || widgetDO.isEmpty()) {
            SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
            String[] joinCol1 = {"WIDGETID"};
            String[] joinCol2 = {"WIDGETID"};
            Join reportWidgetJoin = new Join("Widgets", "ReportWidget", joinCol1, joinCol2, Join.LEFT_JOIN);
            widgetSql.addJoin(reportWidgetJoin);
            widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
            widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));

            widgetDO = DataAccessUtil.getInstance().get(widgetSql);

            // The participating tables are registered with the cache entry; keep this list in step
            // with the tables the query selects from.
            List tableLst = new ArrayList(2);
            tableLst.add("Widgets");
            tableLst.add("ReportWidget");
            CacheUtil.addToCache("WIDGET_CACHE", widgetDO, tableLst);
        }
        return widgetDO;

    }

    /**
     * Picks the widget to edit for a report. When a public widget exists, an SDAdmin gets the
     * first widget on the report, whoever created it; every other user is limited to widgets they
     * created. Returns null when none match or a lookup fails.
     */
    public Long getWidgetIdForEdit(Long reportId) {
        Long widgetId = null;
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !isPublicWidgetAvailableForReport(reportId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                widgetCriteria = widgetCriteria.and(userCriteria);
            }
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            if (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                widgetId = (Long) widgetRow.get("WIDGETID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return widgetId;
    }

    /**
     * Builds a display map for one widget: names, report, tab, visibility, creator and times.
     * Returns null for a null id. Returns an empty map when the widget is unknown, and a partly
     * filled map when a later step fails.
     */
    public HashMap getWidgetConfigurations(Long widgetId) {
        HashMap widgetMap = null;
        if (widgetId != null) {
            widgetMap = new HashMap();
            try {
                Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                DataObject reportWidgetDO = getWidgetConfigurationFromCache();
                Iterator itr = reportWidgetDO.getRows("Widgets", widgetCriteria);
                if (itr.hasNext()) {
                    Row widgetRow = (Row) itr.next();
                    Criteria reportWidgetCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                    // If the widget has no ReportWidget row, this returns null. The exception that
                    // follows is caught, leaving only WIDGETID, WIDGETNAME and DESCRIPTION in the
                    // map.
                    Row reportWidgetRow = reportWidgetDO.getRow("ReportWidget", reportWidgetCriteria);
                    widgetMap.put("WIDGETID", widgetRow.get("WIDGETID"));
                    widgetMap.put("WIDGETNAME", widgetRow.get("WIDGETNAME"));
                    widgetMap.put("DESCRIPTION", widgetRow.get("DESCRIPTION"));
                    widgetMap.put("REPORTID", reportWidgetRow.get("REPORTID"));
                    widgetMap.put("DASHBOARDTAB", reportWidgetRow.get("DASHBOARDTAB"));
                    String tabSectionId = reportWidgetRow.getString("DASHBOARDTAB");
                    // TABNAME is the user-facing tab key: the four built-in ids map back to
                    // helpdesk, problemandchange, assets and projects, while MSP, customer, all-BU
                    // and DashboardView_ values are kept unchanged.
                    String tabName = tabSectionId;
                    if (tabSectionId.equals("Dashboard1")) {
                        tabName = "helpdesk";
                    } else if (tabSectionId.equals("BirdsView")) {
                        tabName = "problemandchange";
                    } else if (tabSectionId.equals("assetHome")) {
                        tabName = "assets";
                    } else if (tabSectionId.equals("projectHome")) {
                        tabName = "projects";
                    }else if (tabSectionId.equals("mspexecutive")){
                        tabName = "mspexecutive";
                    }else if (tabSectionId.equals("customer")){
                        tabName = "customer";
                    }else if (tabSectionId.equals("allbu")){
                        tabName = "allbu";
                    }
                    widgetMap.put("DASHBOARDTAB", tabSectionId);
                    widgetMap.put("TABNAME", tabName);
                    widgetMap.put("ISPUBLIC", reportWidgetRow.get("ISPUBLIC"));
                    // CREATEDBY becomes a user name, and CREATEDTIME becomes Date.toString output
                    // in the server's default time zone.
                    widgetMap.put("CREATEDBY", ServiceDeskUtil.getInstance().getUserName((Long) reportWidgetRow.get("CREATEDBY")));
                    widgetMap.put("CREATEDTIME", new Date((Long) reportWidgetRow.get("CREATEDTIME")).toString());
                    Long lastUpdatedBy = (Long) reportWidgetRow.get("LASTUPDATEDBY");
                    Long lastUpdatedTime = (Long) reportWidgetRow.get("LASTUPDATEDTIME");
                    // The update fields appear only when both are set, which updateWidgetSettings
                    // does on each save.
                    if (lastUpdatedBy != null && lastUpdatedTime != null) {
                        widgetMap.put("LASTUPDATEDBY", ServiceDeskUtil.getInstance().getUserName(lastUpdatedBy));
                        widgetMap.put("LASTUPDATEDTIME", new Date(lastUpdatedTime).toString());
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return widgetMap;
    }

    /**
     * Saves edits from the request for widget_id: name, description, visibility and tab. It works
     * on a clone of the cached DataObject and writes it back with ResourcesUtil.update; if the
     * widget has no ReportWidget row, nothing happens. The report id comes from the stored row,
     * not the request, so this method never moves a widget to another report.
     */
    public void updateWidgetSettings(HttpServletRequest request) throws Exception {
        StringBuilder logBuffer = new StringBuilder();
        Long widgetId = Long.valueOf(request.getParameter("widget_id"));
        Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        DataObject widgetDO = getWidgetConfigurationFromCache();
     	// Cloning keeps the row edits below off the cached DataObject.
     	widgetDO =  (DataObject) widgetDO.clone();

        Row reportWidgetRow = widgetDO.getRow("ReportWidget", widgetCriteria);
        if (reportWidgetRow != null) {
            Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
            String widgetName = request.getParameter("widgetName");
            // Same rule as on add: only names over 50 characters are trimmed and cut to 50.
            if (widgetName != null && widgetName.length() > 50) {
                widgetName = widgetName.trim();
                widgetName = widgetName.substring(0, Math.min(widgetName.length(), 50));
            }

            logBuffer.append("WidgetID : ").append(widgetId);
            logBuffer.append("\n");
            logBuffer.append("WidgetName : ").append(widgetName);
            logBuffer.append("\n");

            String dashboardTab = request.getParameter("dashboardTab");
            logBuffer.append("DashboardTab : ").append(dashboardTab);
            logBuffer.append("\n");

            String isPublicStr = request.getParameter("ispublic");
            Boolean isPublic = false;
            if (isPublicStr != null && isPublicStr.equalsIgnoreCase("public")) {
                isPublic = true;
            }
            logBuffer.append("ISPUBLIC : ").append(isPublicStr);
            logBuffer.append("\n");

            String widgetDesc = request.getParameter("widgetDesc");
            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            logBuffer.append("ReportId : ").append(reportId);
            logBuffer.append("\n");

            // Compatibility checks run only when visibility actually changes, for example from
            // private to public; keeping the same visibility skips them.
            Boolean wasPublic = (Boolean) reportWidgetRow.get("ISPUBLIC");
            if (!wasPublic.equals(isPublic)) {
                checkCompatibilityForWidget(reportId, isPublic,"Update"); //avoid weird scenarios
            }
            widgetRow.set("WIDGETNAME", widgetName);
            widgetRow.set("DESCRIPTION", widgetDesc);
            reportWidgetRow.set("REPORTID", reportId);
            reportWidgetRow.set("LASTUPDATEDBY", ServiceDeskUtil.getInstance().getUserId());

			// Normalisation and the capacity check happen after name and description are set on
			// the row but before anything is saved, so a full tab aborts the whole update.
			dashboardTab = getDefaultDashboardName(dashboardTab); // to check is user send default name

            checkAllowedCountForTab(dashboardTab); //Check allowed count for the selected tab.
            
            reportWidgetRow.set("ISPUBLIC", isPublic);
            reportWidgetRow.set("DASHBOARDTAB", dashboardTab);
            reportWidgetRow.set("LASTUPDATEDTIME", System.currentTimeMillis());
            widgetDO.updateRow(widgetRow);
            widgetDO.updateRow(reportWidgetRow);
            ResourcesUtil.getInstance().update(widgetDO);

            // Only an existing mapping for this report and widget is retargeted to the new view
            // id; no mapping row is created here, and failures are logged without undoing the
            // saved widget.
            if(dashboardTab.startsWith("DashboardView_")) {
    			try {
    				long dashboardId = Long.parseLong(dashboardTab.replace("DashboardView_", ""));
    				Criteria reportIdCrit = new Criteria(new Column("DashboardViewToReportMapping", "REPORTID"), reportId, QueryConstants.EQUAL);
    				Criteria widIdCrit = new Criteria(new Column("DashboardViewToReportMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL);
    				DataObject dataObject = ResourcesUtil.getInstance().get("DashboardViewToReportMapping", reportIdCrit.and(widIdCrit));
    				boolean hasMappingRows = dataObject.containsTable("DashboardViewToReportMapping");
    				if(hasMappingRows) {
    					Row row = dataObject.getFirstRow("DashboardViewToReportMapping");
    					row.set("DVDID", dashboardId);
    					dataObject.updateRow(row);
    					ResourcesUtil.getInstance().update(dataObject);
    				}
    			} catch (Exception ex) {
    				logger.log(Level.SEVERE, "Error in updating DASHBOARDVIEWTOREPORTMAPPING");
    				ex.printStackTrace();
    			}
            }
            
            ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", ErrorLogUtil.INFO, ErrorLogUtil.UPDATE);
            
        }
    }

	/**
	 * Maps the user-facing names problemandchange, assets, projects and helpdesk, in any letter
	 * case, to stored tab ids; every other value, including null, is returned unchanged.
	 */
	private String getDefaultDashboardName(String dashboardTab) {
		if (dashboardTab != null) {
			if (dashboardTab.equalsIgnoreCase("problemandchange")) {
				dashboardTab = "BirdsView";
			} else if (dashboardTab.equalsIgnoreCase("assets")) {
				dashboardTab = "assetHome";
			} else if (dashboardTab.equalsIgnoreCase("projects")) {
				dashboardTab = "projectHome";
			} else if (dashboardTab.equalsIgnoreCase("helpdesk")) {
				dashboardTab = "Dashboard1";
			}
		}
		return dashboardTab;
	}

    /**
     * Deletes a widget after a permission check. An SDAdmin may delete it when it is public and
     * belongs to reportId; otherwise only its creator may. In both cases the widget id must match
     * the report id. Throws when neither condition holds, and does nothing when the cache returns
     * null.
     */
    public void deleteWidget(Long widgetId, Long reportId) throws Exception {
        DataObject widgetDO = getWidgetConfigurationFromCache();
        if (widgetDO != null) {
            Criteria widgetCrit = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            Criteria reportCrit = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
            // The admin branch matches widget, report and ISPUBLIC together, so an admin reaches a
            // private widget only through the owner check below.
            boolean isUserPermittedForDelete = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                    && widgetDO.getRow("ReportWidget", visiblityCriteria.and(widgetCrit.and(reportCrit))) != null;
            if (!isUserPermittedForDelete) {
                Criteria ownerCrit = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                isUserPermittedForDelete = widgetDO.getRow("ReportWidget", ownerCrit.and(widgetCrit.and(reportCrit))) != null;
            }

            if (!isUserPermittedForDelete) {
                throw new Exception("User do not have permission to delete the custom report created by another user");
            }
            // Deletion is keyed on the Widgets table's WIDGETID and runs before the log entry is
            // written.
            Criteria deleteCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            StringBuilder logBuffer = new StringBuilder();
            ResourcesUtil.getInstance().delete(deleteCriteria);
            logBuffer.append("Widget Id : ").append(widgetId).append(" for Report Id:").append(reportId);
            logBuffer.append(" is deleted");
            ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", ErrorLogUtil.INFO, ErrorLogUtil.DELETE);
        }

    }

    /**
     * Requires a license user type that is present and not "F", plus the Dashboard module enabled;
     * a failure in the module check gives false.
     */
    public boolean isDashboardCustomizationEnabled() {
        boolean isEnabled = false;
        Wield weild = Wield.getInstance();
        String licenseType = weild.getUserType();
        try {
            if (licenseType != null && !licenseType.equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard")) {
                isEnabled = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Defaults to true. Only an IS_PUBLIC value of "false", in any letter case, makes it false,
     * and lookup failures keep it true.
     */
    public boolean isPublicReport(long reportId) {

        boolean isPublicReport = true;
        try {
            HashMap reportInfo = APIReportData.getInstance().getReportInformation(reportId);
            String isPublicStr = (String) reportInfo.get("IS_PUBLIC");
            if (isPublicStr != null && isPublicStr.equalsIgnoreCase("false")) {
                isPublicReport = false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in reportHasChart ", ex);
        }
        return isPublicReport;
    }

    /**
     * Only SDAdmin, SDSiteAdmin and SDCo-ordinator users can qualify. For them the per-user report
     * property "<userId>_cancreate" decides, for example "5_cancreate" for user 5, and a missing
     * value is read as false.
     */
    private boolean isWidgetEnabledForUser() {
        Boolean canCreate = false;
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                canCreate = (Boolean) ReportUtil.getInstance().getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_cancreate");
                if (canCreate == null) {
                    canCreate = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return canCreate;
    }

    /**
     * Builds the "add to dashboard" target list as an ordered map from tab key to a localized
     * title followed by availability text in square brackets. That text is built from the allowed
     * and maximum counts. Keys are the names getDefaultDashboardName accepts, or
     * "DashboardView_<id>". Any exception stops the build and returns the tabs added so far.
     */
    public LinkedHashMap getTabsForDashBoard() {
        LinkedHashMap tabMap = new LinkedHashMap();
        try {
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);

            // The help desk tab is offered only to technicians who hold ViewRequests.
            if (ServiceDeskUtil.getInstance().getUserType() != null && ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                String label = null;
                if (getAllowedCountForTab(HELPDESK_TAB_NAME) > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(HELPDESK_TAB_NAME), getMaxAllowedWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                tabMap.put("helpdesk", bnd.getString("sdp.admin.leftpanel.helpdesk") + " [" + label + "]");
            }

            boolean isChgEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
            boolean isProbEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
            boolean isProbChgEnabled = isProbEnabled && isChgEnabled;
            if (isProbChgEnabled || isChgEnabled || isProbEnabled) {
                String title = null;
                // The combined problem-and-change title is used when both modules and both roles
                // are present; otherwise the change or problem title alone. With no matching role
                // the title stays null and the tab is left out, though its counts are still
                // computed.
                if (isProbChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                    title = bnd.getString("sdp.home.dashboard.problemchange");
                }
                else if (isChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
                    title = bnd.getString("sdp.home.dashboard.change");
                }
                else if (isProbEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                    title = bnd.getString("sdp.home.dashboard.problem");
                }

                String label = null;
                if (getAllowedCountForTab(PROBLEM_AND_CHANGE_TAB_NAME) > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(PROBLEM_AND_CHANGE_TAB_NAME), getMaxAllowedWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                if (title != null) {
                    tabMap.put("problemandchange", title + " [" + label + "]");
                }

            }

            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                String label = null;
                if (getAllowedCountForTab(ASSETS_TAB_NAME) > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(ASSETS_TAB_NAME), getMaxAllowedWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                tabMap.put("assets", bnd.getString("sdp.header.inventory") + " [" + label + "]");
            }
            AeSdpBridgeInterface sdpBridge = null;
            // The projects bridge class is loaded by name only in a service desk build; otherwise
            // sdpBridge stays null and the projects tab is skipped.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()) {
                // The projects, MSP, customer and all-BU tabs use the available label whatever the
                // count.
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(PROJECTS_TAB_NAME), getMaxAllowedWidgetCount()});
                tabMap.put("projects", bnd.getString("sdp.header.projects") + " [" + label + "]");
            }

            if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner")) {
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(MSP_EXECUTIVE_TAB_NAME), getMaxAllowedWidgetCount()});
                tabMap.put("mspexecutive", bnd.getString("sdp.msp.dashboard.name") + " [ " + label + " ]");
            }

            if (ServiceDeskUtil.getInstance().isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(SCP_CUSTOMER_TAB_NAME), getMaxAllowedWidgetCount()});
                tabMap.put("customer", bnd.getString("sdp.dashboard.common.customerwidgets") + " [ " + label + " ]");

                // The all-BU tab additionally needs the ENABLEDDASHBOARD / ALLBU global setting to
                // read as true.
                if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU")) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(SCP_ALLBU_TAB_NAME), getMaxAllowedWidgetCount()});
                    tabMap.put("allbu", bnd.getString("sdp.dashboard.common.allbuwidgets") + " [ " + label + " ]");
                }
            }

			// Managerial views arrive as id strings; the default tab names are removed first so
			// they are not parsed as view ids below.
			List<String> allDefaultDashboardViews = Arrays.asList(DEFAULT_DASHBOARD_TABS);
			// add managerial dashboards view names to the tabMap
			List<String> allUserPermittedViewList = new ArrayList<>(
					ManagerialDashBoardUtil.getInstance().getUserPermittedAllViewIdList());
			allUserPermittedViewList.removeAll(allDefaultDashboardViews); // if any default dashboard are permitted remove that from the list.

			// Each remaining view is offered as "DashboardView_<id>" under its VIEWNAME; for
			// example, view 2401 named Ops gives the key "DashboardView_2401". The list is not
			// changed inside the loop.
			long customDashLen = allUserPermittedViewList.size();
			DataObject dobj = ManagerialDashBoardUtil.getInstance().getManagerialDashboardReportsDObj();
			for (int i = 0; i < customDashLen; i++) {
				String viewNum = allUserPermittedViewList.get(i);

				Criteria dashboardViewIdCriteria = new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"),Long.valueOf(viewNum), QueryConstants.EQUAL);
				Row viewRow = dobj.getRow("DashboardViewDefinition", dashboardViewIdCriteria);
				Row dashTypeRow = dobj.getRow("ManagerialDashboardDetails",dashboardViewIdCriteria);
                // Both the definition and details rows must exist for the view; a missing one
                // throws and ends the tab list at this point.
                String dashboardType = dashTypeRow.getLong("VIEWOPTION").toString();
                // view options 2 and 5 are not offered as targets
                if("2".equals(dashboardType) || "5".equals(dashboardType)) {
                    continue;
                }
                
				String dashboardName = (String) viewRow.get("VIEWNAME");

				String viewName = "DashboardView_" + viewNum;
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForTab(viewName), getMaxAllowedWidgetCount()});
                tabMap.put(viewName, dashboardName + " [" + label + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tabMap;
    }

    /**
     * Counts the widgets already on a tab for the current user, combining the stored layout with
     * custom report widgets. The layout row's DIMINFO JSON adds one per DefaultWidgets key and one
     * per TableGraphWidgets key. A DefaultWidgets key with an underscore, such as "12_300",
     * records report 300. Each of the user's ReportWidget rows on the tab then adds one, unless
     * its report is already recorded. Example: DefaultWidgets keys "a" and "12_300", two
     * TableGraphWidgets keys, and user widgets for reports 300 and 400 give 2 + 2 + 1 = 5. Returns
     * 0 when customization is off.
     */
    private int getWidgetsCountConfiguredByUserForTab(String dashboardTab) throws Exception {
        int availableCount = 0;
        if (!isDashboardCustomizationEnabled()) {
            return availableCount;
        }
        DataObject dataObj = getWidgetDimensionDObjFromCache();
        Criteria viewNameCrit = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), dashboardTab, QueryConstants.EQUAL);
        Iterator iterator = dataObj.getRows("WidgetDimensionDetail", viewNameCrit);
        ArrayList<Long> configuredReportIds = new ArrayList<Long>();
        // Only the first layout row for the view is read; without one, only ReportWidget rows
        // count. DefaultWidgets must be present, since getJSONObject throws otherwise, while
        // TableGraphWidgets may be absent.
        if (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            JSONObject dimInfo = new JSONObject(row.getString("DIMINFO"));
            JSONObject defaultWidgets = dimInfo.getJSONObject("DefaultWidgets");
            Iterator key = defaultWidgets.keys();
            while (key.hasNext()) {
                String widgetId = (String) key.next();
                if (widgetId.indexOf("_") != -1) {
                    // Takes the second underscore-separated part, so "12_300_x" also yields 300; a
                    // non-numeric part throws NumberFormatException.
                    configuredReportIds.add(Long.parseLong(widgetId.split("_")[1]));
                }
                availableCount++;
            }
            JSONObject tableGraphWidgets = dimInfo.optJSONObject("TableGraphWidgets");
            if (tableGraphWidgets != null) {
                Iterator key1 = tableGraphWidgets.keys();
                while (key1.hasNext()) {
                    availableCount++;
                    key1.next();
                }
            }
        }
        DataObject widgetConfigDO = getWidgetConfigurationFromCache();
        Criteria tabCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), dashboardTab, QueryConstants.EQUAL);
        Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
        Criteria widgetCriteria = tabCriteria.and(userCriteria);
        Iterator itr = widgetConfigDO.getRows("ReportWidget", widgetCriteria);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            long reportId = row.getLong("REPORTID");
            // indexOf boxes reportId to a Long and compares with equals, so matching values are
            // found.
            if (configuredReportIds.indexOf(reportId) == -1) {
                availableCount++;
            }
        }
        return availableCount;
    }

    /**
     * Caches every WidgetDimensionDetail row under its own key; unlike the widget cache, an empty
     * result is kept and not reloaded.
     */
    public DataObject getWidgetDimensionDObjFromCache() throws Exception {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("SSPCUST_WIDGETDIMENSION_DETAIL");
        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetDimensionDetail"));
            sq.addSelectColumn(new Column(null, "*"));
            dobj = DataAccessUtil.getInstance().get(sq);

            List<String> participantTables = new ArrayList<String>();
            participantTables.add("WidgetDimensionDetail");
            CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", dobj, participantTables);
        }
        return dobj;
    }

    /**
     * Returns the remaining slots for a view. The result may be zero or negative, which
     * checkAllowedCountForTab treats as full. In an asset build the maximum is reduced by 4 plus
     * the number of asset-tab widgets the user sees. Otherwise it is the maximum minus the user's
     * configured count minus external widgets, for example 10 − 5 − 2 = 3. Exceptions are printed
     * and leave the value reached so far, which is 0 if the maximum could not be read.
     */
    private int getAllowedCountForTab(String view) {
        int allowedCount = 0;
        try {
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                allowedCount = getMaxAllowedWidgetCount() - (4 + getInstance().getWidgetsForAssets(true).size());
            } else {
                long userId = ServiceDeskUtil.getInstance().getUserId();
                allowedCount = getMaxAllowedWidgetCount() - getWidgetsCountConfiguredByUserForTab(view);
                if(!view.startsWith("DashboardView_")){ // external widgets outside dashboard views are counted without a user
                    userId = 0L;
                }
                // The external widget count for the view comes from ManagerialDashBoardUtil and is
                // subtracted last.
                allowedCount -= ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId,view);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }

    /**
     * Each tab has two overloads: the no-argument form returns plain maps with logical keys, and
     * passing true returns JSONObjects with the FUSIONCHART key names; passing false matches the
     * no-argument form.
     */
    public ArrayList getWidgetsForHelpdesk() throws Exception {
        return getWidgetsForUser(HELPDESK_TAB_NAME, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForHelpdesk(boolean newDashboard) throws Exception {
        return getWidgetsForUser(HELPDESK_TAB_NAME,(newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    /**
     * Reads rows stored under "mspexecutive"; the following pairs use the same pattern for their
     * own tab ids.
     */
    public ArrayList getWidgetsForMSP_Executive() throws Exception {
        return getWidgetsForUser(MSP_EXECUTIVE_TAB_NAME, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForMSP_Executive(boolean newDashboard) throws Exception {
        return getWidgetsForUser(MSP_EXECUTIVE_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }

    public ArrayList getWidgetsForProblemAndChange() throws Exception {
        return getWidgetsForUser(PROBLEM_AND_CHANGE_TAB_NAME, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForProblemAndChange(boolean newDashboard) throws Exception {
        return getWidgetsForUser(PROBLEM_AND_CHANGE_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    public ArrayList getWidgetsForAssets() throws Exception {
        return getWidgetsForUser(ASSETS_TAB_NAME, WidgetOptions.OTHER);
    }
    
    public ArrayList getWidgetsForAssets(boolean newDashboard) throws Exception {
        return getWidgetsForUser(ASSETS_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    public ArrayList getWidgetsForProjects() throws Exception {
        return getWidgetsForUser(PROJECTS_TAB_NAME, WidgetOptions.OTHER);
    }
    
    public ArrayList getWidgetsForProjects(boolean newDashboard) throws Exception {
        return getWidgetsForUser(PROJECTS_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    public ArrayList getWidgetsForSCPCustomer() throws Exception {
        return getWidgetsForUser(SCP_CUSTOMER_TAB_NAME, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForSCPCustomer(boolean newDashboard) throws Exception {
        return getWidgetsForUser(SCP_CUSTOMER_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    /**
     * The all-BU id is stored as given, because getDefaultDashboardName does not rename it.
     */
    public ArrayList getWidgetsForSCPAllBU() throws Exception {
        return getWidgetsForUser(SCP_ALLBU_TAB_NAME, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForSCPAllBU(boolean newDashboard) throws Exception {
        return getWidgetsForUser(SCP_ALLBU_TAB_NAME, (newDashboard ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER));
    }
    
    /**
     * Reads DASHBOARD_CONFIGURATIONS / MAX_ALLOWED_WIDGETS_FOR_HELPDESK from the global config
     * cache; this one value is the limit for every tab in this class. A missing row or a
     * non-integer value throws.
     */
    public int getMaxAllowedWidgetCount() throws Exception {
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DASHBOARD_CONFIGURATIONS", QueryConstants.EQUAL);
        Criteria paramCriteria = categoryCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MAX_ALLOWED_WIDGETS_FOR_HELPDESK", QueryConstants.EQUAL));
        Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", paramCriteria);
        String paramValue = (String) globalConfigRow.get("PARAMVALUE");
        return Integer.parseInt(paramValue);
    }

    /**
     * Shapes one widget into string properties for the dashboard page. Keys go through
     * getMappedKey, so under FUSIONCHART widgetTitle is stored as widget_displayname, while under
     * OTHER it stays widgetTitle. Example: widget 15 named Sales on report 300 gives iFrameName
     * "Sales_15", url "/GenerateReportWidget.do?widget_id=15&report_id=300" and customwidgetid
     * "15_300".
     */
    private HashMap<String, String> getWidgetPropertiesMapFromRow(Row reportWidgetRow,WidgetOptions widgetOptionEnum) throws Exception {
        String widgetUrl = "/GenerateReportWidget.do?widget_id=";
        Long widgetId = (Long) reportWidgetRow.get("WIDGETID");
        Long reportId = (Long) reportWidgetRow.get("REPORTID");
        Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        Row widgetRow = reportWidgetDO.getRow("Widgets", widgetCriteria);
        String widgetName = (String) widgetRow.get("WIDGETNAME");
        String widgetDesc = (String) widgetRow.get("DESCRIPTION");
        String widgetType = (String) widgetRow.get("TYPE");
        Boolean isPublic = (Boolean) reportWidgetRow.get("ISPUBLIC");
        HashMap<String, String> widgetPropertiesMap = new HashMap<String, String>();
        // isIFrame is "true" only for FUSIONCHART, where its key reads isgraph.
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("isIFrame"), (widgetOptionEnum==WidgetOptions.FUSIONCHART?"true":"false"));
        widgetPropertiesMap.put("module", "CustomReport");
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetTitle"),  widgetName);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetDescription"),  widgetDesc);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("iFrameName"),  widgetName + "_" + widgetId);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("url"),  widgetUrl + widgetId + "&report_id=" + reportId);
        // showDelete follows canShowEditButton, so anyone who may edit the report's widget also
        // sees delete.
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("showDelete"),  String.valueOf(canShowEditButton(reportId)));
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("reportType"), widgetType);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetId"), String.valueOf(widgetId));
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("customwidgetid"),widgetId + "_" + reportId);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("reportId"), String.valueOf(reportId));
        // ISPUBLIC must be non-null; it becomes "public" or "private" under the widgetType key.
        if (isPublic) {
            widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetType"), "public");
        } else {
            widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetType"), "private");
        }

        return widgetPropertiesMap;
    }
    
    /**
     * Lists the custom widgets visible in a dashboard view as maps with name, widgetid, reportid
     * and dashboard_tab_id. Returns an empty list when getCustomWidgetCriteria gives null because
     * the user holds none of the view roles.
     */
    public List<Map> getAllCustomWidgetDetailsForUser(Long dashboardViewId) throws Exception{
        Criteria widgetCriteria = getCustomWidgetCriteria(dashboardViewId);
    	if(widgetCriteria==null) {
    		return Collections.EMPTY_LIST;
    	}
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
        List<Map> details = new ArrayList<>();
        String nameKey = "name";
        String idKey = "widgetid";
        String reportidKey = "reportid";
        String dashboardTabKey = "dashboard_tab_id";
        
        while(itr.hasNext()) {
            Row reportWidgetRow = (Row)itr.next();
            Number widgetId = (Number)reportWidgetRow.get("WIDGETID");
            // Each ReportWidget row is expected to have a matching Widgets row, which the cache's
            // join from Widgets provides.
            Row widgetRow = reportWidgetDO.getRow("Widgets", new Criteria(new Column("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL));
            
            String widgetName = (String)widgetRow.get("WIDGETNAME");
            Map rowData = new HashMap<>(4);
            rowData.put(nameKey, widgetName);
            rowData.put(idKey, widgetId);
            rowData.put(reportidKey, reportWidgetRow.get("REPORTID"));
            rowData.put(dashboardTabKey, reportWidgetRow.get("DASHBOARDTAB"));
            details.add(rowData);
        }
        return details;
    }
    
    /**
     * Builds the filter for the widgets a user may see in a managerial view. Three role bits are
     * set: 0 for ViewRequests, 1 for ViewChanges or ViewProblems, and 2 for ViewInventoryWS. If no
     * bit is set, the method returns null. Otherwise a widget must be the user's own or public,
     * and sit either on "DashboardView_<dvdid>" or on a default tab. Role lookup failures are
     * printed and keep only the bits set before the failure.
     */
    public Criteria getCustomWidgetCriteria(Long dashboardViewId) throws Exception {
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    	BitSet bitset = new BitSet(3);
    	try {
        	if(sdUtil.isUserContainsRole("ViewRequests")) {
        		bitset.set(/*First bit*/0);
        	}
        	
        	if(sdUtil.isUserContainsRole("ViewChanges") || sdUtil.isUserContainsRole("ViewProblems")) {
        		bitset.set(/*Second bit*/1); 
        	}
        	
        	if(sdUtil.isUserContainsRole("ViewInventoryWS")) {
        		bitset.set(/*Third bit*/2); 
        		
        	}
    	} catch (Exception ee) {
			ee.printStackTrace();
		}
    	// cardinality is the number of set bits, from 0 to 3.
    	int cardinality = bitset.cardinality();
    	if(cardinality == 0) {
    		return null; // For not allowed users
    	}
    	long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria createdByCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria publicCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
        Criteria widgetCriteria = createdByCriteria.or(publicCriteria);
        // dashboardViewId is resolved through getDVDID before forming the tab name, so the match
        // uses that DVDID.
        String dvdid = ManagerialDashBoardUtil.getInstance().getDVDID(String.valueOf(dashboardViewId));
        Criteria addedToViewCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), "DashboardView_" + dvdid, QueryConstants.EQUAL);
        // Matches any of the default tab ids at once through an IN list.
        Criteria defaultViewCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), DEFAULT_DASHBOARD_TABS, QueryConstants.IN);
        widgetCriteria = widgetCriteria.and(addedToViewCriteria.or(defaultViewCriteria)); // does widget have permitted dashboard tab ?
    	
        // With fewer than three bits set, each set bit i adds DEFAULT_DASHBOARD_TABS[i] to an OR,
        // and the result is ANDed on, so the criteria then match only those default tabs. Example:
        // ViewRequests plus ViewInventoryWS sets bits 0 and 2, giving Dashboard1 OR assetHome.
        if(cardinality!=3) { // Some perm for some dashboard tab
        	Criteria dashboardTabCrit = null;
        	for(int i=bitset.nextSetBit(/*start querying from index*/0); i>=0; i=bitset.nextSetBit(i+1)) {
        		if(i >= 0) {
        			Criteria crt = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), DEFAULT_DASHBOARD_TABS[i], QueryConstants.EQUAL);
        			dashboardTabCrit = dashboardTabCrit!=null?dashboardTabCrit.or(crt):crt; //make or condition for the permissions assigned.
        		}
        	}
        	widgetCriteria = widgetCriteria.and(dashboardTabCrit);
        }
    	
        return widgetCriteria;
    }
    
    /**
     * True only when the cache holds a ReportWidget row pairing this widget id with this report
     * id; a null cache or any failure gives false.
     */
    public boolean isValidCustomReportWidget(Long widgetId, Long reportId) {
    	boolean isValid = false;
    	try {
			DataObject reportWidgetDO = getWidgetConfigurationFromCache();
			if (reportWidgetDO != null) {
				Criteria widgetCrit = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
				Criteria reportCrit = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
				// getRow returns null when no row matches, which yields false.
				isValid = reportWidgetDO.getRow("ReportWidget", widgetCrit.and(reportCrit)) != null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isValid = false;
		}
    	return isValid;
    }
}
