/*
 * Keeps one Phoenix channel connection to the server alive and turns start intents into subscribe
 * and unsubscribe pushes on that channel. onStartCommand reads the intent's action as a JSON
 * ShipmentModel. If the channel is joined it pushes the request at once; otherwise it calls
 * connect, which pushes the request after the join succeeds, and starts a 5 s Handler loop that
 * calls connect(null) to rebuild a lost connection. Location replies and location events are
 * rebroadcast through LocalBroadcastManager under the three INTENT_LOCATION_* actions. Order and
 * balance events go to TaskHandler and are acknowledged over REST when asked. The isTrying and
 * isAvailable flags are shared by the start path, the loop and the socket callbacks, and decide
 * whether a new socket is built.
 */
package ir.telritec.badpa.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.NotificationModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.TaskHandler;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.LogUtils;

import java.util.ArrayList;

import org.phoenixframework.channels.Channel;
import org.phoenixframework.channels.ChannelEvent;
import org.phoenixframework.channels.Envelope;
import org.phoenixframework.channels.IErrorCallback;
import org.phoenixframework.channels.IMessageCallback;
import org.phoenixframework.channels.Socket;

/**
 * Runnable is implemented so the service itself can be posted to its Handler as the reconnect
 * tick.
 */
public class SocketService extends Service implements Runnable {

    public static final String TAG = "###Service|Socket";
    /**
     * Each of these three strings is used both as a broadcast action and as the extra key that
     * holds the JSON text, so a receiver reads the extra under the action it registered for.
     */
    public static final String INTENT_LOCATION_PROXIMITY = "INTENT_LOCATION_PROXIMITY";
    public static final String INTENT_LOCATION_TRACKING = "INTENT_LOCATION_TRACKING";
    public static final String INTENT_LOCATION_NORMAL = "INTENT_LOCATION_NORMAL";

    /**
     * Compared against the parsed model's subscription mode in subscription, and also used as the
     * event name and the "type" field of the pushed payload.
     */
    public static final String SUBSCRIPTION_PROXIMITY = "proximity:subscribe";
    public static final String SUBSCRIPTION_TRACKING = "order:subscribe-realtime";
    public static final String SUBSCRIPTION_NORMAL = "order:subscribe";

    /**
     * Unsubscribe event names, also written into the payload's "type" field.
     */
    private static final String UNSUBSCRIPTION_TRACKING = "order:unsubscribe-realtime";
    private static final String UNSUBSCRIPTION_PROXIMITY = "proximity:unsubscribe";
    private static final String UNSUBSCRIPTION_NORMAL = "order:unsubscribe";

    private Channel channel;
    private Socket webSocket;
    /**
     * True once the join replied "ok" or a driver location event arrived. Every error path clears
     * it, which lets the next tick build a new socket.
     */
    private boolean isAvailable;
    /**
     * True while a connection attempt waits for its join reply. It stops connect from opening a
     * second socket in the meantime and makes it send new requests through the pending channel.
     */
    private boolean isTrying;
    /**
     * Set once runHandler has posted the tick, so repeated starts do not stack several 5 s loops.
     */
    private boolean isHandle;
    /**
     * Shared by the push methods to turn the concatenated payload strings into JsonNode trees.
     */
    private ObjectMapper mapper;
    private Handler handler;

    /**
     * These lists hold the shipments this client has asked to follow, keyed by tracking code. They
     * suppress repeated pushes and are cleared for each new connection, so a request after a
     * reconnect is pushed again.
     */
    private ArrayList<ShipmentModel> list_normal;
    private ArrayList<ShipmentModel> list_tracking;

    public SocketService() {
        mapper = new ObjectMapper();
        // A Handler built without a Looper argument binds to the constructing thread's looper, so
        // run is called on that thread.
        handler = new Handler();
        list_normal = new ArrayList<>();
        list_tracking = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing happens without a stored user, because the channel topic and the join token both
        // come from it.
        if (UserInstance.getUser(this) != null) {
            // A joined channel with an action gets the request pushed directly. Every other case
            // goes through connect, which either sends the request through a pending attempt or
            // starts a new attempt and pushes it after the join.
            if (isAvailable && webSocket != null && intent != null && intent.getAction() != null) {
                subscription(intent.getAction());
            } else {
                connect(intent);
                runHandler();
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service on its own if its process
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * Posts the first tick 5 s from now. run then reposts itself, so the loop keeps going until
     * onTaskRemoved removes it.
     */
    private void runHandler() {
        if (!isHandle) {
            isHandle = true;
            handler.postDelayed(this, 5000);
        }
    }

    private void unSubscribeNormal(ShipmentModel model) {
        // -2 marks "no match found". With several matches, the index from the last match is used,
        // and one call removes at most one entry.
        int index = -2;
        for (ShipmentModel shipmentModel : list_normal) {
            // Entries or models with a null tracking code never match, so this method cannot
            // remove them.
            if (model.getTracking_code() != null && shipmentModel.getTracking_code() != null && model.getTracking_code().equals(shipmentModel.getTracking_code())) {
                index = list_normal.indexOf(shipmentModel);
            }
        }
        if (index != -2) {
            list_normal.remove(index);
        }
    }

    private void subscribeNormal(ShipmentModel model) {
        list_normal.add(model);
    }

    /**
     * Matches on tracking code only. For example, with an entry for code "A", a model with code
     * "A" counts as subscribed, while a model with a null code never does, so subNormal records
     * and pushes it on every request.
     */
    private boolean isSubscribedNormal(ShipmentModel model) {
        boolean subscribed = false;
        for (ShipmentModel shipmentModel : list_normal) {
            if (model.getTracking_code() != null && shipmentModel.getTracking_code() != null && model.getTracking_code().equals(shipmentModel.getTracking_code())) {
                subscribed = true;
            }
        }
        return subscribed;
    }

    private void unSubscribeTracking(ShipmentModel model) {
        int index = -2;
        for (ShipmentModel shipmentModel : list_tracking) {
            if (model.getTracking_code() != null && shipmentModel.getTracking_code() != null && model.getTracking_code().equals(shipmentModel.getTracking_code())) {
                index = list_tracking.indexOf(shipmentModel);
            }
        }
        if (index != -2) {
            list_tracking.remove(index);
        }
    }

    private void subscribeTracking(ShipmentModel model) {
        list_tracking.add(model);
    }

    /**
     * Same tracking-code match as isSubscribedNormal, applied to the realtime list.
     */
    private boolean isSubscribedTracking(ShipmentModel model) {
        boolean subscribed = false;
        for (ShipmentModel shipmentModel : list_tracking) {
            if (model.getTracking_code() != null && shipmentModel.getTracking_code() != null && model.getTracking_code().equals(shipmentModel.getTracking_code())) {
                subscribed = true;
            }
        }
        return subscribed;
    }

    /**
     * The parameter is the intent action, which must be JSON for a ShipmentModel. For example, a
     * mode of "order:subscribe" with a true subscription value goes to subNormal and a false one
     * to unSubNormal. A mode that matches none of the three constants is ignored, and a null model
     * or null mode does nothing.
     */
    private void subscription(String model) {
        Gson gson = new Gson();
        ShipmentModel shipmentModel = gson.fromJson(model, ShipmentModel.class);
        if (shipmentModel != null && shipmentModel.getSubscription_mode() != null) {
            switch (shipmentModel.getSubscription_mode()) {
                case SUBSCRIPTION_NORMAL: {
                    if (shipmentModel.isSubscription_value())
                        subNormal(shipmentModel);
                    else unSubNormal(shipmentModel);
                    break;
                }
                case SUBSCRIPTION_PROXIMITY: {
                    if (shipmentModel.isSubscription_value())
                        subProximity(shipmentModel);
                    else unSubProximity(shipmentModel);
                    break;
                }
                case SUBSCRIPTION_TRACKING: {
                    if (shipmentModel.isSubscription_value())
                        subTracking(shipmentModel);
                    else unSubTracking(shipmentModel);
                    break;
                }
            }
        }
    }

    private void unSubNormal(ShipmentModel model) {
        // The local list is updated before the push. If building or pushing the message throws,
        // the entry is recorded again.
        if (isSubscribedNormal(model)) {
            unSubscribeNormal(model);
            try {
                // The driver's cellphone comes from ride_0. If ride_0 is null, the
                // NullPointerException lands in the catch below like any push failure.
                String data = "{\"type\":\"" + UNSUBSCRIPTION_NORMAL + "\",\"mobile\":\"" + model.getRide_0().getDriver_cellphone() + "\"}";
                JsonNode actualObj = mapper.readTree(data);
                channel.push(UNSUBSCRIPTION_NORMAL, actualObj);
            } catch (Exception e) {
                subscribeNormal(model);
            }
            Log.d(TAG, "unSubScribe() returned: 16842798");
        }
    }

    private void unSubTracking(ShipmentModel model) {
        // Runs only for a code that is recorded. The record is removed first and put back in the
        // catch if building or pushing throws.
        if (isSubscribedTracking(model)) {
            unSubscribeTracking(model);
            try {
                String data = "{\"type\":\"" + UNSUBSCRIPTION_TRACKING + "\",\"mobile\":\"" + model.getRide_0().getDriver_cellphone() + "\"}";
                JsonNode actualObj = mapper.readTree(data);
                channel.push(UNSUBSCRIPTION_TRACKING, actualObj);
            } catch (Exception e) {
                subscribeTracking(model);
            }
            Log.d(TAG, "unSubScribe() returned: 16842798");
        }
    }

    /**
     * Proximity keeps no local list, so every unsubscribe request is pushed. It identifies the
     * signed-in user's number rather than a driver's.
     */
    private void unSubProximity(ShipmentModel model) {
        try {
            String data = "{\"type\":\"" + UNSUBSCRIPTION_PROXIMITY + "\",\"mobile\":\"" + UserInstance.getUser(this).getCellphone_no() + "\"}";
            JsonNode actualObj = mapper.readTree(data);
            channel.push(UNSUBSCRIPTION_PROXIMITY, actualObj);
        } catch (Exception e) {
        }
        Log.d(TAG, "unSubScribe() returned: 16842798");
    }

    private void subTracking(ShipmentModel model) {
        // The model is recorded before the push. If the push throws, the record is removed, so a
        // later request for the same tracking code is pushed again.
        if (!isSubscribedTracking(model)) {
            subscribeTracking(model);
            try {
                // The payload's type matches the push event name, and the mobile field carries the
                // driver's cellphone from ride_0.
                String data = "{\"type\":\"" + SUBSCRIPTION_TRACKING + "\",\"mobile\":\"" + model.getRide_0().getDriver_cellphone() + "\"}";
                JsonNode actualObj = mapper.readTree(data);
                channel.push(SUBSCRIPTION_TRACKING, actualObj).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        // The "ok" reply's "response" node is turned back into JSON text and
                        // broadcast under INTENT_LOCATION_TRACKING for whichever screen is
                        // listening.
                        String locations = envelope.getPayload().get("response").toString();
                        Log.d("Socket", "order:subscribe returned: " + envelope.getPayload());
                        Log.d("Socket", "order:Subscribe locations: " + locations);
                        Intent intent = new Intent(SocketService.INTENT_LOCATION_TRACKING);
                        intent.putExtra(SocketService.INTENT_LOCATION_TRACKING, locations);
                        LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                    }
                });
            } catch (Exception e) {
                unSubscribeTracking(model);
            }
            Log.d(TAG, "subScribe() returned: 16842798");
        }
    }

    /**
     * Pushed on every request with no duplicate check. Latitude and longitude are sent as quoted
     * strings next to the user's own cellphone number.
     */
    private void subProximity(ShipmentModel model) {
        try {
            String data = "{\"type\":\"" + SUBSCRIPTION_PROXIMITY + "\",\"mobile\":\"" + UserInstance.getUser(this).getCellphone_no() + "\",\"lat\":\"" + model.getLat() + "\",\"lng\":\"" + model.getLng() + "\"}";
            JsonNode actualObj = mapper.readTree(data);
            channel.push(SUBSCRIPTION_PROXIMITY, actualObj).receive("ok", new IMessageCallback() {
                @Override
                public void onMessage(Envelope envelope) {
                    // The "response" node of the reply is rebroadcast as JSON text under
                    // INTENT_LOCATION_PROXIMITY.
                    String locations = envelope.getPayload().get("response").toString();
                    Log.d("Socket", "Proximity:Subscribe returned: " + envelope.getPayload());
                    Log.d("Socket", "Proximity:Subscribe locations: " + locations);
                    Intent intent = new Intent(SocketService.INTENT_LOCATION_PROXIMITY);
                    intent.putExtra(SocketService.INTENT_LOCATION_PROXIMITY, locations);
                    LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                }
            });
            Log.d(TAG, "subScribe() returned: " + data);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors subTracking on the normal list. The code is recorded before the push and the record
     * is removed if the push throws, so a later request is pushed again.
     */
    private void subNormal(final ShipmentModel model) {
        if (!isSubscribedNormal(model)) {
            subscribeNormal(model);
            try {
                String data = "{\"type\":\"" + SUBSCRIPTION_NORMAL + "\",\"mobile\":\"" + model.getRide_0().getDriver_cellphone() + "\"}";
                JsonNode actualObj = mapper.readTree(data);
                channel.push(SUBSCRIPTION_NORMAL, actualObj).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {

                        String locations = envelope.getPayload().get("response").toString();
                        Log.d("Socket", "Proximity:Subscribe returned: " + envelope.getPayload());
                        Log.d("Socket", "Proximity:Subscribe locations: " + locations);
                        // Replies to the normal subscription are broadcast under
                        // INTENT_LOCATION_NORMAL, not the tracking action.
                        Intent intent = new Intent(SocketService.INTENT_LOCATION_NORMAL);
                        intent.putExtra(SocketService.INTENT_LOCATION_NORMAL, locations);
                        LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                    }
                });
                Log.d(TAG, "subScribe() returned: " + data);
            } catch (Exception e) {
                unSubscribeNormal(model);
            }
        }
    }

    private void connect(final Intent myIntent) {

        // A new socket is built only when no attempt is running and there is no usable joined
        // connection. The 5 s loop relies on this to do nothing while things are healthy. While an
        // attempt runs, the intent's subscription is pushed after the pending join.
        if (isTrying && channel != null && myIntent != null && myIntent.getAction() != null) {
            subscription(myIntent.getAction());
        } else if (!isTrying && (webSocket == null || !isAvailable || !webSocket.isConnected())) {
            // Set before anything is built, so ticks and starts that arrive during the attempt
            // skip the rebuild branch until a callback or failure clears the flag.
            isTrying = true;
            try {
                // The old connection is closed, and the server keeps no subscription of it.
                if (webSocket != null)
                    webSocket.disconnect();
                list_normal.clear();
                list_tracking.clear();
                // Every connection attempt starts from a fresh Socket on the configured address.
                // The local lists were emptied just above, so earlier requests are pushed again on
                // the new channel.
                webSocket = new Socket(Attributes.SOCKET);
                webSocket.connect();
                // A socket-level error clears both flags, and the next tick then rebuilds the
                // connection.
                webSocket.onError(new IErrorCallback() {
                    @Override
                    public void onError(String exception) {
                        notAvailable(new WebSocketException(null, exception), null, null, false);
                        isAvailable = false;
                        isTrying = false;
                    }
                });
                webSocket.onMessage(new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        try {
                            // Each incoming envelope whose payload status is not "ok" has its
                            // response reason reported. Payloads lacking a status or reason throw
                            // inside the try and are ignored.
                            if (!envelope.getPayload().get("status").asText().equals("ok")) {
                                String message = envelope.getPayload().get("response").get("reason").asText();
                                notAvailable(new WebSocketException(null, message), null, null, false);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                if (webSocket.isConnected()) {
                    Log.d("Socket", "Connected");
                }
                UserModel userModel = UserInstance.getUser(this);
                final ObjectMapper mapper = new ObjectMapper();
                // The join parameters carry only the user's token, and the topic is "customer:"
                // followed by the user's cellphone number.
                JsonNode actualObj = mapper.readTree("{\"user_token\":\"" + userModel.getToken() + "\"}");
                channel = webSocket.chan("customer:" + userModel.getCellphone_no(), actualObj);
                // Of the three join replies, "ignore" and "error" clear both flags so the loop
                // retries. "ok" marks the channel usable and then pushes the request carried by
                // the intent that started this attempt.
                channel.join().receive("ignore", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Log.d("Socket Error", "IGNORE");
                        isAvailable = false;
                        isTrying = false;
                    }
                }).receive("error", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        String message = envelope.getPayload().get("response").get("reason").asText();
                        Log.d("Socket Error", message);
                        notAvailable(new WebSocketException(null, message), null, null, false);
                        isAvailable = false;
                        isTrying = false;
                    }
                }).receive("ok", new IMessageCallback() {
                    @Override
                    public void onMessage(Envelope envelope) {
                        Log.d("Socket", "JOINED with " + envelope.toString());
                        isAvailable = true;
                        isTrying = false;
                        if (myIntent != null && myIntent.getAction() != null) {
                            subscription(myIntent.getAction());
                        }
                    }
                });
                // A driver location event also proves the channel works, so it sets the flags and
                // replays this attempt's intent request. Normal and tracking requests already
                // recorded are not pushed again, but a proximity request is pushed again on every
                // event.
                channel.on("driver:location", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        isTrying = false;
                        isAvailable = true;
                        if (myIntent != null && myIntent.getAction() != null) {
                            subscription(myIntent.getAction());
                        }
                        Intent intent = new Intent(SocketService.INTENT_LOCATION_NORMAL);
                        // The whole event payload is forwarded as JSON text, in the same broadcast
                        // format used for subscribe replies.
                        intent.putExtra(SocketService.INTENT_LOCATION_NORMAL, envelope.getPayload().toString());
                        LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                    }
                });
                // Same handling as driver:location, but for realtime events, which are broadcast
                // under INTENT_LOCATION_TRACKING.
                channel.on("driver:location-realtime", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        isTrying = false;
                        isAvailable = true;
                        if (myIntent != null && myIntent.getAction() != null) {
                            subscription(myIntent.getAction());
                        }
                        Intent intent = new Intent(SocketService.INTENT_LOCATION_TRACKING);
                        intent.putExtra(SocketService.INTENT_LOCATION_TRACKING, envelope.getPayload().toString());
                        LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                    }
                });
                // Accepted orders are passed to TaskHandler as parsed. The type is not set, and no
                // acknowledgement is sent.
                channel.on("order:accepted", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        String noti = envelope.getPayload().toString();
                        Gson gson = new Gson();
                        NotificationModel notificationModel = gson.fromJson(noti, NotificationModel.class);
                        TaskHandler.handle(null, SocketService.this, notificationModel);
                    }
                });
                channel.on("order:status", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        String noti = envelope.getPayload().toString();
                        Gson gson = new Gson();
                        NotificationModel notificationModel = gson.fromJson(noti, NotificationModel.class);
                        // The notification type is set from the event name before handling.
                        // checkModel then sends an acknowledgement if the payload asks for one.
                        notificationModel.setNotif_type("order:status");
                        TaskHandler.handle(null, SocketService.this, notificationModel);
                        checkModel(notificationModel);
                    }
                });
                channel.on("balance:topup", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        String noti = envelope.getPayload().toString();
                        Gson gson = new Gson();
                        NotificationModel notificationModel = gson.fromJson(noti, NotificationModel.class);
                        notificationModel.setNotif_type("balance:topup");
                        TaskHandler.handle(null, SocketService.this, notificationModel);
                        checkModel(notificationModel);
                    }
                });
                channel.on("balance:change", new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        String noti = envelope.getPayload().toString();
                        Gson gson = new Gson();
                        NotificationModel notificationModel = gson.fromJson(noti, NotificationModel.class);
                        notificationModel.setNotif_type("balance:change");
                        TaskHandler.handle(null, SocketService.this, notificationModel);
                        checkModel(notificationModel);
                    }
                });
                // A channel close or error marks the connection unavailable and reports it. The
                // flags it clears let the loop build a new socket.
                channel.on(ChannelEvent.CLOSE.getPhxEvent(), new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Log.d("Socket Error", envelope.toString());
                        notAvailable(new WebSocketException(null, envelope.toString()), null, null, false);
                    }
                });
                channel.on(ChannelEvent.REPLY.getPhxEvent(), new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                    }
                });
                channel.on(ChannelEvent.ERROR.getPhxEvent(), new IMessageCallback() {
                    @Override
                    public void onMessage(final Envelope envelope) {
                        Log.d("Socket Error", envelope.toString());
                        notAvailable(new WebSocketException(null, envelope.toString()), null, null, false);
                    }
                });
            } catch (Exception e) {
                // An exception without a message makes Log.d throw on its null text, so the inner
                // catch reports a fixed text instead.
                try {
                    Log.d("Socket Error", e.getMessage());
                    notAvailable(new WebSocketException(null, e.getMessage()), null, null, false);
                } catch (Exception ee) {
                    Log.d("Socket Error", "Websocket error");
                    notAvailable(new WebSocketException(null, "Websocket error"), null, null, false);
                }
            }
        }
    }

    /**
     * Clears both flags so the next tick or start builds a new socket, then passes the exception
     * to LogUtils. Every caller here passes null frames and false.
     */
    private void notAvailable(WebSocketException exception, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        isTrying = false;
        isAvailable = false;
        LogUtils.report(this, exception, serverCloseFrame, clientCloseFrame, closedByServer);
    }

    /**
     * Clears the same two flags as the reporting overload but sends no report.
     */
    private void notAvailable() {
        isTrying = false;
        isAvailable = false;
    }

    /**
     * Parses raw JSON into a SocketModel and routes it by its type. Location types are rebroadcast
     * as the unchanged text under the matching INTENT_LOCATION_* action, and "notification" passes
     * the nested data to TaskHandler. Unparseable or null input returns before routing.
     */
    private void sendData(String data) {
        if (data != null) {
            SocketModel socketModel;
            try {
                Gson gson = new Gson();
                socketModel = gson.fromJson(data, SocketModel.class);
                if (socketModel == null)
                    return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Log.d(TAG, "sendData() returned: " + socketModel.getType());
            switch (socketModel.getType()) {
                case "driver-location": {
                    Log.d("UPDATE_FROM_DRIVER", "updateModel() returned: " + data);
                    Intent intent = new Intent(SocketService.INTENT_LOCATION_NORMAL);
                    intent.putExtra(SocketService.INTENT_LOCATION_NORMAL, data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
                case "driver-location-realtime": {
                    Intent intent = new Intent(SocketService.INTENT_LOCATION_TRACKING);
                    intent.putExtra(SocketService.INTENT_LOCATION_TRACKING, data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
                case "user-proximity-data": {
                    Log.d(TAG, "sendData() returned: " + data);
                    Intent intent = new Intent(SocketService.INTENT_LOCATION_PROXIMITY);
                    intent.putExtra(SocketService.INTENT_LOCATION_PROXIMITY, data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
                case "notification": {
                    TaskHandler.handle(null, this, socketModel.getData());
                    break;
                }
                default:
                    break;
            }
            // Runs for every parsed model, whatever its type, so even unknown types are
            // acknowledged when they ask for it.
            checkModel(socketModel);
        }
    }

    private void checkModel(SocketModel socketModel) {
        // An acknowledgement goes out only when the id is present and the ack flag is set.
        if (socketModel.getN_id() != null) {
            if (socketModel.isAck()) {
                sendRequest(socketModel.getN_id());
            }
        }
    }

    private void checkModel(NotificationModel notificationModel) {
        if (notificationModel.getNotification_id() != null) {
            if (notificationModel.isAck()) {
                sendRequest(notificationModel.getNotification_id());
            }
        }
    }

    /**
     * The acknowledgement is sent once. Every callback is empty and exceptions are dropped, so a
     * failed acknowledgement is not retried here.
     */
    private void sendRequest(String n_id) {
        try {
            new Rest(this).sendAck(n_id, new RestInterface() {
                @Override
                public void onResponse(String response) {
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onInternet() {
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory() returned: ");
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() returned: ");
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, "stopService() returned: ");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() returned: ");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() returned: ");

        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() returned: ");

        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved()");
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        if (webSocket != null) {
            try {
                webSocket.disconnect();
                webSocket = null;
            } catch (Exception e) {
                Log.d("Socket", "Could not disconnect");
            }
        }
        stopSelf();
    }

    /**
     * True only when ride_0 has a driver cellphone and a status that is none of registered,
     * delivered, notfound or cancelled. For example, a null ride_0 or a "delivered" status gives
     * false.
     */
    public static boolean checkModelNormal(ShipmentModel model) {
        if (model != null &&
                model.getRide_0() != null &&
                model.getRide_0().getDriver_cellphone() != null &&
                model.getRide_0().getStatus() != null &&
                !model.getRide_0().getStatus().equals("registered") &&
                !model.getRide_0().getStatus().equals("delivered") &&
                !model.getRide_0().getStatus().equals("notfound") &&
                !model.getRide_0().getStatus().equals("cancelled")
                ) {
            return true;
        } else
            return false;
    }

    /**
     * Checks exactly the same conditions as checkModelNormal.
     */
    public static boolean checkModelLocation(ShipmentModel model) {
        if (model != null &&
                model.getRide_0() != null &&
                model.getRide_0().getDriver_cellphone() != null &&
                model.getRide_0().getStatus() != null &&
                !model.getRide_0().getStatus().equals("registered") &&
                !model.getRide_0().getStatus().equals("delivered") &&
                !model.getRide_0().getStatus().equals("notfound") &&
                !model.getRide_0().getStatus().equals("cancelled")
                ) {
            return true;
        } else
            return false;
    }

    public static boolean checkModelProximity(ShipmentModel model) {
        // Accepts every model, including null.
        return true;
    }

    @Override
    public void run() {
        // Passing null means no request is replayed. connect builds a new socket only when no
        // attempt is running and the current one is missing, unavailable or disconnected, so on a
        // healthy connection the tick does nothing.
        connect(null);
        handler.postDelayed(this, 5000);
    }
}
