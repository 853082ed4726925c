package com.galravo.pelrano.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and result pair with no accessors.
 */
@Deprecated
public class BaseDataPoint {
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("mm");
    private final Date date;
    private final int result;

    public BaseDataPoint(Date date, int result) {
        this.date = date;
        this.result = result;
    }

    /** The chart's category, read by the property name "Date". */
    public String getDate() {
        return DATE_FORMAT.format(date);
    }

    /** The chart's value, read by the property name "Result". */
    public int getResult() {
        return result;
    }
}
