package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;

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

    /** Inserts the rows added to the DataObject. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Runs the update query; the number of rows changed. */
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    /** Writes straight to the database, without notifying anyone of the change. */
    public Persistence getPersistenceLite() {
        return DataAccess::add;
    }
}
