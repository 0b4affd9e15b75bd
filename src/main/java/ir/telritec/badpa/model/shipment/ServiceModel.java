/*
 * Holds a city name, a float service price and a service list String for one service, with the
 * city reading "tehran" until setCity_name changes it.
 */
package ir.telritec.badpa.model.shipment;

public class ServiceModel {
    private String city_name = "tehran";

    public String getCity_name() {
        return city_name;
    }

    /**
     * A float that starts at 0.0f.
     */
    private float service_price;
    private String service_list;

    public float getService_price() {
        return service_price;
    }

    public void setService_price(float price) {
        this.service_price = price;
    }

    public String getService_list() {
        return service_list;
    }

    public void setService_list(String service_list) {
        this.service_list = service_list;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }
}
