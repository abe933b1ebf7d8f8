/*
 * Builds delimited strings from a collection, or from a map's entries where each entry is written
 * as key, pair separator, value, with an optional transformer applied to both keys and values.
 */
package com.dorrovia.android.itelmobile.utils;

import java.util.Collection;
import java.util.Map;

public final class StringUtils {
    /**
     * The delimiter goes before each element only once something has been written, so empty
     * leading elements get no delimiter: ["", "a", "b"] with "," gives "a,b".
     */
    public static String join(final Collection<?> collection, final String delimiter) {
        final StringBuilder bld = new StringBuilder();

        for (final Object o : collection) {
            if (bld.length() > 0) {
                bld.append(delimiter);
            }

            bld.append(o);
        }

        return bld.toString();
    }

    public static String join(final Map<String, String> map, final String mapDelimiter, final String delimiter) {
        return join(map, mapDelimiter, delimiter, null);
    }

    /**
     * Entries follow the map's iteration order, and the same builder-length check decides when the
     * delimiter is written; {k=v, x=y} with "=" and "&" gives "k=v&x=y".
     */
    public static String join(final Map<String, String> map, final String mapDelimiter, final String delimiter, final StringTransformer transformer) {
        final StringBuilder bld = new StringBuilder();

        for (final Map.Entry<String, String> entry: map.entrySet()) {
            if (bld.length() > 0) {
                bld.append(delimiter);
            }

            if (transformer != null) {
                bld.append(transformer.transform(entry.getKey()));
            }
            else {
                bld.append(entry.getKey());
            }
            
            bld.append(mapDelimiter);

            if (transformer != null) {
                bld.append(transformer.transform(entry.getValue()));
            }
            else {
                bld.append(entry.getValue());
            }
        }

        return bld.toString();
    }

    private StringUtils() {
        // intentionally empty
    }

    public static interface StringTransformer {
        public String transform(final String str);
    }
}
