package kd.bos.openapi.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The date moved by amount units of the Calendar field, e.g. Calendar.SECOND.
     */
    public static Date getDateAdd(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
