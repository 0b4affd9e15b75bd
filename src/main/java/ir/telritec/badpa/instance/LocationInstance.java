/*
 * Keeps an in-memory map from string keys to arrays of Double in a single shared instance; entries
 * last only while the process runs.
 */
package ir.telritec.badpa.instance;

import java.util.HashMap;

public class LocationInstance {
    private static LocationInstance ourInstance = new LocationInstance();

    private HashMap<String,Double[]> map = new HashMap<>();

    public static LocationInstance getInstance() {
        return ourInstance;
    }

    private LocationInstance() {
    }

    public void add(String key,Double[] value) {
        map.put(key,value);
    }

    public Double[] get(String key) {
        // Returns null for a missing key; a key stored with a null value also gives null.
        return map.containsKey(key)?map.get(key):null;
    }
}
