package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.Locale;

/**
 * The persistence beans of the product.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Runs the update query; the number of rows changed. */
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    /** The task engine that runs the pool's tasks. */
    public Scheduler getTaskEngine(String pool) {
        return Scheduler.getInstance();
    }

    /** The task class of a schedule template, a row of table Schedule. */
    public String getTaskClassName(String template) throws DataAccessException {
        return (String) DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), template, QueryConstants.EQUAL))
                .getFirstValue("Schedule", "TASK_CLASS");
    }

    /** Writes straight to the database, without notifying anyone of the change. */
    public Persistence getPersistenceLite() {
        return dataObject -> DataAccess.update(dataObject, false);
    }

    /** Inserts the rows added to the DataObject; their generated keys stand in it afterwards. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    /** Writes the rows added, changed and deleted in the DataObject. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    /** The rows of the table that match the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().get(query);
    }

    /** The user's locale: every user reads the product in US English. */
    public Locale getLocale(Long userId) {
        return Locale.US;
    }
}
