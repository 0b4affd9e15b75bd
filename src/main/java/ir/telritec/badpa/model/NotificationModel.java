/*
 * Carries the payload of one notification about an order or a balance: its type, order and status
 * details, sender and receiver contacts and positions, driver details, and money amounts. Apart
 * from the type constants it is a plain field holder with getters and setters. It does no parsing
 * or checking, so every value leaves exactly as it was stored. The Gson annotation on the id field
 * ties that field to a differently named JSON key.
 */
package ir.telritec.badpa.model;

import com.google.gson.annotations.SerializedName;

public class NotificationModel {
    /**
     * The four NOTIF_TYPE constants hold colon-separated type strings. Compare them with equals,
     * not ==, because strings read from JSON are separate objects from these literals.
     */
    public static final String NOTIF_TYPE_incoming = "order:dispatch";

    public static final String NOTIF_TYPE_change = "order:status";

    public static final String NOTIF_TYPE_TOPUP = "balance:topup";

    public static final String NOTIF_TYPE_balance = "balance:change";

    /**
     * No code in this class assigns it, and there is no setter, so it reads false unless a
     * reflective mapper such as Gson fills it.
     */
    private boolean ack;

    public boolean isAck() {
        return ack;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public double getDriver_lat() {
        return driver_lat;
    }

    public void setDriver_lat(double driver_lat) {
        this.driver_lat = driver_lat;
    }

    public double getDriver_lng() {
        return driver_lng;
    }

    public void setDriver_lng(double driver_lng) {
        this.driver_lng = driver_lng;
    }

    /**
     * Driver coordinates are primitive doubles, so a missing value reads 0.0 and cannot be told
     * apart from a real zero. The String sender and receiver coordinates below, by contrast, are
     * null when absent.
     */
    private double driver_lat, driver_lng;

    /**
     * Gson reads and writes this field under the JSON key notid-id instead of the field name.
     */
    @SerializedName("notid-id")
    private String notification_id;
    /**
     * This is a primitive float, so it reads 0.0f when never set.
     */
    private float driver_rating;
    private String plate;
    /**
     * Money values such as driver income, the collectible, new and old amounts and the service
     * price are kept as text. No arithmetic happens here, so callers must parse them and handle
     * null or non-numeric input.
     */
    private String driver_income;
    private String who_pays;
    private String payment_method;
    private String collectible_amount;
    private String new_amount;
    private String old_amount;
    /**
     * Three address and phone fields share one declaration, and each starts null.
     */
    private String sender_address, receiver_address, driver_cellphone;
    private String driver_name;
    private String driver_photo_link;
    /**
     * Both timestamps are plain strings, and nothing here keeps last_updated and last_updated_ms
     * consistent with each other.
     */
    private String last_updated;
    private String last_updated_ms;
    private String load_detail;
    private String load_type;
    /**
     * Holds the type tag. Nothing checks it against the NOTIF_TYPE constants, so any string is
     * accepted.
     */
    private String notif_type;
    /**
     * old_status and status are stored independently, and no check ties either one to any set of
     * values.
     */
    private String old_status;
    private String order_code;
    /**
     * Sender and receiver coordinates are strings, so they need Double.parseDouble before numeric
     * use, and that call throws on null or non-numeric text.
     */
    private String receiver_lat;
    private String receiver_lng;
    private String receiver_mobile_no;
    private String receiver_name;
    private String sender_lat;
    private String sender_lng;
    private String sender_mobile_no;
    private String sender_name;
    private String service_price;
    private String status;
    /**
     * The empty constructor sets nothing, so every field keeps its Java default of null, false or
     * zero. A no-arg constructor also lets reflective mappers build instances.
     */
    public NotificationModel() {
    }

    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public float getDriver_rating() {
        return driver_rating;
    }

    public void setDriver_rating(float driver_rating) {
        this.driver_rating = driver_rating;
    }

    public String getDriver_income() {
        return driver_income;
    }

    public void setDriver_income(String driver_income) {
        this.driver_income = driver_income;
    }

    public String getWho_pays() {
        return who_pays;
    }

    public void setWho_pays(String who_pays) {
        this.who_pays = who_pays;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getCollectible_amount() {
        return collectible_amount;
    }

    public void setCollectible_amount(String collectible_amount) {
        this.collectible_amount = collectible_amount;
    }

    public String getNew_amount() {
        return new_amount;
    }

    public void setNew_amount(String new_amount) {
        this.new_amount = new_amount;
    }

    public String getOld_amount() {
        return old_amount;
    }

    public void setOld_amount(String old_amount) {
        this.old_amount = old_amount;
    }

    public String getSender_address() {
        return sender_address;
    }

    public void setSender_address(String sender_address) {
        this.sender_address = sender_address;
    }

    public String getReceiver_address() {
        return receiver_address;
    }

    public void setReceiver_address(String receiver_address) {
        this.receiver_address = receiver_address;
    }

    public String getDriver_cellphone() {
        return driver_cellphone;
    }

    public void setDriver_cellphone(String driver_cellphone) {
        this.driver_cellphone = driver_cellphone;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_photo_link() {
        return driver_photo_link;
    }

    public void setDriver_photo_link(String driver_photo_link) {
        this.driver_photo_link = driver_photo_link;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getLast_updated_ms() {
        return last_updated_ms;
    }

    public void setLast_updated_ms(String last_updated_ms) {
        this.last_updated_ms = last_updated_ms;
    }

    public String getLoad_detail() {
        return load_detail;
    }

    public void setLoad_detail(String load_detail) {
        this.load_detail = load_detail;
    }

    public String getLoad_type() {
        return load_type;
    }

    public void setLoad_type(String load_type) {
        this.load_type = load_type;
    }

    public String getNotif_type() {
        return notif_type;
    }

    public void setNotif_type(String notif_type) {
        this.notif_type = notif_type;
    }

    public String getOld_status() {
        return old_status;
    }

    public void setOld_status(String old_status) {
        this.old_status = old_status;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getReceiver_lat() {
        return receiver_lat;
    }

    public void setReceiver_lat(String receiver_lat) {
        this.receiver_lat = receiver_lat;
    }

    public String getReceiver_lng() {
        return receiver_lng;
    }

    public void setReceiver_lng(String receiver_lng) {
        this.receiver_lng = receiver_lng;
    }

    public String getReceiver_mobile_no() {
        return receiver_mobile_no;
    }

    public void setReceiver_mobile_no(String receiver_mobile_no) {
        this.receiver_mobile_no = receiver_mobile_no;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getSender_lat() {
        return sender_lat;
    }

    public void setSender_lat(String sender_lat) {
        this.sender_lat = sender_lat;
    }

    public String getSender_lng() {
        return sender_lng;
    }

    public void setSender_lng(String sender_lng) {
        this.sender_lng = sender_lng;
    }

    public String getSender_mobile_no() {
        return sender_mobile_no;
    }

    public void setSender_mobile_no(String sender_mobile_no) {
        this.sender_mobile_no = sender_mobile_no;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getService_price() {
        return service_price;
    }

    public void setService_price(String service_price) {
        this.service_price = service_price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
