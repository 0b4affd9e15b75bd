package ir.telritec.badpa.model.shipment;

/**
 * The user's addresses: the ones saved on the server and the preferred ones (bookmarks). Both
 * arrays stay null when the answer has none.
 */
public class AddressListModel {
    private AddressModel[] saved_addresses;
    private AddressModel[] preferred_addresses;

    public AddressModel[] getSaved_addresses() {
        return saved_addresses;
    }

    public AddressModel[] getPreferred_addresses() {
        return preferred_addresses;
    }

    public void setPreferred_addresses(AddressModel[] preferred_addresses) {
        this.preferred_addresses = preferred_addresses;
    }

    /**
     * One address. It is an inner class, so code creates one through an AddressListModel instance;
     * Gson fills it without one. Coordinates read 0.0 while unset. type 4 marks a bookmark and 5 a
     * place found by search.
     */
    public class AddressModel {
        private String id;
        private String name;
        private String phone;
        private String details;
        private String pelak;
        private String vahed;
        private double lat;
        private double lng;
        private GeoLocationModel geo_obj;
        private int type;
        private String user_mobile;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public void setPelak(String pelak) {
            this.pelak = pelak;
        }

        public void setVahed(String vahed) {
            this.vahed = vahed;
        }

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

        public GeoLocationModel getGeo_obj() {
            return geo_obj;
        }

        public void setGeo_obj(GeoLocationModel geo_obj) {
            this.geo_obj = geo_obj;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUser_mobile(String user_mobile) {
            this.user_mobile = user_mobile;
        }
    }
}
