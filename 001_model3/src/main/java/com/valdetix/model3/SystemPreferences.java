package com.valdetix.model3;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * System-wide preferences of the running application: the rows of the database's PREF_SYSTEM table (loaded by
 * {@link #init(Map)}) and values set while running, such as the resolved "SAMPLETOPS" choice.
 */
public final class SystemPreferences {

    private static final String SAMPLETOPS = "SAMPLETOPS";

    private static SystemPreferences instance;

    /**
     * Values from init are Strings; setPreference may store any object.
     */
    private final Map<String, Object> preferences = new HashMap<>();

    private SystemPreferences() {
    }

    /**
     * Loads the given preferences (key to value); a key already set is overwritten, other keys are kept.
     */
    public static synchronized void init(Map<String, String> prefs) {
        SystemPreferences systemPreferences = getInstance();
        // The static synchronized lock is on the class, but setPreference and useSampleTops lock
        // the instance. Without this inner lock, putAll could run while they read or write the
        // map.
        synchronized (systemPreferences) {
            systemPreferences.preferences.putAll(prefs);
        }
    }

    public static synchronized SystemPreferences getInstance() {
        if (instance == null) {
            instance = new SystemPreferences();
        }
        return instance;
    }

    public synchronized void setPreference(String key, Object value) {
        preferences.put(key, value);
    }

    /**
     * Whether sample depths are the tops of the sampled intervals; false when not set. A text value counts as
     * true unless it starts with 'F' or 'f' (as the database preferences are read).
     */
    public synchronized boolean useSampleTops() {
        Object value = preferences.get(SAMPLETOPS);
        if (value instanceof Boolean b) {
            return b;
        }
        if (value != null && !value.toString().isEmpty()) {
            // "false", "F" and "f" give false; "TRUE", "Y" and "0" give true.
            return value.toString().toUpperCase(Locale.ENGLISH).charAt(0) != 'F';
        }
        return false;
    }
}
