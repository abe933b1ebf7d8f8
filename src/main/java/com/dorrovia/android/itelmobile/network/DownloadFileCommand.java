/*
 * Saves an HTTP GET response body to a file path, either copied as is or passed through
 * EncryptionUtils when a key is set. Subclasses supply the request path. This class fixes the
 * request type and parcels the path and key. It also copies both into the result bundle before the
 * request runs, so callers can read them back with the static getters.
 */
package com.dorrovia.android.itelmobile.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.utils.EncryptionUtils;
import com.dorrovia.android.itelmobile.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class DownloadFileCommand extends NetworkCommand {

    private static final String NAMESPACE = DownloadFileCommand.class.getName();
    private static final String KEY_FILE_SAVE_PATH = NAMESPACE.concat(".FILE_SAVE_PATH");
    private static final String KEY_FILE_ENCRYPTION_KEY;

    static {
        KEY_FILE_ENCRYPTION_KEY = NAMESPACE.concat(".KEY_FILE_ENCRYPTION_KEY");
    }

    protected final String savePath;
    protected final String encryptionKey;

    protected DownloadFileCommand(String savePath, String encryptionKey) {
        this.savePath = savePath;
        this.encryptionKey = encryptionKey;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.GET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.savePath);
        dest.writeString(this.encryptionKey);
    }

    @Override
    protected void onBeforeExecuteRequest(Context context, HttpUriRequest httpRequest, Bundle resultData) {
        super.onBeforeExecuteRequest(context, httpRequest, resultData);
        // These keys are filled before the request is sent, so their values do not depend on the
        // response.
        resultData.putString(KEY_FILE_SAVE_PATH, savePath);
        resultData.putString(KEY_FILE_ENCRYPTION_KEY, encryptionKey);
    }

    @Override
    protected int handleSuccessfulHttpResponse(Context context, HttpResponse response, Bundle resultData) throws IOException {
        File file = new File(this.savePath);
        // Creates missing parent directories. savePath needs a parent component, because
        // getParentFile returns null for a bare file name.
        file.getParentFile().mkdirs();
        try {
            // A null or empty key selects a plain copy, and any other key writes the encrypted
            // stream instead.
            if (TextUtils.isEmpty(encryptionKey)) {
                IOUtils.copyStream(getResponseInputStream(response), file);
            } else {
                EncryptionUtils.encryptStream(encryptionKey, getResponseInputStream(response), new FileOutputStream(file));
            }
            return 18;
        } finally {
            // Because this is in finally, the response is consumed even when the copy or the
            // encryption throws.
            consumeHttpResponse(response);
        }
    }

    /**
     * Returns null when the response has no entity. Otherwise it prefers AndroidHttpClient's
     * gzip-decoded stream and falls back to the raw entity content if that is null.
     */
    protected static InputStream getResponseInputStream(HttpResponse response) throws IOException {
        HttpEntity httpEntity = response.getEntity();
        if (httpEntity != null) {
            InputStream content = AndroidHttpClient.getUngzippedContent(httpEntity);
            if (content == null) {
                content = httpEntity.getContent();
            }
            return content;
        }
        return null;
    }

    public static final String getFileSavePath(Bundle resultData) {
        return resultData.getString(KEY_FILE_SAVE_PATH);
    }

    public static final String getFileEncryptionKey(Bundle resultData) {
        return resultData.getString(KEY_FILE_ENCRYPTION_KEY);
    }
}
