/*
 * Describes one shipment: tracking code, sender contact, coordinates, driver position, pricing and
 * subscription settings, plus one DetailModel in ride_0. Public String constants list named values
 * by group, such as service type, vehicle type, payer, insurance and payment. Fields are declared
 * between their accessors rather than at the top. Every field is private and has exactly one
 * getter and one setter, with no logic in either.
 */
package ir.telritec.badpa.model.shipment;

public class ShipmentModel {
    /**
     * Plain String constants; compare them with equals, because a string built at run time is a
     * different object from these literals even when the text matches.
     */
    public final static String SERVICE_TYPE_express = "express";
    public final static String SERVICE_TYPE_express2 = "express2";
    public final static String VEHICLE_TYPE_car = "car";
    public final static String VEHICLE_TYPE_van = "van";
    public final static String VEHICLE_TYPE_bike = "bike";
    public final static String VEHICLE_TYPE_truck = "truck";
    public final static String WHO_PAYS_sender = "sender";
    public final static String WHO_PAYS_receiver = "receiver";
    public final static String ROAD_TYPE_heavy = "heavy";
    public final static String ROAD_TYPE_medium = "medium";
    public final static String ROAD_TYPE_parcel = "parcel";
    public final static String RETURN_TRIP_no = "no";
    public final static String RETURN_TRIP_yes = "yes";
    public final static String INSURANCE_TYPE_premium = "premium";
    public final static String INSURANCE_TYPE_basic = "basic";
  public final static String PAYMENT_cash = "cash";
    public final static String PAYMENT_credit = "credit";

    /**
     * Holds a single DetailModel and stays null until setRide_0 is called.
     */
    private DetailModel ride_0;
    private String tracking_code;

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    private String distance;

    public double getDriver_lng() {
        return driver_lng;
    }

    public void setDriver_lng(double driver_lng) {
        this.driver_lng = driver_lng;
    }

    public double getDriver_lat() {
        return driver_lat;
    }

    public void setDriver_lat(double driver_lat) {
        this.driver_lat = driver_lat;
    }

    /**
     * Both default to 0.0, so a driver position that was never set reads as 0, 0.
     */
    private double driver_lng;
    private double driver_lat;

    public double getLng() {
        return lng;
    }

    /**
     * An int flag starting at 0 rather than a boolean; this class puts no limit on which values
     * may be set.
     */
    private int is_test = 0;

    public int getIs_test() {
        return is_test;
    }

    public void setIs_test(int is_test) {
        this.is_test = is_test;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    private double lat;

    public void setCustomer_pricing(String pricing) {
        this.customer_pricing = pricing;
    }

    public String getCustomer_pricing() {
        return customer_pricing;
    }

    private String customer_pricing;
    /**
     * subscription_value starts false and subscription_mode starts null; each is set on its own
     * with no check against the other.
     */
    private boolean subscription_value;

    public boolean isSubscription_value() {
        return subscription_value;
    }

    public void setSubscription_value(boolean subscription_value) {
        this.subscription_value = subscription_value;
    }

    private String subscription_mode;

    public String getSubscription_mode() {
        return subscription_mode;
    }

    public void setSubscription_mode(String subscription_mode) {
        this.subscription_mode = subscription_mode;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getSender_cellphone() {
        return sender_cellphone;
    }

    public void setSender_cellphone(String sender_cellphone) {
        this.sender_cellphone = sender_cellphone;
    }

    private String sender_cellphone;
    private String sender_name;

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public DetailModel getRide_0() {
        return ride_0;
    }

    public void setRide_0(DetailModel ride_0) {
        this.ride_0 = ride_0;
    }
}
