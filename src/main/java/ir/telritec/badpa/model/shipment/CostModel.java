/*
 * Holds the result of a cost lookup as mutable fields behind plain getters and setters, with no
 * calculation of its own. Bike prices appear twice through the one PricesList type, once as prices
 * and once as discounts. A TwoWayList pairs a price SubTwoWayList with a discount one. The nested
 * types are inner classes, not static ones, so each instance must be created through an existing
 * CostModel, and a SubTwoWayList through an existing TwoWayList. Fields left unset read as null
 * for objects and arrays and 0.0 for the credit.
 */
package ir.telritec.badpa.model.shipment;

public class CostModel {
    /**
     * Public static int constants for voucher outcomes, readable as CostModel.Voucher_Already_Used
     * without an instance; nothing in this class reads or sets them.
     */
    public final static int Voucher_Already_Used = 457;
    public final static int Expired_Voucher = 465;
    public final static int Invalid_Voucher = 563;
    /**
     * Fully qualified because this package has its own ServiceModel; this array holds the one from
     * ir.telritec.badpa.model, not the shipment one.
     */
    private ir.telritec.badpa.model.ServiceModel[] services;
    /**
     * Kept as a String, unlike the double amounts below, so no numeric parsing happens here.
     */
    private String customer_pricing;
    /**
     * The array itself is stored and returned, not copied, so changing elements of a getter's
     * result also changes this model; the same holds for services.
     */
    private WarningModel[] warning_messages ;
    private PricesList prices_list;
    private TwoWayList multi_two_way_list ;
    /**
     * A primitive double, so a credit that was never set reads as 0.0 and cannot be told apart
     * from a real zero balance.
     */
    private double user_credit;
            /**
             * Shares the PricesList type with prices_list, so discounts carry the same four bike
             * fields as prices.
             */
            private PricesList discounts_list;

    public void setCustomer_pricing(String pricing) {
        this.customer_pricing = pricing;
    }

    public String getCustomer_pricing() {
        return customer_pricing;
    }

    public WarningModel[] getWarning_messages() {
        return warning_messages;
    }

    public void setWarning_messages(WarningModel[] warning_messages) {
        this.warning_messages = warning_messages;
    }

    public ir.telritec.badpa.model.ServiceModel[] getServiceModel() {
        return services;
    }

    public void setServiceModel(ir.telritec.badpa.model.ServiceModel[] services) {
        this.services = services;
    }

    public PricesList getPrices_list() {
        return prices_list;
    }

    public double getUser_credit() {
        return user_credit;
    }

    public PricesList getDiscounts_list() {
        return discounts_list;
    }

    public void setDiscounts_list(PricesList discounts_list) {
        this.discounts_list = discounts_list;
    }

    public void setUser_credit(double user_credit) {
        this.user_credit = user_credit;
    }

    public void setPrices_list(PricesList prices_list) {
        this.prices_list = prices_list;
    }

    public TwoWayList getMulti_two_way_list() {
        return multi_two_way_list;
    }

    public void setMulti_two_way_list(TwoWayList multi_two_way_list) {
        this.multi_two_way_list = multi_two_way_list;
    }

    /**
     * Four bike amounts, split into express versus two-way and plain versus premium; each starts
     * at 0.0 until its setter is called.
     */
    public class PricesList {
        private double express_price_bike;
        private double express_price_bike_premium;
        private double two_way_price_bike;
        private double two_way_price_bike_premium;

        public double getExpress_price_bike() {
            return express_price_bike;
        }

        public void setExpress_price_bike(double express_price_bike) {
            this.express_price_bike = express_price_bike;
        }

        public double getTwo_way_price_bike_premium() {
            return two_way_price_bike_premium;
        }

        public void setTwo_way_price_bike_premium(double two_way_price_bike_premium) {
            this.two_way_price_bike_premium = two_way_price_bike_premium;
        }

        public double getTwo_way_price_bike() {
            return two_way_price_bike;
        }

        public void setTwo_way_price_bike(double two_way_price_bike) {
            this.two_way_price_bike = two_way_price_bike;
        }

        public double getExpress_price_bike_premium() {
            return express_price_bike_premium;
        }

        public void setExpress_price_bike_premium(double express_price_bike_premium) {
            this.express_price_bike_premium = express_price_bike_premium;
        }
    }


    public class WarningModel {
        private String warning_code;
        private String warning_msg;

        public String getWarning_msg() {
            return warning_msg;
        }

        public void setWarning_msg(String warning_msg) {
            this.warning_msg = warning_msg;
        }

        public String getWarning_code() {
            return warning_code;
        }

        public void setWarning_code(String warning_code) {
            this.warning_code = warning_code;
        }
    }

    /**
     * Pairs a price table and a discount table of the same SubTwoWayList shape, so the discount
     * for a given price sits in the same-named field of the other table.
     */
    public class TwoWayList {
        private SubTwoWayList discount;
        private SubTwoWayList price;

        public SubTwoWayList getDiscount() {
            return discount;
        }

        public void setDiscount(SubTwoWayList discount) {
            this.discount = discount;
        }

        public SubTwoWayList getPrice() {
            return price;
        }

        public void setPrice(SubTwoWayList price) {
            this.price = price;
        }

        /**
         * Nothing here chooses between price_2, price_3 and price_default; each is a separate
         * stored double starting at 0.0.
         */
        public class SubTwoWayList {

            private double price_2;
            private double price_3;
            private double price_default;

            public double getPrice_default() {
                return price_default;
            }

            public void setPrice_default(double price_default) {
                this.price_default = price_default;
            }

            public double getPrice_3() {
                return price_3;
            }

            public void setPrice_3(double price_3) {
                this.price_3 = price_3;
            }

            public double getPrice_2() {
                return price_2;
            }

            public void setPrice_2(double price_2) {
                this.price_2 = price_2;
            }
        }
    }
}
