package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The managerial dashboards: views (DashboardViewDefinition) and their options (ManagerialDashboardDetails).
 */
public class ManagerialDashBoardUtil {

    private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

    public static ManagerialDashBoardUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the dashboard views the user may see: every view. */
    public Collection<String> getUserPermittedAllViewIdList() throws DataAccessException {
        Collection<String> viewIds = new ArrayList<>();
        for (Iterator ids = DataAccessUtil.getInstance().get("DashboardViewDefinition", null).get("DashboardViewDefinition", "DVDID"); ids.hasNext(); ) {
            viewIds.add(String.valueOf(ids.next()));
        }
        return viewIds;
    }

    /** The views with their managerial dashboard details. */
    public DataObject getManagerialDashboardReportsDObj() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
        query.addJoin(new Join("DashboardViewDefinition", "ManagerialDashboardDetails", new String[]{"DVDID"}, new String[]{"DVDID"}, Join.LEFT_JOIN));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Widgets that other modules place on the view: none add any here. */
    public int getExternalWidgetCount(long userId, String view) {
        return 0;
    }

    /** The DVDID of the view with the id, or null when there is none. */
    public String getDVDID(String viewId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), Long.valueOf(viewId), QueryConstants.EQUAL);
        DataObject view = DataAccessUtil.getInstance().get("DashboardViewDefinition", criteria);
        return view.containsTable("DashboardViewDefinition") ? String.valueOf(view.getFirstValue("DashboardViewDefinition", "DVDID")) : null;
    }
}
