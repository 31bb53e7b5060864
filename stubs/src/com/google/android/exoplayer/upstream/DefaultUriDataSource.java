// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.DefaultUriDataSource): reads
// a URI as a stream: file:// and plain paths from the file system, content:// and
// android.resource:// through the ContentResolver, http(s):// through HttpURLConnection.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource {

    private final Context context;
    private final String userAgent;
    private InputStream input;
    private HttpURLConnection connection;

    /** transferListener: transfers are not reported (the app passes null). */
    public DefaultUriDataSource(Context context, Object transferListener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    /** Returns the length in bytes, or -1 when it is not known. */
    public long open(Uri uri) throws IOException {
        close();
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            FileInputStream file = new FileInputStream(uri.getPath());
            input = file;
            return file.getChannel().size();
        }
        if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new FileNotFoundException("Could not open " + uri);
            }
            return -1;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                close();
                throw new IOException("Response code " + code + " for " + uri);
            }
            input = connection.getInputStream();
            return connection.getContentLength();
        }
        throw new IOException("Unsupported URI scheme: " + uri);
    }

    /** Returns the number of bytes read, or -1 at the end. */
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (input == null) {
            throw new IOException("Data source is not open");
        }
        return input.read(buffer, offset, readLength);
    }

    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            input = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
