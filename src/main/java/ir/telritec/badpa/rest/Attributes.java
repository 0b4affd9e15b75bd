package ir.telritec.badpa.rest;

import ir.telritec.badpa.util.AppmodeUtil;

public class Attributes {

    public static final boolean IS_TEST = false;

    public static final String WEB = "http://";
    public static final String IP_PORT = AppmodeUtil.getURL();

    public static final String BASE_URL = WEB + IP_PORT;
    public static final String URL = WEB + "www." + IP_PORT;
    public static final String SOCKET = "ws://" + IP_PORT + "/websocket";

    public static final int POST_RETRY_NUM = 0;
    public static final int GET_RETRY_NUM = 2;

    public static final int POST_TIME_OUT = 15 * 1000;
    public static final int GET_TIME_OUT = 5 * 1000;

    public static final String SIGNATURE_IMAGE = BASE_URL;
    public static final String DRIVER_IMAGE = BASE_URL + "/uploads/driver_pictures/";

    public static final String CONSOLE = BASE_URL + "/api/teez";

    public static void dynamic(String db) {

    }
}
