/*
 * Turns a map coordinate into a short Persian address by calling the Google Geocoding service, and
 * reports the outcome through a FindLocation listener. Each GeoCoder keeps one HTTP client, and
 * every run cancels that client's pending requests for the same context before sending a new one,
 * so only the latest lookup stays in flight. Gson parses the JSON reply into the nested CoderModel
 * classes. fill copies each address component into a GeoLocationModel according to its type, and
 * run then joins the city, sub-locality and known name into the address text.
 */
package ir.telritec.badpa.rest;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.telritec.badpa.model.shipment.GeoLocationModel;

public class GeoCoder {

    /**
     * Tags each request and is the key used to cancel them, so a new run drops the lookups started
     * earlier by this instance.
     */
    private Context context;
    private AsyncHttpClient client;

    public GeoCoder(Context context) {

        this.context = context;

        // Built once per instance with the GET timeout and retry count, and shared by every run.
        client = new AsyncHttpClient();
        client.setTimeout(Attributes.GET_TIME_OUT);
        client.setMaxRetriesAndTimeout(Attributes.GET_RETRY_NUM, Attributes.GET_TIME_OUT);

    }

    public void run(LatLng location, final FindLocation findLocation) {

        // A null location does nothing: no request is sent and no listener method is called.
        if (location != null) {

            // Cancelling happens before the connection check, so even an offline call drops a
            // pending lookup.
            client.cancelRequests(context, true);

            final String googleMapUrl = Attributes.GOOGLE + "/maps/api/geocode/json?latlng="
                    + location.latitude + "," + location.longitude + "&sensor=false&language=fa";

            // Without a connection only onInternet is called and no request is sent.
            if (!Rest.isConnected(context)) {

                findLocation.onInternet();

            } else {

                client.get(context, googleMapUrl, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                        // With a null body no listener method is called.
                        if (responseBytes != null) {

                            try {

                                GeoLocationModel model = new GeoLocationModel();

                                CoderModel coderModel = new Gson()
                                        .fromJson(new String(responseBytes), CoderModel.class);

                                // A missing or empty results array goes to onError with a null
                                // message instead of onCapture.
                                if (coderModel != null
                                        && coderModel.getResults() != null
                                        && coderModel.getResults().length > 0) {

                                    // Components from every result are merged into the same model,
                                    // so a field set by plain assignment ends with the value from
                                    // the last result that carries it. A result with no components
                                    // array makes the loop throw, and the catch reports that as
                                    // onError.
                                    for (CoderModel.ResultModel result : coderModel.getResults()) {

                                        if (result != null) {

                                            for (CoderModel.ResultModel.AddressComponent component : result.getAddress_components()) {

                                                if (component != null) {

                                                    fill(model, component);

                                                }
                                            }
                                        }
                                    }

                                    String address = null;

                                    // An address is built only when a known name exists, with the
                                    // city and sub-locality added in front when present. City C,
                                    // sub-locality S and name N give 'C, S, N', and without S they
                                    // give 'C, N'.
                                    if (model.getKnownName() != null) {
                                        if (model.getSubLocality() == null) {
                                            if (model.getCity() != null) {
                                                address = model.getCity() + ", " + model.getKnownName();
                                            } else {
                                                address = model.getKnownName();
                                            }
                                        } else {
                                            if (model.getCity() != null) {
                                                address = model.getCity() + ", " + model.getSubLocality() + ", " + model.getKnownName();
                                            } else {
                                                address = model.getSubLocality() + ", " + model.getKnownName();
                                            }
                                        }
                                    }

                                    // Without a known name the address becomes the fixed not-found
                                    // text, but onCapture is still called with the other fields
                                    // filled.
                                    if (address == null) {

                                        model.setAddress("آدرس یافت نشد!");

                                    } else {

                                        model.setAddress(address);

                                    }

                                    findLocation.onCapture(model);
                                } else
                                    findLocation.onError(null);
                            } catch (Exception e) {

                                // Parse or mapping failures go to onError with the exception's
                                // message, which may be null.
                                e.printStackTrace();

                                //error
                                findLocation.onError(e.getMessage());
                            }
                        }
                    }

                    // Network and HTTP failures pass on the throwable's message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {

                        //error
                        findLocation.onError(throwable.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Every type listed on a component is checked, so a component tagged with several handled
     * types fills all the matching fields. A component with null types or a null long_name sets
     * nothing.
     */
    private void fill(GeoLocationModel model, CoderModel.ResultModel.AddressComponent component) {

        if (component.getTypes() != null)
            for (String type : component.getTypes()) {

                if (type != null && component.long_name != null) {

                    switch (type) {
                        case "country":
                            model.setCountry(component.long_name);
                            break;
                        // A route overwrites any neighbourhood text gathered before it, while a
                        // neighbourhood that comes after a route is put in front of it.
                        case "route":
                            model.setKnownName(component.long_name);
                            break;
                        case "locality":
                            model.setCity(component.long_name);
                            break;
                        case "sublocality":
                            model.setSubLocality(component.long_name);
                            break;
                        // A neighbourhood is put in front of the known name unless its text
                        // already appears there. Name R with neighbourhood H becomes 'H, R', and
                        // seeing H again leaves it unchanged.
                        case "neighborhood":

                            if (model.getKnownName() == null) {

                                model.setKnownName(component.long_name);


                            } else {

                                if (!model.getKnownName().contains(component.long_name))
                                    model.setKnownName(component.long_name + ", " + model.getKnownName());
                            }

                            break;
                        case "administrative_area_level_1":
                            model.setState(component.long_name);
                            break;
                        default:
                            break;
                    }
                }
            }
    }

    /**
     * At most one method is called per run: onCapture with the filled model, onError with a
     * message that may be null, or onInternet when offline.
     */
    public interface FindLocation {

        void onCapture(GeoLocationModel model);

        void onError(String message);

        void onInternet();
    }

    /**
     * Mirrors only results[].address_components[] of the geocoding JSON. The field names match the
     * JSON keys because Gson maps them by field name.
     */
    public class CoderModel {

        private ResultModel[] results;

        public ResultModel[] getResults() {
            return results;
        }

        public void setResults(ResultModel[] results) {
            this.results = results;
        }

        public class ResultModel {

            private AddressComponent[] address_components;

            public AddressComponent[] getAddress_components() {
                return address_components;
            }

            public void setAddress_components(AddressComponent[] address_components) {
                this.address_components = address_components;
            }

            public class AddressComponent {

                private String long_name;
                private String short_name;
                private String[] types;

                public String getLong_name() {
                    return long_name;
                }

                public void setLong_name(String long_name) {
                    this.long_name = long_name;
                }

                public String getShort_name() {
                    return short_name;
                }

                public void setShort_name(String short_name) {
                    this.short_name = short_name;
                }

                public String[] getTypes() {
                    return types;
                }

                public void setTypes(String[] types) {
                    this.types = types;
                }
            }
        }
    }
}
