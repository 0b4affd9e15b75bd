// Stand-in for the CedarMaps SDK client (a place-search server that is not available here): issues
// tokens and geocodes a query against a small built-in list of places in Tehran and Isfahan.
package com.evderio.cedarmapssdk;

import com.evderio.cedarmapssdk.auth.OAuth2Token;
import com.evderio.cedarmapssdk.config.Configuration;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CedarMaps {

    private static final String TOKEN_TYPE = "Bearer";
    private static final Set<String> ISSUED = new HashSet<>();

    /**
     * name, name_en, type, address, locality, district, lat, lng.
     */
    private static final String[][] PLACES = {
            {"میدان آزادی", "Azadi Square", "square", "تهران، خیابان آزادی، میدان آزادی", "آزادی", "منطقه ۹", "35.6997", "51.3380"},
            {"برج میلاد", "Milad Tower", "poi", "تهران، بزرگراه شهید همت، برج میلاد", "کوی نصر", "منطقه ۲", "35.7448", "51.3753"},
            {"میدان تجریش", "Tajrish Square", "square", "تهران، خیابان ولیعصر، میدان تجریش", "تجریش", "منطقه ۱", "35.8043", "51.4336"},
            {"میدان ونک", "Vanak Square", "square", "تهران، خیابان ولیعصر، میدان ونک", "ونک", "منطقه ۳", "35.7575", "51.4098"},
            {"پارک ملت", "Mellat Park", "poi", "تهران، خیابان ولیعصر، بالاتر از میدان ونک", "ونک", "منطقه ۳", "35.7800", "51.4141"},
            {"میدان ولیعصر", "Valiasr Square", "square", "تهران، خیابان ولیعصر، تقاطع بلوار کشاورز", "ولیعصر", "منطقه ۶", "35.7117", "51.4070"},
            {"میدان انقلاب", "Enghelab Square", "square", "تهران، خیابان انقلاب، میدان انقلاب", "انقلاب", "منطقه ۶", "35.7010", "51.3912"},
            {"دانشگاه تهران", "University of Tehran", "poi", "تهران، خیابان انقلاب، دانشگاه تهران", "انقلاب", "منطقه ۶", "35.7033", "51.3957"},
            {"میدان هفت تیر", "Haft-e Tir Square", "square", "تهران، خیابان کریمخان، میدان هفت تیر", "هفت تیر", "منطقه ۶", "35.7156", "51.4262"},
            {"بازار بزرگ تهران", "Tehran Grand Bazaar", "poi", "تهران، خیابان پانزده خرداد، بازار بزرگ", "بازار", "منطقه ۱۲", "35.6722", "51.4215"},
            {"کاخ گلستان", "Golestan Palace", "poi", "تهران، میدان پانزده خرداد، کاخ گلستان", "ارگ", "منطقه ۱۲", "35.6800", "51.4202"},
            {"میدان امام حسین", "Imam Hossein Square", "square", "تهران، خیابان انقلاب، میدان امام حسین", "امام حسین", "منطقه ۷", "35.7018", "51.4452"},
            {"میدان هفت حوض", "Haft Hoz Square", "square", "تهران، نارمک، میدان هفت حوض", "نارمک", "منطقه ۸", "35.7297", "51.5025"},
            {"میدان پونک", "Punak Square", "square", "تهران، بلوار سردار جنگل، میدان پونک", "پونک", "منطقه ۵", "35.7610", "51.3325"},
            {"فرودگاه مهرآباد", "Mehrabad Airport", "poi", "تهران، خیابان معراج، فرودگاه مهرآباد", "مهرآباد", "منطقه ۹", "35.6892", "51.3134"},
            {"میدان نقش جهان", "Naqsh-e Jahan Square", "square", "اصفهان، خیابان سپه، میدان نقش جهان", "نقش جهان", "منطقه ۳", "32.6575", "51.6776"},
            {"سی و سه پل", "Si-o-se Pol", "poi", "اصفهان، خیابان چهارباغ، سی و سه پل", "چهارباغ", "منطقه ۶", "32.6443", "51.6672"},
            {"پل خواجو", "Khaju Bridge", "poi", "اصفهان، خیابان کمال اسماعیل، پل خواجو", "خواجو", "منطقه ۳", "32.6366", "51.6873"},
    };

    private final Configuration configuration;

    CedarMaps(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Issues a token for a configuration that carries a client id and secret.
     */
    public OAuth2Token getOAuth2Token() throws CedarMapsException {
        if (isEmpty(configuration.getClientId()) || isEmpty(configuration.getClientSecret()))
            throw new CedarMapsException("Client id and client secret are required");
        String token = UUID.randomUUID().toString();
        synchronized (ISSUED) {
            ISSUED.add(token);
        }
        return new OAuth2Token(token, TOKEN_TYPE);
    }

    /**
     * Places whose name, English name, address or locality contains the query (case-insensitive):
     * {"status":"OK","results":[{"name","name_en","type","address","location":{"center":"lat,lng"},
     * "components":{"districts":[..],"localities":[..]}}]}; no match gives an empty results array.
     */
    public JSONObject geocode(String query) throws CedarMapsException {
        String token = configuration.getOAuth2AccessToken();
        boolean issued;
        synchronized (ISSUED) {
            issued = token != null && ISSUED.contains(token);
        }
        if (!issued || !TOKEN_TYPE.equals(configuration.getOAuth2TokenType()))
            throw new CedarMapsException("Invalid access token");
        if (query == null || query.trim().isEmpty())
            throw new CedarMapsException("Empty query");

        String term = query.trim().toLowerCase(Locale.ROOT);
        try {
            JSONArray results = new JSONArray();
            for (String[] place : PLACES) {
                if (matches(place[0], term) || matches(place[1], term) || matches(place[3], term) || matches(place[4], term)) {
                    JSONObject location = new JSONObject();
                    location.put("center", place[6] + "," + place[7]);
                    JSONObject components = new JSONObject();
                    components.put("districts", new JSONArray().put(place[5]));
                    components.put("localities", new JSONArray().put(place[4]));
                    JSONObject result = new JSONObject();
                    result.put("name", place[0]);
                    result.put("name_en", place[1]);
                    result.put("type", place[2]);
                    result.put("address", place[3]);
                    result.put("location", location);
                    result.put("components", components);
                    results.put(result);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("status", "OK");
            answer.put("results", results);
            return answer;
        } catch (JSONException e) {
            throw new CedarMapsException(e.getMessage());
        }
    }

    private static boolean matches(String text, String term) {
        return text.toLowerCase(Locale.ROOT).contains(term);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
