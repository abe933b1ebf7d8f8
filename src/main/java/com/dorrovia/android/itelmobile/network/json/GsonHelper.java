/*
 * Null-tolerant readers for JsonObject members. getAsJsonPrimitive returns null when a member is
 * absent or JSON null. The typed getters turn that null into null, 0 or false.
 */
package com.dorrovia.android.itelmobile.network.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class GsonHelper {

    /**
     * Throwing here also blocks instantiation through reflection, not just through ordinary calls.
     */
    private GsonHelper() {
        /* No instance */
        throw new UnsupportedOperationException("Do not instantiate");
    }

    public static JsonPrimitive getAsJsonPrimitive(final JsonObject jsonObject, final String memberName) {
        // defaulting to null if not there or is null
        if (jsonObject.has(memberName)) {
            final JsonElement value = jsonObject.get(memberName);
            if (!value.isJsonNull()) {
                // A present member that is an object or array is not a primitive, so this cast
                // fails rather than returning null.
                return jsonObject.getAsJsonPrimitive(memberName);
            }
        }
        return null;
    }

    public static String getAsString(final JsonObject jsonObject, final String memberName) {
        final JsonPrimitive jsonPrimitive = getAsJsonPrimitive(jsonObject, memberName);
        return (jsonPrimitive != null) ? jsonPrimitive.getAsString() : null;
    }

    public static long getAsLong(final JsonObject jsonObject, final String memberName) {
        final JsonPrimitive jsonPrimitive = getAsJsonPrimitive(jsonObject, memberName);
        // Missing and null both give 0, so a caller cannot tell {"n":null} from {"n":0}.
        return (jsonPrimitive != null) ? jsonPrimitive.getAsLong() : 0;
    }

    public static boolean getAsBoolean(final JsonObject jsonObject, final String memberName) {
        final JsonPrimitive jsonPrimitive = getAsJsonPrimitive(jsonObject, memberName);
        // Missing and null both give false, which is indistinguishable from an explicit false.
        return (jsonPrimitive != null) ? jsonPrimitive.getAsBoolean() : false;
    }
}
