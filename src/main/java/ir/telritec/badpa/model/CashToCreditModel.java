package ir.telritec.badpa.model;

/**
 * Request body that pays an order from the user's credit: {"order_code": ...}.
 */
public class CashToCreditModel {
    private String order_code;

    public CashToCreditModel(String order_code) {
        this.order_code = order_code;
    }
}
