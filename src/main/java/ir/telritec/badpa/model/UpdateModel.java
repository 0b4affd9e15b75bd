/*
 * Carries fields for an order update: order code, status, reason, a driver device timestamp and a
 * nested location, plus a name and an email. Each of the three constructors fills a different
 * subset (nothing, name with email, or the order code alone), and the rest stay null until their
 * setters run.
 */
package ir.telritec.badpa.model;

public class UpdateModel {
    private String order_code;
    private String reason;

    public OrderLocation getOrder_location() {
        return order_location;
    }

    public void setOrder_location(OrderLocation order_location) {
        this.order_location = order_location;
    }

    /**
     * Stays null until setOrder_location is called, since no constructor creates it.
     */
    private OrderLocation order_location;
    private String driver_device_timestamp;
    private String order_status;
    private String name;
    private String user_email;

    public UpdateModel() {
    }

    public String getDriver_device_timestamp() {
        return driver_device_timestamp;
    }

    public void setDriver_device_timestamp(String driver_device_timestamp) {
        this.driver_device_timestamp = driver_device_timestamp;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Fills only name and user_email, so the order fields stay null.
     */
    public UpdateModel(String name, String user_email) {
        this.name = name;
        this.user_email = user_email;
    }

    public String getOrder_status() {
        return order_status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    /**
     * Its parameter type matches the first parameter of the two-string constructor, so passing a
     * single string selects this overload, which sets only the order code.
     */
    public UpdateModel(String order_code) {
        this.order_code = order_code;
    }


    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    /**
     * As a non-static inner class, an OrderLocation needs an UpdateModel instance to be built, as
     * in update.new OrderLocation(lat, lng). Each instance keeps a reference to that outer object.
     */
    public class OrderLocation {
        /**
         * Leaves lat and lng at 0.0 and both timestamp strings null.
         */
        public OrderLocation() {

        }

        public OrderLocation(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        private String last_updated;
        private String last_updated_ms;
        /**
         * Coordinates are primitive doubles, so an unset position reads 0.0 rather than null.
         */
        private double lat;
        private double lng;


        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public String getLast_updated() {
            return last_updated;
        }

        public void setLast_updated(String last_updated) {
            this.last_updated = last_updated;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public String getLast_updated_ms() {
            return last_updated_ms;
        }

        public void setLast_updated_ms(String last_updated_ms) {
            this.last_updated_ms = last_updated_ms;
        }
    }
}
