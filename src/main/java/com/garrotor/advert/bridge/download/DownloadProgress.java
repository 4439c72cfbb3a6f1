package com.garrotor.advert.bridge.download;

/**
 * Bytes read so far and in all; the total is -1 when the server does not say.
 */
public class DownloadProgress {

    private final long current;
    private final long total;

    DownloadProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }
}
