package util;

import java.util.Collection;

/** Text helpers. */
public final class TextUtils {

    private TextUtils() {
    }

    /** The items joined with the separator, in iteration order. */
    public static String joinItems(Collection<String> items, String sep) {
        // An empty collection gives an empty string. A null item is joined as "null".
        return String.join(sep, items);
    }
}
