package ir.telritec.badpa.model;

/**
 * The answer to a ride request: the registered order and, for a multiple order, its sub orders in
 * the order of the rides.
 */
public class RequestModel {
    private OrderModel order_data;

    public OrderModel getOrder_data() {
        return order_data;
    }

    /**
     * One registered order. Amounts are kept as text, as DetailModel keeps them.
     */
    public static class PendingModel {
        private String tracking_code;
        private String status;
        private String payment_method;
        private String collectible_amount;

        public String getTracking_code() {
            return tracking_code;
        }

        public String getStatus() {
            return status;
        }

        public String getPayment_method() {
            return payment_method;
        }

        public String getCollectible_amount() {
            return collectible_amount;
        }
    }

    /**
     * The main order; sub_orders stays null for a single ride.
     */
    public static class OrderModel extends PendingModel {
        private PendingModel[] sub_orders;

        public PendingModel[] getSub_orders() {
            return sub_orders;
        }
    }
}
