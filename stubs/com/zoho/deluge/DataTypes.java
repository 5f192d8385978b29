// Stand-in for the Deluge scripting engine's data types: converts a date text between time zones.
package com.zoho.deluge;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataTypes {

    /**
     * Parses the value with the format in zone fromTZ (text after the format's end is ignored) and
     * returns a Timestamp that shows that instant's wall time in zone toTZ.
     */
    public static Date convertStringToDate(String value, String format, String fromTZ, String toTZ) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setTimeZone(TimeZone.getTimeZone(fromTZ));
        SimpleDateFormat wallTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        wallTime.setTimeZone(TimeZone.getTimeZone(toTZ));
        return Timestamp.valueOf(wallTime.format(parser.parse(value)));
    }
}
