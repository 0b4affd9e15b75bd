/*
 * Carries one shipment's details as mutable fields with getters and setters: sender and receiver
 * contact and address data, driver data, timing, pricing and payment. It can nest, because
 * sub_rides and sub_orders are lists of further DetailModel objects, and getRides merges them by
 * preferring sub_rides and falling back to sub_orders. A few members add logic: the id starts as
 * the construction time in milliseconds, getPlate turns a null plate into an empty string, and the
 * driver rating setter takes an int for a float field. ServiceDetailModel is an inner class, so it
 * needs an enclosing DetailModel to be created.
 */
package ir.telritec.badpa.model.shipment;

import java.util.Calendar;
import java.util.List;

public class DetailModel {
    /**
     * Dates come in pairs, such as pickup_date plus pickup_date_millisecond, both Strings; each is
     * stored as given and neither is parsed or checked against the other here.
     */
    private String pickup_date;
    private String pickup_date_millisecond;
    private String created_date;
    private String assignment_date;
    private String assignment_date_millisecond;
    private String delivery_date_millisecond;
    private String driver_photo_link;
    private String delivery_date;
    private String created_date_millisecond;
    private String status;
    private String tracking_code;
    /**
     * Sender and receiver coordinates are Strings, while the driver coordinates below are doubles,
     * so code that mixes them must parse the String forms first.
     */
    private String receiver_lat;
    private String receiver_lng;
    private String sender_lat;
    /**
     * Primitive doubles default to 0.0, so a driver position that was never set reads as latitude
     * 0, longitude 0 rather than as missing.
     */
    private double driver_lng;
    private double driver_lat;
    private String sender_lng;
    private String receiver_name;
    private String sender_name;
    private String sender_cellphone;
    private String receiver_cellphone;
    /**
     * plak and vahed are kept per side as separate Strings, with no link between the sender and
     * receiver values.
     */
    private String receiver_plak;
    private String sender_plak;
    private String receiver_vahed;
    private String sender_vahed;
    private String driver_name;
    private String driver_cellphone;
    /**
     * Declared float, although setDriver_rating accepts an int.
     */
    private float driver_rating;
    /**
     * An int starting at 0, kept apart from driver_rating.
     */
    private int rating;
    private String who_pays;
    /**
     * Starts as the epoch milliseconds at construction, so each new object has a value without a
     * setter call; two objects created in the same millisecond share it, and setId replaces it
     * outright.
     */
    private long id = Calendar.getInstance().getTimeInMillis();
    private String load_note_sender;

    /**
     * Both lists hold nested DetailModel objects, so rides can contain rides to any depth;
     * getRides decides which of the two lists callers see.
     */
    private List<DetailModel> sub_rides;
    private List<DetailModel> sub_orders;
    /**
     * Null until setService_details is called, so callers of the getter must allow for null.
     */
    private ServiceDetailModel service_details;
    private String load_type;
    private String vehicle_type;
    private String service_type;
    /**
     * Money values such as service_price, collectible_amount and discount are stored as Strings
     * and never converted here.
     */
    private String service_price;
    private String load_note_receiver;
    private String collectible_amount;
    private String signature;
    private String payment_method;
    private String voucher_code;
    private String discount;
    private String customer_pricing;
    /**
     * Held apart from the lat and lng Strings above; setting one does not update the other.
     */
    private GeoLocationModel receiver_geo;
    private GeoLocationModel sender_geo;
    private String plate ;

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

    public List<DetailModel> getSub_orders() {
        return sub_orders;
    }

    public void setSub_orders(List<DetailModel> sub_orders) {
        this.sub_orders = sub_orders;
    }

    public void setCustomer_pricing(String pricing) {
        this.customer_pricing = pricing;
    }

    public String getCustomer_pricing() {
        return customer_pricing;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns sub_orders only when sub_rides is null and sub_orders is not; otherwise it returns
     * sub_rides, even if that is null. With sub_rides null and sub_orders [a, b] the result is [a,
     * b]; with sub_rides [x] and sub_orders [a] it is [x]; with both null it is null.
     */
    public List<DetailModel> getRides() {
        return sub_rides == null && sub_orders != null ? sub_orders : sub_rides;
    }

    /**
     * Never returns null: an unset plate reads as "", so callers can print or compare it without a
     * null check, but cannot tell unset from empty.
     */
    public String getPlate() {
        return plate == null ? "" : plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    /**
     * Writes only sub_rides and leaves sub_orders as it is, so setRides(null) makes later getRides
     * calls fall back to sub_orders.
     */
    public void setRides(List<DetailModel> rides) {
        this.sub_rides = rides;
    }

    public String getCollectible_amount() {
        return collectible_amount;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
    public float getDriver_rating() {
        return driver_rating;
    }

    /**
     * The int widens to the float field, so a value stored through this setter is always whole,
     * for example 4 kept as 4.0f.
     */
    public void setDriver_rating(int driver_rating) {
        this.driver_rating = driver_rating;
    }

    public void setCollectible_amount(String collectible_amount) {
        this.collectible_amount = collectible_amount;
    }

    public String getDelivery_date_millisecond() {
        return delivery_date_millisecond;
    }

    public void setDelivery_date_millisecond(String delivery_date_millisecond) {
        this.delivery_date_millisecond = delivery_date_millisecond;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDriver_photo_link() {
        return driver_photo_link;
    }

    public String getReceiver_plak() {
        return receiver_plak;
    }

    public void setReceiver_plak(String receiver_plak) {
        this.receiver_plak = receiver_plak;
    }

    public String getSender_plak() {
        return sender_plak;
    }

    public void setSender_plak(String sender_plak) {
        this.sender_plak = sender_plak;
    }

    public String getReceiver_vahed() {
        return receiver_vahed;
    }

    public void setReceiver_vahed(String receiver_vahed) {
        this.receiver_vahed = receiver_vahed;
    }

    public String getSender_vahed() {
        return sender_vahed;
    }

    public void setSender_vahed(String sender_vahed) {
        this.sender_vahed = sender_vahed;
    }

    public void setDriver_photo_link(String driver_photo_link) {
        this.driver_photo_link = driver_photo_link;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getVoucher_code() {
        return voucher_code;
    }

    public void setVoucher_code(String voucher_code) {
        this.voucher_code = voucher_code;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_cellphone() {
        return driver_cellphone;
    }

    public void setDriver_cellphone(String driver_cellphone) {
        this.driver_cellphone = driver_cellphone;
    }

    public String getPickup_date() {
        return pickup_date;
    }

    public void setPickup_date(String pickup_date) {
        this.pickup_date = pickup_date;
    }

    public String getPickup_date_millisecond() {
        return pickup_date_millisecond;
    }

    public void setPickup_date_millisecond(String pickup_date_millisecond) {
        this.pickup_date_millisecond = pickup_date_millisecond;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getAssignment_date() {
        return assignment_date;
    }

    public void setAssignment_date(String assignment_date) {
        this.assignment_date = assignment_date;
    }

    public String getAssignment_date_millisecond() {
        return assignment_date_millisecond;
    }

    public void setAssignment_date_millisecond(String assignment_date_millisecond) {
        this.assignment_date_millisecond = assignment_date_millisecond;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }

    public String getCreated_date_millisecond() {
        return created_date_millisecond;
    }

    public void setCreated_date_millisecond(String created_date_millisecond) {
        this.created_date_millisecond = created_date_millisecond;
    }

    public String getStatus() {
        return status;
    }

    public String getSender_cellphone() {
        return sender_cellphone;
    }

    public void setSender_cellphone(String sender_cellphone) {
        this.sender_cellphone = sender_cellphone;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLoad_note_receiver() {
        return load_note_receiver;
    }

    public void setLoad_note_receiver(String load_note_receiver) {
        this.load_note_receiver = load_note_receiver;
    }

    public String getWho_pays() {
        return who_pays;
    }

    public void setWho_pays(String who_pays) {
        this.who_pays = who_pays;
    }

    public GeoLocationModel getReceiver_geo() {
        return receiver_geo;
    }

    public void setReceiver_geo(GeoLocationModel receiver_geo) {
        this.receiver_geo = receiver_geo;
    }

    public GeoLocationModel getSender_geo() {
        return sender_geo;
    }

    public void setSender_geo(GeoLocationModel sender_geo) {
        this.sender_geo = sender_geo;
    }

    public String getLoad_note_sender() {
        return load_note_sender;
    }

    public void setLoad_note_sender(String load_note_sender) {
        this.load_note_sender = load_note_sender;
    }

    public String getLoad_type() {
        return load_type;
    }

    public void setLoad_type(String load_type) {
        this.load_type = load_type;
    }

    public String getReceiver_cellphone() {
        return receiver_cellphone;
    }

    public void setReceiver_cellphone(String receiver_cellphone) {
        this.receiver_cellphone = receiver_cellphone;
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

    public ServiceDetailModel getService_details() {
        return service_details;
    }

    public void setService_details(ServiceDetailModel service_details) {
        this.service_details = service_details;
    }

    public String getService_price() {
        return service_price;
    }

    public void setService_price(String service_price) {
        this.service_price = service_price;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getVehicle_type() {
        return vehicle_type;
    }

    public void setVehicle_type(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    /**
     * Holds insurance and return_trip as free Strings with no check on their values; being
     * non-static, it is built as detail.new ServiceDetailModel().
     */
    public class ServiceDetailModel {
        private String insurance;
        private String return_trip;

        public String getInsurance() {
            return insurance;
        }

        public void setInsurance(String insurance) {
            this.insurance = insurance;
        }

        public String getReturn_trip() {
            return return_trip;
        }

        public void setReturn_trip(String return_trip) {
            this.return_trip = return_trip;
        }
    }
}
