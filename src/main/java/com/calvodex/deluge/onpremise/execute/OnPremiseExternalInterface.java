/*
 * Adapts the scripting engine's external hooks to an on-premise service desk: it shifts date and
 * timestamp values between time zones, and it sends script mail through the desk's notification
 * service. In convertDateTimeValue, java.sql.Date and Timestamp values are converted by
 * DataTypes.convertStringToDate using both the given zone and getTimeZone(). Any other value is
 * parsed with SimpleDateFormat when a pattern is given. Every branch that cannot convert returns
 * the input value unchanged. executeMailTask turns each recipient list into a comma-separated
 * string with convertMailAddress before it sends.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.SystemProperties;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremiseExternalInterface extends ExternalInterfaceImpl {

    public OnPremiseExternalInterface(SystemProperties sys) {
        super(sys);
    }
    private static final Logger LOGGER = Logger.getLogger(OnPremiseExternalInterface.class.getName());

    @Override
    public Object convertDateTimeValue(String dateFormat , String timeZone , Object value) {
        java.util.Date dateVal;
        if(value instanceof Date)
        {
            dateVal= (Date) value;
            try
            {
                // The date is taken at the start of its day, so the zone shift gives the same
                // calendar day whatever the time of the call.
                String time= " 00:00:00";
                dateVal= (Timestamp) DataTypes.convertStringToDate(dateVal.toString()+time,dateFormat, timeZone, getTimeZone());
                // Only year, month and day are kept, so the added time never appears in the result.
                dateVal= new Date(dateVal.getYear(),dateVal.getMonth(), dateVal.getDate());
            } catch(ParseException e) {
                dateVal= (Date) value;
            }
            return dateVal;
        }
        else if(value instanceof Timestamp) {
            // Timestamp.toString() puts a time of day after the date, so a time pattern is
            // appended to the caller's date pattern before parsing.
            dateFormat=dateFormat+ " HH:mm:ss";
            dateVal= (Timestamp) value;
            try
            {
                dateVal= (Timestamp) DataTypes.convertStringToDate(dateVal.toString(),dateFormat, timeZone, getTimeZone());
            } catch(ParseException e) {
                dateVal= (Timestamp) value;
            }
            return dateVal;
        }
        else if(dateFormat != null) {
            // Reached only when value is neither a java.sql.Date nor a Timestamp; the text is
            // parsed in the given zone, or in the JVM default zone when timeZone is null.
            SimpleDateFormat df = 
                new SimpleDateFormat(dateFormat);
            try {
                if (timeZone != null) {
                    df.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
                java.util.Date theDate = df.parse(value.toString());
                if (value instanceof Timestamp) {
                    return new Timestamp(theDate.getTime());
                } 
                else {
                    Calendar cd = Calendar.getInstance();
                    cd.setTime(theDate);
                    // A java.sql.Date is built from the parsed instant's milliseconds, so the time
                    // of day is kept inside it.
                    return new Date(cd.getTimeInMillis());
                }
            } catch (ParseException pe) {
                // Parse failures are only logged, and control falls through so the raw value is
                // returned.
                LOGGER.log(Level.WARNING,
                           "Unable to parse the date or timestamp value : {0}",
                           pe);
            }
        }
        // Also the result when dateFormat is null and the value is neither kind of date.
        return value;
    }

    @Override
    public void executeMailTask(MailClient mailClient) throws Exception {
        String fromAddress = mailClient.getFromAddr();
        String message = mailClient.getMessage();
        String subject = mailClient.getSubject();
        String toStr = convertMailAddress(mailClient.getToAddr());
        String ccStr = convertMailAddress(mailClient.getCCAddr());
        String bccStr = convertMailAddress(mailClient.getBCCAddr());
            
        Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            // The content type is "text/html" when HTML notifications are enabled; otherwise null
            // is passed and the notification service chooses its default.
            if (isHTML) {
                NotificationFactory.getInstance().sendMailNotification(fromAddress, toStr, subject, message, ccStr, bccStr, "text/html", null,
                                                                             null, null, null, null);
            } else {
                NotificationFactory.getInstance().sendMailNotification(fromAddress, toStr, subject, message, ccStr, bccStr, null, null,
                                                                             null, null, null, null);
            }
    }
    
    /**
     * Joins addresses with commas and no spaces, for example ["a@x", "b@y"] gives "a@x,b@y"; a
     * null or empty list gives "".
     */
    private String convertMailAddress(List<String> addressList){
        String addressString ="";
        if(addressList != null){
          for(int i = 0; i < addressList.size(); i++){
            // An empty result means nothing has been written yet, so a leading "" entry is
            // skipped: ["", "b@y"] gives "b@y".
            if("".equals(addressString)){
              addressString = addressList.get(i);
            } else{
              addressString += ("," + addressList.get(i));
            }
          }
        }
        return addressString;
      }
}
