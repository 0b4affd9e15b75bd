package ir.telritec.badpa.service;

import ir.telritec.badpa.model.NotificationModel;

/**
 * One message from the socket: a courier's position (mobile_no, lat, lng), the couriers near a
 * point (count, locations) or a typed message with a notification in data. Missing keys keep Java
 * defaults.
 */
public class SocketModel {
    private String type;
    private String mobile_no;
    private double lat;
    private double lng;
    private int count;
    private LocationModel[] locations;
    private NotificationModel data;
    private String n_id;
    private boolean ack;

    public String getType() {
        return type;
    }

    public String getMobile_no() {
        return mobile_no;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getCount() {
        return count;
    }

    public LocationModel[] getLocations() {
        return locations;
    }

    public NotificationModel getData() {
        return data;
    }

    public String getN_id() {
        return n_id;
    }

    public boolean isAck() {
        return ack;
    }

    public static class LocationModel extends ir.telritec.badpa.init.panel.LocationModel {
    }
}
