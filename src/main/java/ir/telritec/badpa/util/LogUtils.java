/*
 * Sends Firebase Analytics events for general keyed messages, failed HTTP requests and closed
 * WebSocket connections. Each method builds a Bundle of string parameters and logs it under a
 * fixed or given event name. Shared helpers add a millisecond timestamp and the current user's
 * token. Any exception raised while reporting is printed and swallowed, so logging never throws
 * back to the caller.
 */
package ir.telritec.badpa.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;

import java.util.Calendar;

public class LogUtils {


    public final static String AMAZON_HOST = "Amazon_host";
    public final static String SERVER_INTERNAL_ERROR = "Server_internal_error";

    public static void log(String key, String cause, Context context) {

        // With no key or context nothing is sent, because Firebase needs both an event name and a
        // context.
        if (key == null || context == null) return;
        try {

            Bundle bundle = new Bundle();

            // Only server-internal-error events get the extra time and token parameters, while
            // other keys carry just the cause.
            if (key.equals(SERVER_INTERNAL_ERROR)) {
                bundle.putString("timeStamp", getTime());
                bundle.putString("userToken", getToken(context));
            }

            bundle.putString("cause", cause);

            FirebaseAnalytics.getInstance(context).logEvent(key, bundle);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private static String getTime() {
        // Milliseconds since the epoch, as a decimal string.
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }


    private static String getToken(Context context) {

        UserModel model = UserInstance.getUser(context);

        // With no stored user, a fixed placeholder text is logged in place of a token.
        return model != null ? model.getToken() : "didn't have token!";
    }

    /**
     * Logs one ANDROID_ERROR_LOGGER event per failed request, with status, request text, URL,
     * time, token and the request id that ties it to the call.
     */
    public static void report(Context context, int status_code, Throwable error, byte[] responseBody, String request, String url, String uuid) {

        try {
            Bundle bundle = new Bundle();


            bundle.putString("status_code", String.valueOf(status_code));

            bundle.putString("request", request);

            bundle.putString("url", url);

            bundle.putString("time", getTime());

            bundle.putString("token", getToken(context));

            bundle.putString("request_id", uuid);

            if (error != null)
                bundle.putString("message", error.getMessage());

            // An empty body is left out, and a non-empty one is decoded with the platform default
            // charset.
            if (responseBody != null && responseBody.length > 0)
                bundle.putString("response", new String(responseBody));

            FirebaseAnalytics.getInstance(context)
                    .logEvent("ANDROID_ERROR_LOGGER", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs one ANDROID_SOCKET_LOGGER event for a socket close, adding the exception message and
     * the close codes of whichever frames are present.
     */
    public static void report(Context context , WebSocketException cause ,  WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame , boolean closedByServer) {

        try {
            Bundle bundle = new Bundle();


            bundle.putString("closedByServer" , String.valueOf(closedByServer));

            if(cause != null) {
                bundle.putString("exception" , cause.getMessage());
            }

            if(serverCloseFrame != null) {
                bundle.putString("serverCloseCode" , String.valueOf(serverCloseFrame.getCloseCode()));
            }

            if(clientCloseFrame != null) {
                bundle.putString("clientCloseFrame" , String.valueOf(clientCloseFrame.getCloseCode()));
            }

            FirebaseAnalytics.getInstance(context)
                    .logEvent("ANDROID_SOCKET_LOGGER", bundle);
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
