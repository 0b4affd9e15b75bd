package ir.telritec.badpa.model.shipment;

/**
 * The place name parts of a point, as the geocoder or a place search gives them. Every part stays
 * null until it is set.
 */
public class GeoLocationModel {
    private String address;
    private String knownName;
    private String city;
    private String subLocality;
    private String country;
    private String state;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getKnownName() {
        return knownName;
    }

    public void setKnownName(String knownName) {
        this.knownName = knownName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }
}
