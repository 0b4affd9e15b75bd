/*
 * Asks the Google Distance Matrix service for the travel time along a route of points and hands it
 * to a CallBack as Persian display text. The public getDistance copies the array into a list. The
 * private one builds the request URL with generateQuery, which first expands the route into legs
 * with recreateAll and then splits them into origins and destinations. The reply goes through
 * handleResponse to getTime, which parses it with Gson into the nested ResultModel classes and
 * sums the durations of the legs.
 */
package ir.telritec.badpa.rest;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

public class ETADistance {

    private static final String TAG = ETADistance.class.getSimpleName();

    /**
     * Exactly one method runs per request. onResult gets the formatted time, including the
     * fallback text when parsing fails. onError runs when the request fails or the body is empty.
     */
    public interface CallBack {

        void onResult(String time);

        void onError();

    }

    /**
     * Mirrors only the part of the Distance Matrix JSON that getTime reads: rows, each holding
     * elements, each holding a distance and a duration with text and numeric value.
     */
    private class ResultModel {

        private RowModel[] rows;

        public RowModel[] getRows() {
            return rows;
        }

        public void setRows(RowModel[] rows) {
            this.rows = rows;
        }

        private class RowModel {

            private ElementModel[] elements;

            public ElementModel[] getElements() {
                return elements;
            }

            public void setElements(ElementModel[] elements) {
                this.elements = elements;
            }

            private class ElementModel {

                private InsideModel distance;
                private InsideModel duration;

                public InsideModel getDistance() {
                    return distance;
                }

                public void setDistance(InsideModel distance) {
                    this.distance = distance;
                }

                public InsideModel getDuration() {
                    return duration;
                }

                public void setDuration(InsideModel duration) {
                    this.duration = duration;
                }

                private class InsideModel {

                    private String text;
                    private double value;

                    public double getValue() {
                        return value;
                    }

                    public void setValue(double value) {
                        this.value = value;
                    }

                    public String getText() {
                        return text;
                    }

                    public void setText(String text) {
                        this.text = text;
                    }

                    public InsideModel(double value) {

                        this.value = value;

                    }
                }
            }
        }
    }

    public static void getDistance(final Context context, LatLng[] all, CallBack callBack) {

        ArrayList<LatLng> list = new ArrayList<>();
        Collections.addAll(list, all);
        getDistance(context, list, callBack);

    }

    private static void getDistance(final Context context, ArrayList<LatLng> all, final CallBack callBack) {

        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the GET timeout and retry count from Attributes, so a slow reply is retried up to
        // twice.
        client.setTimeout(Attributes.GET_TIME_OUT);
        client.setMaxRetriesAndTimeout(Attributes.GET_RETRY_NUM, Attributes.GET_TIME_OUT);

        // The origins and destinations are each separated by pipes, and language=fa asks for
        // Persian text in the reply.
        String url = Attributes.GOOGLE + "/maps/api/distancematrix/json?" + generateQuery(all)
                + "&language=fa" + "&key=" + "YOUR_GOOGLE_API_KEY";

        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                handleResponse(context, callBack, responseBytes);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {

                callBack.onError();

            }
        });
    }

    private static String generateQuery(ArrayList<LatLng> points) {

        // The flag flips after every point, so even indexes of the expanded list become origins
        // and odd indexes become destinations.
        boolean source = true;

        ArrayList<LatLng> all = recreateAll(points);
        ArrayList<LatLng> sourceList = new ArrayList<>();
        ArrayList<LatLng> destinationList = new ArrayList<>();

        // points alternate between origins and destinations
        for (LatLng ll : all) {

            if (source) {
                sourceList.add(ll);

                source = false;
            } else {
                destinationList.add(ll);

                source = true;
            }
        }

        StringBuilder builder = new StringBuilder();

        builder.append("origins=");
        for (LatLng ll : sourceList) {
            // A builder that ends in '=' means this parameter has no point yet, so the first point
            // gets no leading pipe. For example, two origins give origins=lat1,lng1|lat2,lng2.
            if (builder.toString().endsWith("=")) {

                builder.append(ll.latitude).append(",").append(ll.longitude);

            } else {

                builder.append("|").append(ll.latitude).append(",").append(ll.longitude);

            }
        }

        // The same check works here because the builder now ends in 'destinations='. With no
        // destinations the parameter stays empty.
        builder.append("&destinations=");
        for (LatLng ll : destinationList) {
            if (builder.toString().endsWith("=")) {

                builder.append(ll.latitude).append(",").append(ll.longitude);

            } else {

                builder.append("|").append(ll.latitude).append(",").append(ll.longitude);

            }
        }

        return builder.toString();
    }

    // expands a route into consecutive (from, to) pairs, one pair per leg
    private static ArrayList<LatLng> recreateAll(ArrayList<LatLng> all) {

        // Routes of up to two points are used as they are, so a single point becomes an origin
        // with no destination. For A,B,C,D the loop emits A,B then B,C then C,D, which gives
        // A,B,B,C,C,D. generateQuery splits that into origins A,B,C and destinations B,C,D.
        if (all.size() > 2) {
            ArrayList<LatLng> list = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                switch (i) {
                    case 0:
                    // Indexes 0 and 1 share this branch and each adds only its own point. The
                    // break keeps them out of the default branch.
                    case 1: {
                        list.add(all.get(i));
                    }
                    break;

                    default: {
                        //first
                        list.add(all.get(i - 1));
                        //last
                        list.add(all.get(i));
                    }
                }
            }

            return list;

        } else {
            return all;
        }
    }

    private static void handleResponse(Context context, final CallBack callBack, byte[] responseBytes) {

        // A null or zero-length body is reported as an error and is not parsed.
        if (responseBytes != null && responseBytes.length > 0) {

            String response = new String(responseBytes);

            callBack.onResult(getTime(response));

        } else {

            callBack.onError();

        }
    }

    private static String getTime(String response) {

        try {
            ResultModel model = new Gson().fromJson(response, ResultModel.class);

            // A body that parses to nothing, or has no rows, yields the fixed 'unknown' text
            // through onResult, not an error.
            if (model == null || model.getRows() == null) {

                return "نامشخص";

            } else {

                // The matrix pairs every origin with every destination. Row i's element i is the
                // leg from origin i to destination i, so summing that diagonal gives the time for
                // the whole route.
                int i = 0;
                double result = 0.0;
                // sums the duration of leg i (origin i to destination i)
                for (ResultModel.RowModel rowModel: model.getRows()) {

                    if (rowModel.getElements() != null&& rowModel.getElements().length > 0) {
                        ResultModel.RowModel.ElementModel element =
                                rowModel.getElements()[i];
                        if (element != null && element.getDuration() != null) {

                            result += element.getDuration().getValue();

                        }

                        i++;
                    }
                }

                // Duration values are seconds. A total under 300 gives the fixed 'less than 5
                // minutes' text. Otherwise whole minutes are shown, truncated, so 1250 seconds
                // gives 20.
                if (result < 300.0) {

                    return "کمتر از 5 دقیقه";

                } else {

                    return ((int)(result / 60)) + " دقیقه";

                }
            }
        } catch (Exception e) {

            // Parse failures, including a malformed body, are printed and fall through to the
            // 'unknown' text, so the caller still gets onResult.
            e.printStackTrace();

        }

        return "نامشخص";
    }
}
