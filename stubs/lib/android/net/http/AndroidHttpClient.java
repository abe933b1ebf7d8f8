/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from Android's classes (the
 * android-all jar has no such class) and no registry serves: only its helper that reads an
 * Apache HttpClient entity, gunzipping it when the server sent it gzip-encoded.
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        Header contentEncoding = entity.getContentEncoding();
        if (content != null && contentEncoding != null
                && contentEncoding.getValue().toLowerCase(Locale.US).contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
