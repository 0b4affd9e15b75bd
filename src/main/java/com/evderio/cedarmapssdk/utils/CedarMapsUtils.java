/*
 * Keeps one process-wide map access token in a static field, and its getter reports an empty or
 * missing token as null.
 */
package com.evderio.cedarmapssdk.utils;

import android.text.TextUtils;

public class CedarMapsUtils {
    private static String accessToken = null;

    public static String getAccessToken() {
        return TextUtils.isEmpty(accessToken)?null:accessToken;
    }

    public static void setAccessToken(String accessToken) {
        CedarMapsUtils.accessToken = accessToken;
    }
}
