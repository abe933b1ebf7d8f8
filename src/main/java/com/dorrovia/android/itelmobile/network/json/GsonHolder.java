/*
 * Builds one shared Gson instance when the class loads. It carries the date adapter and custom
 * adapters for layout items, sample tests, claims, camera config and visibility conditions.
 * Network commands such as the payment ones parse their responses through GsonHolder.GSON.
 */
package com.dorrovia.android.itelmobile.network.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrovia.android.itelmobile.metadata.attribute.VisibilityCondition;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.TopLevelLayoutItem;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.ClaimAdapter;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;

import java.util.Date;

public final class GsonHolder {

    public static final Gson GSON;

    static {
        GsonBuilder builder = new GsonBuilder();

        // Setup custom serialization/deserialization
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        // registerTypeAdapter applies to exactly the registered class, not to its subclasses.
        builder.registerTypeAdapter(Date.class, new DateAdapter());

        builder.registerTypeAdapter(TopLevelLayoutItem.class, new TopLevelLayoutItem.TopLevelLayoutItemAdapter());
        builder.registerTypeAdapter(LayoutItem.class, new LayoutItem.LayoutItemAdapter());

        builder.registerTypeAdapter(SampleTest.class, new SampleTest.SampleTestAdapter());
        builder.registerTypeAdapter(Claim.class, new ClaimAdapter());
        builder.registerTypeAdapter(UserCameraConfig.class, new UserCameraConfig.UserCameraConfigAdapter());
        builder.registerTypeAdapter(VisibilityCondition.class, new VisibilityCondition.VisibilityConditionAdapter());

        // Gson instances are immutable after create, so this single instance can be shared across
        // threads.
        GSON = builder.create();
    }

    private GsonHolder() {

    }
}
