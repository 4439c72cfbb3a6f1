/*
 * Static helpers for styling views with the app's brand color and for reading display facts such
 * as status bar height, screen height and orientation. Several helpers wrap their view calls in
 * try/catch, print the stack trace and carry on, so a failure leaves the view unchanged. Every
 * setAppColor variant reads MFApp.getAppColor at call time, so a changed app color applies to
 * views styled afterwards. The class holds no state beyond its text zoom constants.
 */
package com.calvabex.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvabex.activity.SectionFront;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class UIUtils {

    /**
     * Text zoom percentages run from 80 to 180 in steps of 20, which gives six levels: 80, 100,
     * 120, 140, 160 and 180.
     */
    public static final int MIN_FONT_SIZE = 80;
    public static final int FONT_SIZE_STEP = 20;
    public static final int MAX_FONT_SIZE = 180;

    public static void paintBanner(ImageView bannerImage, View header) {
        try{

            bannerImage.setImageResource(R.drawable.banner_logo_image);
            header.setBackgroundColor(Color.WHITE);

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateImageButton(ImageView button, int drawable, boolean enabled) {
        try {
            button.setImageResource(drawable);
            if(enabled) {
                // SRC_ATOP tints only the icon's opaque pixels. An enabled button gets dark gray
                // and a disabled one a lighter opaque gray.
                button.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
            } else {
                button.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.SRC_ATOP);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setWebViewTextSize(final WebSettings webSettings, final int textSizePercent) {
        try {
            // The value is a percentage of normal text size, so 100 leaves text unchanged and 120
            // enlarges it by a fifth.
            webSettings.setTextZoom(textSizePercent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStatusBarHeight(Context queryingContext) {
        int result = 0;
        // This looks up the platform's own status_bar_height dimension by name. getIdentifier
        // returns 0 when the name is absent, which triggers the fallback.
        int resourceId = queryingContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = queryingContext.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            // Fall back to the top of the visible display frame
            Rect rectangle = new Rect();
            // The fallback needs the context to be an Activity, since the cast fails for other
            // contexts. The visible display frame starts below the status bar, so its top offset
            // is taken as the bar's height.
            Window window = ((Activity)queryingContext).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            result = rectangle.top;
        }
        return result;
    }

    public static void setEditTextClearButtonListener(EditText editText) {
        try {
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                    // right-hand clear icon.
                    final int DRAWABLE_RIGHT = 2;

                    Drawable buttonDrawable = ((EditText)v).getCompoundDrawables()[DRAWABLE_RIGHT];
                    boolean wasHit = false;

                    if(buttonDrawable != null) {
                        // A hit is any x inside the rightmost strip as wide as the icon plus the
                        // right padding. For example, with width 600, padding 16 and icon 48, x
                        // must exceed 536. Any touch action there clears the text and consumes the
                        // event; misses return false so normal editing handling continues.
                        if (event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - buttonDrawable.getIntrinsicWidth()) {
                            ((EditText)v).setText("");
                            wasHit = true;
                        }
                    }

                    return wasHit;
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public static int getLogicalScreenHeight(Activity activity) {
        int height = 0;

        // API 18 and above reads heightPixels from DisplayMetrics. Older versions fall back to the
        // deprecated Display.getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics dmetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
            height = dmetrics.heightPixels;
        }
        else {
            height = activity.getWindowManager().getDefaultDisplay().getHeight();
        }

        return height;
    }

    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equalsIgnoreCase("Amazon"));
    }

    public static boolean isLandscape() {
        // Orientation comes from the application context's current configuration, so no Activity
        // is needed.
        Configuration config = MFApp.getMFAppContext().getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void launchSectionFront(Activity callerActivity) {
        Log.w("", "launchSectionFront()");
        Intent i = new Intent(callerActivity, SectionFront.class);
        // CLEAR_TOP finishes activities stacked above an existing SectionFront and returns to it.
        // NEW_TASK lets the launch start a task when needed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        callerActivity.startActivity(i);
    }

    public static void setAppColor(Button btn) {
        int color = MFApp.getAppColor();
        btn.setBackgroundColor(color);
    }

    public static void setAppColor(TextView tv) {
        int color = MFApp.getAppColor();
        tv.setTextColor(color);
    }

    public static void setAppColor(ImageView img) {
        int color = MFApp.getAppColor();
        img.setColorFilter(color);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setAppColor(ProgressBar progressBar) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = MFApp.getAppColor();
            // A color of 0 is treated as not set, so the library's default color is used instead.
            // Below Lollipop the progress bar is left untouched.
            if (color == 0) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(MFApp.getMFAppContext(), R.color.app_default_color)));
            } else {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
            }
        }
    }

    public static Drawable getMediaRouteButtonDrawable(Context context) {
        // The context is wrapped in the MediaRouter theme so the cast button style resolves. The
        // drawable shown for a connected external route is then read from it.
        Context castContext = new ContextThemeWrapper(context, android.support.v7.mediarouter.R.style.Theme_MediaRouter);
        TypedArray a = castContext.obtainStyledAttributes(null, android.support.v7.mediarouter.R.styleable.MediaRouteButton,
                android.support.v7.mediarouter.R.attr.mediaRouteButtonStyle, 0);
        Drawable mExternalRouteEnabledDrawable = a.getDrawable(android.support.v7.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // Recycling returns the TypedArray to the system pool; the drawable already read stays
        // valid.
        a.recycle();
        return mExternalRouteEnabledDrawable;
    }

    public static void setAppColor(Context context, MediaRouteButton mediaRouteButton, boolean isCastConnected) {
        Drawable mExternalRouteEnabledDrawable = getMediaRouteButtonDrawable(context);
        if (isCastConnected) {
            // Connected cast uses the app color and disconnected uses white, and the tinted
            // drawable is then installed as the button's remote indicator.
            DrawableCompat.setTint(mExternalRouteEnabledDrawable, MFApp.getAppColor());
        } else {
            DrawableCompat.setTint(mExternalRouteEnabledDrawable, ContextCompat.getColor(context, android.R.color.white));
        }
        mediaRouteButton.setRemoteIndicatorDrawable(mExternalRouteEnabledDrawable);
    }

    public static void setStroke(ImageButton button) {
        // This assumes the background is a StateListDrawable whose first two children are
        // GradientDrawables, or the casts throw. Both children get a 2-pixel stroke in the app
        // color.
        StateListDrawable sld = (StateListDrawable) button.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) sld.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        for (Drawable d : drawableItems) {
            if (d != null) {
                ((GradientDrawable) drawableItems[0]).setStroke(2, MFApp.getAppColor());
                ((GradientDrawable) drawableItems[1]).setStroke(2, MFApp.getAppColor());
            }
        }
    }
}
