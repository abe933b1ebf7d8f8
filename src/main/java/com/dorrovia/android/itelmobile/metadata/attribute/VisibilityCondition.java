package com.dorrovia.android.itelmobile.metadata.attribute;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.network.json.GsonHelper;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Provides abstraction for visibility conditions of various layout items.
 */
public abstract class VisibilityCondition implements Serializable {

    /**
     * One logger shared by all conditions.
     */
    protected static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Serial version UID for this class. Increment this value whenever instance
     * fields related to serialization of class are changed.
     */
    private static final long serialVersionUID = 8710390498301220411L;

    @SerializedName("id")
    protected String visibilityConditionId;

    /**
     * Must be set before checkVisibility or resultDependsOnInputKey, because subclasses
     * dereference it there.
     */
    protected VisibilityContext visibilityContext;

    public String getVisibilityConditionId() {
        return visibilityConditionId;
    }

    /**
     * Sets visibility context. Visibility context is required to evaluate the condition.
     * @param visibilityContext visibility context to use
     */
    public void setVisibilityContext(VisibilityContext visibilityContext) {
        this.visibilityContext = visibilityContext;
    }

    /**
     * Returns whether result of this instance depends on given input item's value.
     * @param inputKey key that identifies input item
     * @return {@code true} if result of this instance depends on given input item's value, {@code false} otherwise
     */
    public boolean resultDependsOnInputKey(String inputKey) {
        // By default a condition depends on no input, so input changes never trigger a re-check.
        return false;
    }

    /**
     * Checks if this visibility condition is satisfied.
     * @return {@code true} if this condition is satisfied, {@code false} otherwise
     */
    public abstract boolean checkVisibility();

    /**
     * Custom GSON deserializer for VisibilityCondition
     */
    public static class VisibilityConditionAdapter implements JsonDeserializer<VisibilityCondition> {

        /**
         * Gson calls this method when it needs to deserialize a JSON object into an instance of VisibilityCondition, or one of
         * the subclass of it.
         * @param element deserialized object
         * @param typeOfT object type
         * @param context gson context
         * @throws JsonParseException throws when parse issue
         * @return a deserialized object from the json element of type VisibilityCondition
         */
        @Override
        public VisibilityCondition deserialize (JsonElement element, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // A non-empty "expression" key selects the expression condition. A missing or empty
            // key, and every other object, becomes an ItemValueVisibilityCondition.
            String condition = GsonHelper.getAsString(element.getAsJsonObject(), "expression");
            return !TextUtils.isEmpty(condition) ? context.deserialize(element, ExpressionVisibilityCondition.class) :
                    context.deserialize(element, ItemValueVisibilityCondition.class);
        }

    }
}
