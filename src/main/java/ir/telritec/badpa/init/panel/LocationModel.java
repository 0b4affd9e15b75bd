package ir.telritec.badpa.init.panel;

/**
 * A courier's live position. Both coordinates read 0.0 while unset.
 */
public class LocationModel {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
