/*
 * Builds one HTTP request from what a subclass supplies (request type, path, GET params or POST
 * body, headers), sends it with a fresh client and maps the HTTP status to an outcome code through
 * handlers that subclasses may override. A subclass must implement getRequestType and
 * getRequestPath; every other hook has a default. The config has to be set before execute: send
 * skips a null config, but doExecuteRequest reads its app token, so a missing config makes the
 * request step throw and execute returns 268435455.
 */
package com.dorrovia.android.itelmobile.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One call of the ITEL api. start() hands the command to NetworkCommandService, which runs
 * execute() on its worker thread. The result receiver of the config gets 16 when the command
 * starts, then its outcome (18 success, 19 failed HTTP status, 20 unusable response, 21 token
 * expired, 268435455 exception), then 17, all with the same Bundle, tagged with the class name.
 */
public abstract class NetworkCommand implements Parcelable {

    /**
     * One logger shared by the base class and all subclasses.
     */
    protected static final ItelLogger log = ItelLogger.getLogger();

    /**
     * NetworkCommandService sets this loader on the intent's extras so that the concrete subclass
     * can be found when the command is unparcelled.
     */
    protected static final ClassLoader CLASS_LOADER = NetworkCommand.class.getClassLoader();

    /**
     * The Bundle keys are prefixed with this class's name so they cannot clash with keys that
     * subclasses or the receiver put in the same Bundle.
     */
    private static final String NAMESPACE = NetworkCommand.class.getName();
    protected static final String KEY_STATUS_CODE = NAMESPACE.concat(".KEY_STATUS_CODE");
    private static final String KEY_THROWABLE = NAMESPACE.concat(".KEY_THROWABLE");

    public enum RequestType {
        GET, POST
    }

    /**
     * Holds the result receiver and the app token. It is read on the thread that runs execute.
     */
    protected NetworkCommandConfig config;

    protected abstract RequestType getRequestType();

    protected abstract String getRequestPath();

    public void setConfig(NetworkCommandConfig config) {
        this.config = config;
    }

    public void start(Context context, NetworkCommandConfig config) {
        setConfig(config);
        Intent intent = new Intent(context, NetworkCommandService.class);
        intent.putExtra(NetworkCommandService.EXTRA_COMMAND, this);
        intent.putExtra(NetworkCommandService.EXTRA_CONFIG, config);
        context.startService(intent);
    }

    /**
     * Runs the command in the calling thread and returns its outcome code.
     */
    public int execute(Context context) {
        // The tag is put before anything else, so every message of this run, the start message
        // included, carries the same tag id.
        Bundle resultData = new Bundle();
        resultData.putString(ItelResultReceiver.KEY_TAG, getClass().getName());
        // The start message gets its own copy, so values the handlers later put into resultData do
        // not show up in a 16 that the main thread handles afterwards.
        send(16, new Bundle(resultData));
        int resultCode;
        try {
            // Any exception, unchecked ones included, ends here. The NetworkException built from
            // it is stored so that getThrowable can read it back from the Bundle.
            resultCode = doExecuteRequest(context, resultData);
        } catch (Exception e) {
            log.e(e, "Failed to execute " + getClass().getSimpleName());
            resultData.putSerializable(KEY_THROWABLE, NetworkException.from(e));
            resultCode = 268435455;
        }
        // The outcome and the 17 message carry the same Bundle instance, so a listener sees the
        // status code or throwable in both.
        send(resultCode, resultData);
        send(17, resultData);
        return resultCode;
    }

    /**
     * Without a config or a receiver, nothing is sent. The command still runs and execute still
     * returns the code.
     */
    private void send(int resultCode, Bundle resultData) {
        if (config != null && config.resultReceiver != null) {
            config.resultReceiver.send(resultCode, resultData);
        }
    }

    protected int doExecuteRequest(Context context, Bundle resultData) throws ClientProtocolException, IOException {
        String url = getTargetUrl(context);
        HttpUriRequest request;
        if (getRequestType() == RequestType.POST) {
            HttpPost post = new HttpPost(url);
            HttpEntity entity = getRequestEntity(context);
            if (entity != null) {
                post.setEntity(entity);
            }
            request = post;
        } else {
            // Only GET uses the params. For example, {q: "a b"} gives url + "?q=a+b". The order of
            // several params follows the HashMap's iteration order.
            Map<String, String> params = getRequestParams();
            if (params != null && !params.isEmpty()) {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
                for (Map.Entry<String, String> param : params.entrySet()) {
                    pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                }
                url += "?" + URLEncodedUtils.format(pairs, "UTF-8");
            }
            request = new HttpGet(url);
        }
        // The order is common headers, then the app token, then the hook. This lets
        // onBeforeExecuteRequest see and change every header before the request goes out.
        addHeaders(request, context);
        if (config.getAppToken() != null) {
            addAppTokenHeader(request, config.getAppToken());
        }
        onBeforeExecuteRequest(context, request, resultData);
        // For a GET the logged URL includes the query string. A POST body is not logged.
        log.d(request.getMethod() + " " + url);

        HttpClient client = getClient(context);
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // For example, 204 is a success (18 by default), 401 goes to the token-expired path
            // (21 by default), and 500 fails (19).
            if (isSuccessStatusCode(statusCode)) {
                return handleSuccessfulHttpResponse(context, response, resultData);
            } else if (isTokenExpired(statusCode)) {
                return handleTokenExpiredHttpResponse(context, response, resultData);
            }
            return handleFailedHttpResponse(context, response, resultData);
        } finally {
            // The client is closed even when a handler throws. A handler must therefore read the
            // body before it returns.
            HttpClientUtils.closeQuietly(client);
        }
    }

    /**
     * The default empty map means a GET gets no query string.
     */
    protected Map<String, String> getRequestParams() {
        return new HashMap<String, String>(0);
    }

    /**
     * The body of a POST; null sends none.
     */
    protected HttpEntity getRequestEntity(Context context) {
        return null;
    }

    protected void onBeforeExecuteRequest(Context context, HttpUriRequest httpRequest, Bundle resultData) {
    }

    /**
     * The body is consumed so the connection can be released before the client is closed.
     */
    protected int handleSuccessfulHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        consumeHttpResponse(response);
        return 18;
    }

    /**
     * The status code is stored before the custom handler runs, and the body is consumed
     * afterwards even if it throws. An override can read the body but does not have to consume it.
     */
    protected int handleTokenExpiredHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        resultData.putInt(KEY_STATUS_CODE, response.getStatusLine().getStatusCode());
        try {
            return customHandleTokenExpiredHttpResponse(context, response, resultData);
        } finally {
            consumeHttpResponse(response);
        }
    }

    /**
     * Subclasses override this to return a different code or to add to resultData.
     */
    protected int customHandleTokenExpiredHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        return 21;
    }

    /**
     * Any non-2xx status other than 401 ends here. The status is stored for getStatusCode, and the
     * body is discarded.
     */
    protected int handleFailedHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        log.e("Request " + getRequestPath() + " failed with status " + statusCode);
        resultData.putInt(KEY_STATUS_CODE, statusCode);
        consumeHttpResponse(response);
        return 19;
    }

    /**
     * The path is joined with one "/". With an endpoint E and the path "claims", the URL is
     * "E/claims", so a path that starts with "/" yields a double slash.
     */
    protected String getTargetUrl(Context context) {
        return ItelPreferences.getItelApiEndpoint(context) + "/" + getRequestPath();
    }

    /**
     * Headers every request of a subclass shares; the app token is added apart, by
     * addAppTokenHeader.
     */
    protected void addHeaders(HttpUriRequest request, Context context) {
    }

    /**
     * addHeader appends rather than replaces, so an App-Token also added in addHeaders would be
     * sent twice.
     */
    protected void addAppTokenHeader(HttpUriRequest request, String appToken) {
        request.addHeader("App-Token", appToken);
    }

    /**
     * A new client for each call; the command closes the one it ran its request with. It speaks
     * plain HTTP, as the endpoint does: httpclient's SSL socket factory can't load beside the
     * org.apache.http.conn.ssl classes that Android itself carries.
     */
    protected HttpClient getClient(Context context) {
        // Only the "http" scheme is registered. An https URL therefore throws inside
        // client.execute, and execute returns 268435455.
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
    }

    /**
     * Reads the whole body as UTF-8 text, or null when there is none.
     */
    protected static String getResponseString(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
    }

    protected static void consumeHttpResponse(HttpResponse response) throws IOException {
        EntityUtils.consume(response.getEntity());
    }

    /**
     * Only statuses 200 to 299 count as success. Redirect codes go to the failed path.
     */
    protected static boolean isSuccessStatusCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * 401 (Unauthorized): the server no longer accepts the app token.
     */
    public static boolean isTokenExpired(int statusCode) {
        return statusCode == 401;
    }

    /**
     * The HTTP status of a 19 or 21 result; 0 when the Bundle holds none.
     */
    public static int getStatusCode(Bundle resultData) {
        return resultData.getInt(KEY_STATUS_CODE);
    }

    /**
     * Returns null when the run ended without an exception. The stored value is the
     * NetworkException built from the original exception.
     */
    public static Throwable getThrowable(Bundle resultData) {
        return (Throwable) resultData.getSerializable(KEY_THROWABLE);
    }
}
