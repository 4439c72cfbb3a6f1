// Stand-in for Play services ads' AdRequest (not served here): the extras and location a request carries.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    // Extras bundles keyed by adapter class name.
    public final Bundle extras;
    public final Location location;

    protected AdRequest(Builder b) {
        extras = b.extras;
        location = b.location;
    }

    public static class Builder {
        protected final Bundle extras = new Bundle();
        protected Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.putBundle(adapterClass.getName(), networkExtras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
