// Stand-in for Google Cast's MediaInfo (not served here): what is sent to a receiver to play.
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private List<MediaTrack> mediaTracks;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            info.mediaTracks = mediaTracks;
            return this;
        }

        /**
         * Builds with no checks, while the library's builder refuses a null or empty content id.
         */
        public MediaInfo build() {
            return info;
        }
    }
}
