package com.garreno.isgpmap.data.util;

/**
 * Values the screens share while a record is made. The strings callers compare with "" start as "".
 */
public class AppContext {

    /** The device's IMEI; null until the phone or the user has told it. */
    public static String IMEI_NO = null;

    /** Base name of the record being captured, kept for a screen that lost its own. */
    public static String FILE_NAME = null;

    /** The line being captured, as "lat~long" points joined by "^". */
    public static String latLong = "";

    public static String CAP_LATITUDE = "";
    public static String CAP_LONGITUDE = "";
}
