package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the helpdesks of this installation: the helpdesks of HelpDeskDetails, the one with the
 * lowest id the default; every table is shared by them.
 */
public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    private Long defaultHelpdeskId;

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** More than one helpdesk. */
    public boolean isMDHSetup() {
        try {
            return getHelpDeskDetailsDOCache().size("HelpDeskDetails") > 1;
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read HelpDeskDetails", e);
        }
    }

    /** The rows of HelpDeskDetails, cached until the table is written. */
    public DataObject getHelpDeskDetailsDOCache() throws DataAccessException {
        List<String> tables = List.of("HelpDeskDetails");
        DataObject helpdesks = (DataObject) CacheManager.getCacheRepository().getFromCache("HELPDESK_DETAILS_DO", tables, true);
        if (helpdesks == null) {
            helpdesks = DataAccessUtil.getInstance().get("HelpDeskDetails", null);
            CacheManager.getCacheRepository().addToCache("HELPDESK_DETAILS_DO", helpdesks, tables);
        }
        return helpdesks;
    }

    /** This is not the asset-management edition. */
    public boolean isAssetBuild() {
        return false;
    }

    /** Helpdesk id to name, of every helpdesk of HelpDeskDetails. */
    public Map<Long, String> getAllHelpdeskNames() throws DataAccessException {
        Map<Long, String> names = new LinkedHashMap<>();
        Iterator rows = DataAccessUtil.getInstance().get("HelpDeskDetails", null).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(row.getLong("ID"), row.getString("NAME"));
        }
        return names;
    }

    /** With one helpdesk, its administrators (role SDAdmin) administer the organisation. */
    public boolean isOrganizationAdmin() throws DataAccessException {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    /** The rows of every helpdesk that the query selects. */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().get(query);
    }

    /** Adds the rows as common to every helpdesk. */
    public DataObject addAllHelpdeskData(DataObject dataObject) throws Exception {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    /** Deletes the matching rows of every helpdesk. */
    public void deleteAllHelpdeskData(Criteria criteria) throws DataAccessException {
        ResourcesUtil.getInstance().delete(criteria);
    }

    /** No data migration runs in a single-helpdesk setup. */
    public boolean isMigrationOperationInvoked() {
        return false;
    }

    /** A helpdesk is being created (MDHFactory). */
    public boolean isHelpDeskCreationInProcess() {
        return MDHFactory.getInstance().isCreationInProcess();
    }

    /** Always false: MDHFactory does not mark a helpdesk deletion as in process. */
    public boolean isHelpDeskDeletionInProcess() {
        return false;
    }

    /**
     * A helpdesk is licensed only by a licence the installation holds. This installation holds
     * none, so every helpdesk counts as licence-expired.
     */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** Helpdesk id to name, of every helpdesk. */
    public Map<Long, String> getHelpdeskDetails() throws DataAccessException {
        return getAllHelpdeskNames();
    }

    /** The helpdesk that owns a record: with one helpdesk, the default one. */
    public Long getHelpdeskId(Long recordId) {
        return getDefaultHelpdeskId();
    }

    /** The helpdesk's table of a dynamic table: with one helpdesk, the table itself. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** Limits the query to the thread's helpdesk: no table holds per-helpdesk data. */
    public void updateHelpdeskCriteria(SelectQuery query) {
    }

    /** The id of the helpdesk being created, or null. */
    public Long getNewHelpDeskId() {
        return MDHFactory.getInstance().getNewHelpDeskId();
    }

    public boolean isMDHTable(String tableName) {
        return getReferredMDHTables().contains(tableName);
    }

    /** The helpdesks open to the user: every helpdesk, id to name. */
    public Map<Long, String> getAvailablePortals(Long userId) throws DataAccessException {
        return getAllHelpdeskNames();
    }

    /** No table holds per-helpdesk data. */
    public List<String> getReferredMDHTables() {
        return new ArrayList<>();
    }

    /** The helpdesk with the lowest id. */
    public synchronized Long getDefaultHelpdeskId() {
        if (defaultHelpdeskId == null) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                query.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "ID"), true));
                defaultHelpdeskId = (Long) DataAccessUtil.getInstance().get(query).getFirstValue("HelpDeskDetails", "ID");
            } catch (DataAccessException e) {
                throw new IllegalStateException("No helpdesk in HelpDeskDetails", e);
            }
        }
        return defaultHelpdeskId;
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return helpdeskId == null || helpdeskId.equals(getDefaultHelpdeskId());
    }

    /** Only MDH tables have allocated ranges, and this setup has none. */
    public boolean isAllocatedRangeReached(Long helpdeskId, Long currentValue, Long batchEnd) {
        return false;
    }

    public Long getNewStartSequence(Long helpdeskId, Long currentValue, String sequenceName) {
        return currentValue + 1;
    }

    /** The owners of a helpdesk are its administrators (role SDAdmin). */
    public Boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws DataAccessException {
        return MDHUsers.getInstance().getRolesForUser(userId).contains("SDAdmin");
    }

    public String getHelpdeskName(Long helpdeskId) throws DataAccessException {
        return getAllHelpdeskNames().get(helpdeskId);
    }

    /** A helpdesk of HelpDeskDetails is active; an unknown one has no status. */
    public Object getHelpdeskStatus(Long helpdeskId) throws DataAccessException {
        return getAllHelpdeskNames().containsKey(helpdeskId) ? "active" : null;
    }

    /** The short name of the helpdesk's portal (HelpDeskDetails.SHORTNAME), or null. */
    public String getPortalShortNameForHelpdesk(Long helpdeskId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
        return (String) DataAccessUtil.getInstance().get("HelpDeskDetails", criteria).getFirstValue("HelpDeskDetails", "SHORTNAME");
    }

    /** The help desk serves IT. */
    public boolean isITHelpdesk() {
        return true;
    }
}
