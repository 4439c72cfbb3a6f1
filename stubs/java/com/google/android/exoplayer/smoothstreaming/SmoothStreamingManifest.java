// Stand-in for ExoPlayer v1's SmoothStreamingManifest (not served here): a parsed manifest, of which only the protection is read.
package com.google.android.exoplayer.smoothstreaming;

import java.util.UUID;

public class SmoothStreamingManifest {
    public static class ProtectionElement {
        public final UUID uuid;

        public ProtectionElement(UUID uuid) {
            this.uuid = uuid;
        }
    }

    // Null for unprotected content.
    public final ProtectionElement protectionElement;

    public SmoothStreamingManifest(ProtectionElement protectionElement) {
        this.protectionElement = protectionElement;
    }
}
