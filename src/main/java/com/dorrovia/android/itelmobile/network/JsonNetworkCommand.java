package com.dorrovia.android.itelmobile.network;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * A command whose POST body is JSON (UTF-8) and whose successful response is JSON text, handed to
 * parseJsonEntity.
 */
public abstract class JsonNetworkCommand extends NetworkCommand {

    /**
     * Reads the response and stores what callers need in resultData; returns the outcome code.
     */
    protected abstract int parseJsonEntity(Context context, String json, Bundle resultData);

    /**
     * Puts the members of the request's JSON object.
     */
    protected void toJsonEntityNameValueParameters(Map<String, Object> params) {
    }

    protected String toJsonEntity(Context context) {
        Map<String, Object> params = new HashMap<String, Object>();
        toJsonEntityNameValueParameters(params);
        return GsonHolder.GSON.toJson(params);
    }

    @Override
    protected HttpEntity getRequestEntity(Context context) {
        return new StringEntity(toJsonEntity(context), ContentType.APPLICATION_JSON);
    }

    /**
     * An empty body is an unusable response (20).
     */
    @Override
    protected int handleSuccessfulHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        String json = getResponseString(response);
        return TextUtils.isEmpty(json) ? 20 : parseJsonEntity(context, json, resultData);
    }
}
