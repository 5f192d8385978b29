package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the product's tables.
 */
public class DataAccessUtil {

    private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of the table that match the criteria; a null criteria gives all rows. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** Inserts the rows added to the DataObject; their generated keys stand in it afterwards. Then notifies. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return notify(DataAccess.add(dataObject));
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    /** Writes the rows added, changed and deleted in the DataObject. Then notifies. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return notify(DataAccess.update(dataObject));
    }

    /** Hands the written rows to the notifications, as the persistence layer does; a failure there leaves the write as it is. */
    private DataObject notify(DataObject dataObject) {
        try {
            NotificationOperationHandler.getInstance().addNotificationDO(dataObject, null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Notifications of the written rows failed", e);
        }
        return dataObject;
    }
}
