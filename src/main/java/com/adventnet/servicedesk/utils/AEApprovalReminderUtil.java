package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The schedules of the approval reminders (rows of table Schedule).
 */
public class AEApprovalReminderUtil {

    private static final AEApprovalReminderUtil INSTANCE = new AEApprovalReminderUtil();

    public static AEApprovalReminderUtil getInstance() {
        return INSTANCE;
    }

    /** Makes the schedule of the name run every day at the hour and minute, adding it when there is none. */
    public void scheduleDaily(String scheduleName, int hour, int minute) throws DataAccessException {
        DataObject schedules = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        Row schedule = schedules.getRow("Schedule");
        if (schedule == null) {
            schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", scheduleName);
            schedules.addRow(schedule);
        }
        schedule.set("TIME_PERIOD", 1);
        schedule.set("UNIT_OF_TIME", "Days");
        schedule.set("HOUR", hour);
        schedule.set("MINUTE", minute);
        DataAccessUtil.getInstance().update(schedules);
    }
}
