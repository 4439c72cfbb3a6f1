// Stand-in for mediarouter-v7's MediaRouteButton (not served here): a view that draws its remote indicator.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        setBackground(d);
    }
}
