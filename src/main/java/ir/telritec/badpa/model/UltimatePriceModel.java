/*
 * Bundles five maps keyed by Long. One maps to CostModel entries, and the other four map to Double
 * figures for price and discount, each in a one-way and a two-way form. The class only stores and
 * returns the maps and computes nothing. It keeps each map object as given rather than copying it,
 * so changes made through a getter, or by the caller who passed the map in, show in every holder.
 */
package ir.telritec.badpa.model;

import ir.telritec.badpa.model.shipment.CostModel;

import java.util.Map;

public class UltimatePriceModel {
    private Map<Long, CostModel> current_price_list;
    private Map<Long, Double> current_price;
    private Map<Long, Double> current_price_two_ways;
    private Map<Long, Double> current_discount;
    private Map<Long, Double> current_discount_two_ways;

    /**
     * The price-list map comes last here though it is declared first. The four Double maps share
     * one type, so passing two of them in the wrong order compiles without error.
     */
    public UltimatePriceModel(Map<Long, Double> current_price, Map<Long, Double> current_price_two_ways, Map<Long, Double> current_discount, Map<Long, Double> current_discount_two_ways, Map<Long, CostModel> current_price_list) {
        this.current_price = current_price;
        this.current_price_two_ways = current_price_two_ways;
        this.current_discount = current_discount;
        this.current_discount_two_ways = current_discount_two_ways;
        this.current_price_list = current_price_list;
    }

    public Map<Long, Double> getCurrent_price() {
        return current_price;
    }

    public void setCurrent_price(Map<Long, Double> current_price) {
        this.current_price = current_price;
    }

    public Map<Long, Double> getCurrent_discount() {
        return current_discount;
    }

    public void setCurrent_discount(Map<Long, Double> current_discount) {
        this.current_discount = current_discount;
    }

    public Map<Long, Double> getCurrent_discount_two_ways() {
        return current_discount_two_ways;
    }

    public void setCurrent_discount_two_ways(Map<Long, Double> current_discount_two_ways) {
        this.current_discount_two_ways = current_discount_two_ways;
    }

    public Map<Long, Double> getCurrent_price_two_ways() {
        return current_price_two_ways;
    }

    public void setCurrent_price_two_ways(Map<Long, Double> current_price_two_ways) {
        this.current_price_two_ways = current_price_two_ways;
    }

    public Map<Long, CostModel> getCurrent_price_list() {
        return current_price_list;
    }

    public void setCurrent_price_list(Map<Long, CostModel> current_price_list) {
        this.current_price_list = current_price_list;
    }
}
