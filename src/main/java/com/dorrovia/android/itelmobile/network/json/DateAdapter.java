/*
 * Converts java.util.Date to and from a JSON string using the format from
 * DateUtils.getDefaultDateFormat. GsonHolder registers it, so Date values handled by the shared
 * Gson go through it.
 */
package com.dorrovia.android.itelmobile.network.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

    private static final ItelLogger log = ItelLogger.getLogger();

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {

        DateFormat dateFormat = DateUtils.getDefaultDateFormat();

        Date parsedDate = null;
        // A string the format cannot parse is logged and yields null instead of throwing, so the
        // resulting Date field is simply null.
        try {
            parsedDate = dateFormat.parse(json.getAsString());
        } catch (ParseException e) {
            log.e(e, "Failed to parse date");
        }

        return parsedDate;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc,
                                 JsonSerializationContext context) {

        DateFormat dateFormat = DateUtils.getDefaultDateFormat();
        // Writing uses the same format as reading, so a serialized date parses back with
        // deserialize.
        return new JsonPrimitive(dateFormat.format(src));
    }


}
