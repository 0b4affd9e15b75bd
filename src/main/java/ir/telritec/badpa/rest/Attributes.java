/*
 * Holds the network settings shared by the REST classes: the host-derived URLs, the retry counts
 * and the timeouts. The URL fields are mutable statics, built once from AppmodeUtil.getURL() when
 * the class loads and rebuilt together by dynamic.
 */
package ir.telritec.badpa.rest;

import ir.telritec.badpa.util.AppmodeUtil;

public class Attributes {

    public static final boolean IS_TEST = false;

    public static String WEB = "https://";
    public static String IP_PORT = AppmodeUtil.getURL();

    public static String BASE_URL = WEB + IP_PORT;
    public static String URL = WEB + "www." + IP_PORT;
    public static String SOCKET = WEB.replace("http", "ws") + IP_PORT + "/websocket";

    public static String GOOGLE = "https://maps.googleapis.com";

    public static final int POST_RETRY_NUM = 0;
    public static final int GET_RETRY_NUM = 2;

    public static final int POST_TIME_OUT = 15 * 1000;
    public static final int GET_TIME_OUT = 5 * 1000;

    public static String SIGNATURE_IMAGE = BASE_URL;
    public static String DRIVER_IMAGE = BASE_URL + "/uploads/driver_pictures/";

    public static String CONSOLE = BASE_URL + "/api/teez";

    /**
     * Rebuilds every host-derived URL from the new host in one pass. GOOGLE and the final
     * constants stay unchanged, and any string a caller read earlier keeps the old host.
     */
    public static void dynamic(String db) {
        IP_PORT = db;
        BASE_URL = WEB + IP_PORT;
        URL = WEB + "www." + IP_PORT;
        SOCKET = WEB.replace("http", "ws") + IP_PORT + "/websocket";
        SIGNATURE_IMAGE = BASE_URL;
        DRIVER_IMAGE = BASE_URL + "/uploads/driver_pictures/";
        CONSOLE = BASE_URL + "/api/teez";
    }
}
