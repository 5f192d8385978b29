package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The product's schedules (rows of table Schedule).
 */
public class CalendarScheduler {

    /** Removes the schedule of the name; the number of rows removed. */
    public static int deleteSchedule(String scheduleName) throws DataAccessException {
        return DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
    }
}
