package com.dalnovan.cloud.gravity.core;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Base of the objects that carry sizes and dates (quotas, files), with their readable texts.
 */
public class MeasurableDataObject {

    private static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * Size in the largest binary unit that keeps it at 1 or more, e.g. 2097152 gives "2 MB".
     */
    public String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + UNITS[digitGroups];
    }

    /**
     * Date and time in the device's format, or null for null.
     */
    public String readableDate(Date date) {
        if (date == null) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
