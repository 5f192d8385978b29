package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

/**
 * The data of the custom reports, as the reports API hands it out.
 */
public class APIReportData {

    private static final APIReportData INSTANCE = new APIReportData();

    public static APIReportData getInstance() {
        return INSTANCE;
    }

    /** REPORTTYPE_ID, CHART_ID (null without a chart) and IS_PUBLIC ("true"/"false") of the report. */
    public HashMap getReportInformation(Long reportId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CustomReport", "REPORTID"), reportId, QueryConstants.EQUAL);
        Row report = DataAccessUtil.getInstance().get("CustomReport", criteria).getFirstRow("CustomReport");
        HashMap information = new HashMap();
        information.put("REPORTTYPE_ID", report.get("REPORTTYPE_ID"));
        information.put("CHART_ID", report.get("CHART_ID"));
        information.put("IS_PUBLIC", report.getString("IS_PUBLIC"));
        return information;
    }
}
