/*
 * Searches for places that match a typed term and returns them as AddressModel entries for the
 * address screen. Each run first matches the term against the user's saved addresses. It then
 * sends a Google Places nearby search around the current position and appends the places found, so
 * saved matches always come first in the list passed to FindPlaces.onFind. Each GeoPlace keeps one
 * HTTP client whose pending requests are cancelled when a new search starts, so only the latest
 * term's search stays in flight. Gson parses the reply into the nested PlaceModel classes.
 */
package ir.telritec.badpa.rest;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.AddressListModel.AddressModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GeoPlace {

    /**
     * Set from the activity and passed to client.get to tag each request.
     */
    private Context context;

    private AsyncHttpClient client;
    private boolean isContactIncluded;
    /**
     * Sent with every nearby search and masked before the URL is logged.
     */
    public static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * The activity serves as the request context, and the client is set up with the GET timeout
     * and retry count.
     */
    public GeoPlace(boolean isContactIncluded, AddressActivity addressActivity) {

        this.context = addressActivity;
        this.isContactIncluded = isContactIncluded;

        client = new AsyncHttpClient();
        client.setTimeout(Attributes.GET_TIME_OUT);
        client.setMaxRetriesAndTimeout(Attributes.GET_RETRY_NUM, Attributes.GET_TIME_OUT);

    }

    public void run(final AddressListModel addressListModel, String term, LatLng currentLatLng, final FindPlaces findPlaces) {

        // A null term does nothing and calls no listener method.
        if (term != null) {

            // Cancels every request on this client, not just those for the context, before the new
            // search starts.
            client.cancelAllRequests(true);

            // The term is lower-cased once, so searchLocation can compare it with the lower-cased
            // saved fields. The lowered term is also what gets sent as name.
            term = term.toLowerCase();

            // Shared by both callbacks. It holds the saved matches first, and the places from the
            // reply are added after them.
            final ArrayList<AddressModel> cache = new ArrayList<>();
            searchLocation(cache, term, addressListModel);

            // radius=50000 limits the search to 50,000 metres around currentLatLng, and Uri.encode
            // escapes the term for the query string.
            final String googleMapUrl = Attributes.GOOGLE + "/maps/api/place/nearbysearch/json?"
                    + "location=" + String.valueOf(currentLatLng.latitude)
                    + "," + String.valueOf(currentLatLng.longitude)
                    + "&radius=50000"
                    + "&name=" + Uri.encode(term)
                    + "&language=fa"
                    + "&key=" + API_KEY;

            // The key is replaced with asterisks so that it never appears in the debug log.
            Log.d("Google Maps", googleMapUrl.replace(API_KEY, "***"));

            client.get(context, googleMapUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                    // A null body makes new String throw, and the catch then reports onError
                    // without calling onFind.
                    try {

                        // Places are gathered in a separate list and appended in one step, so the
                        // saved matches stay ahead of them.
                        ArrayList<AddressModel> returnedCache = new ArrayList<>();
                        PlaceModel placeModel = new Gson()
                                .fromJson(new String(responseBytes), PlaceModel.class);

                        // When the reply has no results, onFind still runs with only the saved
                        // matches.
                        if (placeModel != null && placeModel.getResults() != null) {

                            for (PlaceModel.ResultModel model : placeModel.getResults()) {
                                if (model != null && model.getName() != null) {

                                    // AddressModel is an inner class of AddressListModel, so a
                                    // throwaway outer instance is needed to create one.
                                    AddressModel addressModel = new AddressListModel().new AddressModel();

                                    GeoLocationModel geoLocationModel = new GeoLocationModel();
                                    if (model.getVicinity() != null) {
                                        // The vicinity and the name are joined with an Arabic
                                        // comma, so vicinity V and name N give 'V، N'.
                                        geoLocationModel.setAddress(model.getVicinity() + "، " + model.getName());
                                    } else {
                                        geoLocationModel.setAddress(model.getName());
                                    }
                                    // When the geometry or its location is missing, the
                                    // coordinates are left unset.
                                    if (model.getGeometry() != null && model.getGeometry().getLocation() != null) {
                                        addressModel.setLat(model.getGeometry().getLocation().getLat());
                                        addressModel.setLng(model.getGeometry().getLocation().getLng());
                                    }

                                    addressModel.setGeo_obj(geoLocationModel);

                                    returnedCache.add(addressModel);
                                }
                            }

                            cache.addAll(returnedCache);
                        }

                        findPlaces.onFind(cache);
                    } catch (Exception e) {

                        e.printStackTrace();

                        //error
                        findPlaces.onError(e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {

                    //error
                    findPlaces.onFind(cache);
                    // After a failure the saved matches have already been delivered through
                    // onFind, so local hits still reach the caller before onError.
                    findPlaces.onError(throwable.getMessage());
                }
            });
        }
    }

    /**
     * Sorts the list in place by address length, shortest first, and returns the same list. Pairs
     * where either address is missing compare as equal and keep their relative order, because
     * Collections.sort is stable.
     */
    private ArrayList<AddressModel> sort(ArrayList<AddressModel> addressModels) {

        Collections.sort(addressModels, new Comparator<AddressModel>() {
            @Override
            public int compare(AddressModel one, AddressModel another) {

                if (one.getGeo_obj() != null
                        && another.getGeo_obj() != null
                        && one.getGeo_obj().getAddress() != null
                        && another.getGeo_obj().getAddress() != null) {
                    return Double.compare(one.getGeo_obj().getAddress().length(), another.getGeo_obj().getAddress().length());
                } else {

                    return 0;

                }
            }
        });

        return addressModels;
    }

    /**
     * Adds each saved address whose name, phone or address text contains the term. The fields are
     * checked in that order, so an entry is added at most once. Every saved address, matched or
     * not, is set to type 5 in place on the shared AddressListModel.
     */
    private void searchLocation(ArrayList<AddressModel> addressModels, String term, AddressListModel addressListModel) {

        if (addressListModel != null && addressListModel.getSaved_addresses() != null
                && addressListModel.getSaved_addresses().length > 0) {
            for (AddressModel addressModel : addressListModel.getSaved_addresses()) {

                addressModel.setType(5);
                if (addressModel.getName() != null && addressModel.getName().toLowerCase().contains(term)) {
                    addressModels.add(addressModel);
                } else if (addressModel.getPhone() != null && addressModel.getPhone().toLowerCase().contains(term)) {
                    addressModels.add(addressModel);
                } else if (addressModel.getGeo_obj() != null && addressModel.getGeo_obj().getAddress() != null && addressModel.getGeo_obj().getAddress().toLowerCase().contains(term)) {
                    addressModels.add(addressModel);
                }
            }
        }
    }

    /**
     * On a network failure onFind is followed by onError, while a parse failure calls only
     * onError.
     */
    public interface FindPlaces {

        void onFind(ArrayList<AddressModel> cache);

        void onError(String message);
    }

    /**
     * Gson fills only the fields whose names match the JSON keys, and run reads just name,
     * vicinity and geometry.location.
     */
    public class PlaceModel {

        private ResultModel[] results;

        public ResultModel[] getResults() {
            return results;
        }

        public void setResults(ResultModel[] results) {
            this.results = results;
        }

        public class ResultModel {

            private GeoMetric geometry;
            private String name;
            private String vicinity;

            private ComponentModel components;

            private String type;
            private String address;
            private LocationModel location;
            private String name_en;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public LocationModel getLocation() {
                return location;
            }

            public void setLocation(LocationModel location) {
                this.location = location;
            }

            public String getName_en() {
                return name_en;
            }

            public void setName_en(String name_en) {
                this.name_en = name_en;
            }

            public ComponentModel getComponents() {
                return components;
            }

            public void setComponents(ComponentModel components) {
                this.components = components;
            }

            public String getVicinity() {
                return vicinity;
            }

            public void setVicinity(String vicinity) {
                this.vicinity = vicinity;
            }

            public GeoMetric getGeometry() {
                return geometry;
            }

            public void setGeometry(GeoMetric geometry) {
                this.geometry = geometry;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public class ComponentModel {

                private String[] districts;
                private String[] localities;

                public String[] getDistricts() {
                    return districts;
                }

                public void setDistricts(String[] districts) {
                    this.districts = districts;
                }

                public String[] getLocalities() {
                    return localities;
                }

                public void setLocalities(String[] localities) {
                    this.localities = localities;
                }
            }

            public class LocationModel {

                private String center;

                public String getCenter() {
                    return center;
                }

                public void setCenter(String center) {
                    this.center = center;
                }
            }

            /**
             * Mirrors each result's geometry.location object, whose lat and lng become the
             * coordinates of the AddressModel.
             */
            public class GeoMetric {

                private Location location;

                public Location getLocation() {
                    return location;
                }

                public void setLocation(Location location) {
                    this.location = location;
                }

                public class Location {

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
            }
        }
    }
}
