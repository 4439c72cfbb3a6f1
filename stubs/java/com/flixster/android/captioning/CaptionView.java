// Stand-in for Flixster captioning's CaptionView (not served here): one caption line a CaptionedPlayer writes into.
package com.flixster.android.captioning;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CaptionView extends TextView {
    public CaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
