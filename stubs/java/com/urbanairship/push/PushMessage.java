// Stand-in for Urban Airship's PushMessage (not served here): a push payload bundle.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "alert";
    public static final String EXTRA_PUSH_ID = "push_id";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public String getCanonicalPushId() {
        return pushBundle.getString(EXTRA_PUSH_ID);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
