/*
 * Downloads one URL into a file in a folder on an AsyncTask worker thread. It publishes a
 * DownloadProgress after each chunk and gives the listener the file path or the failed URL on the
 * UI thread. The file is named after the URL's last path segment, else "image_" plus the current
 * time in milliseconds.
 */
package com.garrotor.advert.bridge.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a folder and reports its progress and local path.
 */
public class ImageDownloadTask extends AsyncTask<Void, DownloadProgress, String> {

    public interface Listener {
        void onDownloadFailed(String url);

        void onDownloadSuccess(String path);

        void onProgress(DownloadProgress downloadProgress);
    }

    private final String url;
    private final File folder;
    private final Listener listener;

    public ImageDownloadTask(String url, File folder, Listener listener) {
        this.url = url;
        this.folder = folder;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String name = Uri.parse(url).getLastPathSegment();
        // An existing file with the same name is overwritten.
        File file = new File(folder, TextUtils.isEmpty(name) ? "image_" + System.currentTimeMillis() : name);
        // The result of mkdirs is ignored; a folder that cannot be made shows up as an IOException
        // when the file is opened.
        folder.mkdirs();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // getContentLength gives -1 when the length is unknown, and that value goes on as
                // the progress total.
                long total = connection.getContentLength();
                long current = 0;
                byte[] buffer = new byte[8192];
                int read;
                // isCancelled is checked before each read, so cancelling stops within one
                // 8192-byte chunk; AsyncTask then calls onCancelled instead of onPostExecute, so
                // the listener hears nothing.
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    publishProgress(new DownloadProgress(current, total));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException from the connection, the reads or the file ends as null, and a
            // partly written file stays on disk.
            return null;
        }
        return file.getPath();
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            listener.onDownloadFailed(url);
        } else {
            listener.onDownloadSuccess(path);
        }
    }
}
