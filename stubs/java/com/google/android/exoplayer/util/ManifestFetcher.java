// Stand-in for ExoPlayer v1's ManifestFetcher (not served here): loads and parses a manifest once on a worker thread.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {
    public interface Parser<T> {
        T parse(String url, InputStream in) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String url;
    private final DefaultHttpDataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String url, DefaultHttpDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    // The callback runs on the given looper.
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        // Each call starts a plain new thread, where ExoPlayer runs the single load on its own
        // Loader.
        new Thread(() -> {
            try (InputStream in = dataSource.open(url)) {
                T manifest = parser.parse(url, in);
                handler.post(() -> callback.onSingleManifest(manifest));
            } catch (IOException e) {
                handler.post(() -> callback.onSingleManifestError(e));
            }
        }).start();
    }
}
