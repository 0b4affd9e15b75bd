/*
 * Pairs an order code with a new status string for a status change, and lists the known status
 * strings as constants.
 */
package ir.telritec.badpa.model;

public class StatusModel {
    public static final String arrived_receiver = "arrived_receiver";
    public static final String arrived_sender = "arrived_sender";
    public static final String not_found_receiver = "not_found_receiver";
    public static final String not_found_sender = "not_found_sender";
    public static final String reviewed = "reviewed";
    public static final String assigned = "assigned";
    public static final String pickedup = "pickedup";
    public static final String delivered = "delivered";
    public static final String cancelled = "cancelled";
    public static final String registered = "registered";
    public static final String notfound = "notfound";
    /**
     * This constant's value differs from its name: it holds packet_delivered, so code that matches
     * on the text returned will not match it.
     */
    public static final String returned = "packet_delivered";
    private String new_status;
    private String order_code;

    /**
     * Any string is accepted for the status. Nothing checks it against the constants above.
     */
    public StatusModel(String new_status, String order_code) {
        this.new_status = new_status;
        this.order_code = order_code;
    }

    public String getNew_status() {
        return new_status;
    }

    public void setNew_status(String new_status) {
        this.new_status = new_status;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }
}
