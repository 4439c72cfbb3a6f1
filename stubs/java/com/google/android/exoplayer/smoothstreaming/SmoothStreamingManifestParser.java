// Stand-in for ExoPlayer v1's SmoothStreamingManifestParser (not served here): checks the manifest's root and reads its protection header.
package com.google.android.exoplayer.smoothstreaming;

import android.util.Xml;

import com.google.android.exoplayer.util.ManifestFetcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class SmoothStreamingManifestParser implements ManifestFetcher.Parser<SmoothStreamingManifest> {
    @Override
    public SmoothStreamingManifest parse(String url, InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parser.nextTag();
            if (!"SmoothStreamingMedia".equals(parser.getName())) {
                throw new IOException("Not a Smooth Streaming manifest: " + url);
            }
            SmoothStreamingManifest.ProtectionElement protection = null;
            // The stream indexes and duration that ExoPlayer's parser builds are skipped; a later
            // ProtectionHeader overwrites an earlier one.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ProtectionHeader".equals(parser.getName())) {
                    String systemId = parser.getAttributeValue(null, "SystemID").replaceAll("[{}]", "");
                    protection = new SmoothStreamingManifest.ProtectionElement(UUID.fromString(systemId));
                }
            }
            return new SmoothStreamingManifest(protection);
        } catch (XmlPullParserException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
