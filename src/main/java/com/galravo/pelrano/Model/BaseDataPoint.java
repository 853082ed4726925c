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
}
