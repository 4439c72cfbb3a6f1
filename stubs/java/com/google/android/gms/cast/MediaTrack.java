// Stand-in for Google Cast's MediaTrack (not served here): a side track, e.g. captions, of a cast item.
package com.google.android.gms.cast;

public final class MediaTrack {
    public static final int TYPE_TEXT = 1;

    private final long id;
    private final int type;
    private int subtype;
    private String contentId;

    MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public static class Builder {
        private final MediaTrack track;

        public Builder(long id, int type) {
            track = new MediaTrack(id, type);
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
