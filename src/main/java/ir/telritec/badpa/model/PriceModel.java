/*
 * Holds three float price figures as public fields. They can be read or written directly or
 * through the matching getters and setters, and unset values read 0.0f.
 */
package ir.telritec.badpa.model;

public class PriceModel {
    public float normal;
    public float return_multi;
    public float return_price;

    public float getReturn_multi() {
        return return_multi;
    }

    public float getReturn_price() {
        return return_price;
    }

    public float getNormal() {
        return normal;
    }

    public void setReturn_multi(float value) {
        return_multi = value;
    }

    public void setReturn_price(float value) {
        return_price = value;
    }

    public void setNormal(float value) {
        normal = value;
    }
}
