// Stand-in for the app's backend (and Google's web APIs) that can't be had here: the three Google
// web APIs the app calls (geocode, place nearby search, distance matrix), answered from a small
// place list and haversine distances, in the shapes GeoCoder, GeoPlace and ETADistance parse.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Google {

    /** Fixed travel speed for the distance matrix, in metres per second (25 km/h). */
    static final double SPEED = 25 / 3.6;

    /** The place list: route (name), neighbourhood, sublocality, city, province, lat, lng. */
    static final String[][] PLACES = {
            {"میدان آزادی", "آزادی", "منطقه ۹", "تهران", "استان تهران", "35.6997", "51.3380"},
            {"خیابان انقلاب", "انقلاب", "منطقه ۶", "تهران", "استان تهران", "35.7008", "51.3912"},
            {"میدان ولیعصر", "ولیعصر", "منطقه ۶", "تهران", "استان تهران", "35.7118", "51.4068"},
            {"میدان هفت تیر", "هفت تیر", "منطقه ۶", "تهران", "استان تهران", "35.7155", "51.4259"},
            {"میدان ونک", "ونک", "منطقه ۳", "تهران", "استان تهران", "35.7575", "51.4100"},
            {"میدان تجریش", "تجریش", "منطقه ۱", "تهران", "استان تهران", "35.8045", "51.4335"},
            {"میدان امام خمینی", "تپخانه", "منطقه ۱۲", "تهران", "استان تهران", "35.6861", "51.4210"},
            {"میدان راه آهن", "راه آهن", "منطقه ۱۱", "تهران", "استان تهران", "35.6590", "51.3990"},
            {"برج میلاد", "کوی نصر", "منطقه ۲", "تهران", "استان تهران", "35.7448", "51.3753"},
            {"بلوار فرحزادی", "شهرک غرب", "منطقه ۲", "تهران", "استان تهران", "35.7560", "51.3690"},
            {"فرودگاه مهرآباد", "مهرآباد", "منطقه ۹", "تهران", "استان تهران", "35.6892", "51.3134"},
            {"میدان نبوت", "نارمک", "منطقه ۸", "تهران", "استان تهران", "35.7470", "51.5010"},
            {"خیابان دماوند", "تهرانپارس", "منطقه ۴", "تهران", "استان تهران", "35.7430", "51.5420"},
            {"میدان نقش جهان", "نقش جهان", "منطقه ۳", "اصفهان", "استان اصفهان", "32.6575", "51.6776"},
            {"آرامگاه حافظ", "حافظیه", "منطقه ۳", "شیراز", "استان فارس", "29.6251", "52.5583"},
            {"خیابان امام رضا", "حرم", "منطقه ثامن", "مشهد", "استان خراسان رضوی", "36.2880", "59.6158"},
            {"پارک ائل گلی", "ائل گلی", "منطقه ۲", "تبریز", "استان آذربایجان شرقی", "38.0240", "46.3610"},
    };

    private Google() {
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] point(String text) {
        String[] p = text.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static double km(double[] a, String[] place) {
        return km(a[0], a[1], Double.parseDouble(place[5]), Double.parseDouble(place[6]));
    }

    /** Answers one Google web API call; throws IllegalArgumentException on bad input. */
    static JsonObject answer(String path, Map<String, String> q) {
        try {
            if (path.equals("/maps/api/geocode/json"))
                return geocode(point(q.get("latlng")));
            if (path.equals("/maps/api/place/nearbysearch/json"))
                return nearby(point(q.get("location")), q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 50000, q.get("name"));
            if (path.equals("/maps/api/distancematrix/json"))
                return matrix(q.get("origins"), q.get("destinations"));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("INVALID_REQUEST");
        }
        throw new IllegalArgumentException("NOT_FOUND");
    }

    /**
     * Returns at most one result, the nearest listed place with that place's own coordinates,
     * where Google's reverse geocoding can return several addresses for the queried point.
     */
    private static JsonObject geocode(double[] at) {
        String[] best = PLACES[0];
        for (String[] place : PLACES)
            if (km(at, place) < km(at, best))
                best = place;
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        out.add("results", results);
        // no address more than 100 km away from every place, as at sea
        if (km(at, best) > 100) {
            out.addProperty("status", "ZERO_RESULTS");
            return out;
        }
        out.addProperty("status", "OK");
        JsonArray components = new JsonArray();
        component(components, best[0], "route");
        component(components, best[1], "neighborhood");
        component(components, best[2], "sublocality");
        component(components, best[3], "locality");
        component(components, best[4], "administrative_area_level_1");
        component(components, "ایران", "country");
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", best[3] + "، " + best[1] + "، " + best[0]);
        result.add("geometry", geometry(Double.parseDouble(best[5]), Double.parseDouble(best[6])));
        results.add(result);
        return out;
    }

    private static void component(JsonArray components, String name, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        components.add(c);
    }

    private static JsonObject geometry(double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        return geometry;
    }

    private static JsonObject nearby(final double[] at, double radius, String name) {
        String term = name == null ? "" : name.trim().toLowerCase(Locale.US);
        List<String[]> found = new ArrayList<>();
        for (String[] place : PLACES)
            if (km(at, place) * 1000 <= radius && (place[0].toLowerCase(Locale.US).contains(term)
                    || place[1].toLowerCase(Locale.US).contains(term)))
                found.add(place);
        // Every match is returned, sorted by distance, whereas Google's nearby search ranks by
        // prominence by default and pages results at 20 each.
        Collections.sort(found, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Double.compare(km(at, a), km(at, b));
            }
        });
        JsonArray results = new JsonArray();
        for (String[] place : found) {
            JsonObject r = new JsonObject();
            r.addProperty("name", place[0]);
            r.addProperty("vicinity", place[3] + "، " + place[1]);
            r.add("geometry", geometry(Double.parseDouble(place[5]), Double.parseDouble(place[6])));
            results.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return out;
    }

    private static JsonObject matrix(String origins, String destinations) {
        String[] from = origins.split("\\|"), to = destinations.split("\\|");
        JsonArray rows = new JsonArray();
        for (String o : from) {
            JsonArray elements = new JsonArray();
            for (String d : to) {
                double[] a = point(o), b = point(d);
                // Distance is great-circle and time assumes a fixed 25 km/h, not the road route
                // and travel time Google computes.
                double metres = km(a[0], a[1], b[0], b[1]) * 1000;
                long seconds = Math.round(metres / SPEED);
                JsonObject distance = new JsonObject();
                distance.addProperty("value", Math.round(metres));
                distance.addProperty("text", String.format(Locale.US, "%.1f کیلومتر", metres / 1000));
                JsonObject duration = new JsonObject();
                duration.addProperty("value", seconds);
                duration.addProperty("text", (seconds + 59) / 60 + " دقیقه");
                JsonObject element = new JsonObject();
                element.add("distance", distance);
                element.add("duration", duration);
                element.addProperty("status", "OK");
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("rows", rows);
        out.addProperty("status", "OK");
        return out;
    }
}
