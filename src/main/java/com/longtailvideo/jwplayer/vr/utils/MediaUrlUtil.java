/*
 * Infers a content type code and a MIME type string for media from a keyword or from a URI. One
 * inferContentType overload matches a bare keyword exactly; the other and inferMediaType read the
 * URI's last path segment, lowercase it with Locale.US and test its suffix against the EXT_
 * constants.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.net.Uri;

import java.util.Locale;

/**
 * Provides content type and media type inference from file extensions or type keywords
 */
public class MediaUrlUtil {

    /**
     * MIME strings returned by inferMediaType; MEDIATYPE_UNKOWN is its fallback when no suffix
     * matches or there is no path.
     */
    public static final String MEDIATYPE_SS = "application/vnd.ms-sstr+xml";
    public static final String MEDIATYPE_DASH = "application/dash+xml";
    public static final String MEDIATYPE_HLS = "application/x-mpegurl";
    public static final String MEDIATYPE_M4A = "audio/m4a";
    public static final String MEDIATYPE_MPA = "audio/mpeg";
    public static final String MEDIATYPE_MP3 = "audio/mp3";
    public static final String MEDIATYPE_MP4 = "video/mp4";
    public static final String MEDIATYPE_WEBM = "video/webm";
    public static final String MEDIATYPE_UNKOWN = "UNKNOWN";

    /**
     * Codes returned by both inferContentType overloads; anything not recognised as SS, DASH or
     * HLS becomes TYPE_OTHER.
     */
    public static final int TYPE_SS = 0;
    public static final int TYPE_DASH = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Suffixes include the dot, so "clip.mp4" matches EXT_MP4 but a segment that is just "mp4"
     * does not.
     */
    public static final String EXT_SS = ".ism";
    public static final String EXT_DASH = ".mpd";
    public static final String EXT_HLS = ".m3u8";
    public static final String EXT_M4A = ".m4a";
    public static final String EXT_MPA = ".mpa";
    public static final String EXT_MP3 = ".mp3";
    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_WEBM = ".webm";

    /**
     * An exact, case-sensitive keyword match with no dot: "ism" gives TYPE_SS, but "ISM", ".ism"
     * or "m3u8" give TYPE_OTHER. A null argument throws NullPointerException because a switch on a
     * String dereferences it.
     */
    public static int inferContentType(String fileName) {
        switch (fileName) {
            case "ism":
                return TYPE_SS;
            case "mpd":
                return TYPE_DASH;
            case "hls":
                return TYPE_HLS;
            default:
                return TYPE_OTHER;
        }
    }

    public static int inferContentType(Uri uri) {
        // The last path segment excludes the query and fragment, so a path ending in
        // "/live/index.M3U8" followed by a query string lowercases to "index.m3u8" and gives
        // TYPE_HLS.
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_DASH)) {
                return TYPE_DASH;
            } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_SS)) {
                return TYPE_SS;
            } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_HLS)) {
                return TYPE_HLS;
            } else {
                return TYPE_OTHER;
            }
        }
        // A URI with no path segments yields TYPE_OTHER here, whereas inferMediaType returns
        // MEDIATYPE_UNKOWN for the same URI.
        return TYPE_OTHER;
    }

    public static String inferMediaType(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) {
            return MEDIATYPE_UNKOWN;
        }

        // Example: "Trailer.WEBM" lowercases to "trailer.webm" and returns "video/webm";
        // "song.aac" matches no suffix and returns MEDIATYPE_UNKOWN.
        if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_DASH)) {
            return MEDIATYPE_DASH;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_HLS)) {
            return MEDIATYPE_HLS;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_SS)) {
            return MEDIATYPE_SS;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_WEBM)) {
            return MEDIATYPE_WEBM;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_MP4)) {
            return MEDIATYPE_MP4;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_M4A)) {
            return MEDIATYPE_M4A;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_MPA)) {
            return MEDIATYPE_MPA;
        } else if (lastPathSegment.toLowerCase(Locale.US).endsWith(EXT_MP3)) {
            return MEDIATYPE_MP3;
        } else {
            return MEDIATYPE_UNKOWN;
        }
    }
}
