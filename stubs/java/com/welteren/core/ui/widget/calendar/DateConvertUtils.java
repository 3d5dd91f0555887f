// Stand-in for the maker's shared library (com.welteren.core): date formatting used by the calendar widget.
package com.welteren.core.ui.widget.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConvertUtils {

    public static String convertDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
