// Stand-in for ExoPlayer v1's DefaultHttpDataSource (not served here): opens an HTTP(S) URL with the given user agent.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

public class DefaultHttpDataSource {
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
    }

    /**
     * Takes a bare URL and hands back the response stream, where ExoPlayer's open takes a DataSpec
     * and returns the length.
     */
    public InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        if (contentTypePredicate != null && !contentTypePredicate.test(connection.getContentType())) {
            throw new IOException("Content type " + connection.getContentType() + " refused for " + url);
        }
        return connection.getInputStream();
    }
}
