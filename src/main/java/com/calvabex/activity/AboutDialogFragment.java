/*
 * Shows the app's about text as a borderless dialog with a fixed window size. onCreateView
 * inflates the about layout and fills it. The stored about text is used as HTML as-is or, when a
 * resource flag says it is plain text, converted to HTML with links. It is then loaded into a
 * WebView whose text size follows the user's font preference. The close icon dismisses the dialog,
 * and the logo opens the Webkit activity at a fixed web address.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = "ABOUT_DIALOG_FRAGMENT";

    private View mParentView = null;

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        mParentView = inflater.inflate( R.layout.about, container, false );
        setupAboutPage();
        return ( mParentView );
    }

    @NonNull
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        // Requesting no title must happen before the dialog's content is set, which DialogFragment
        // does after this method returns. The transparent background lets the layout's own
        // background show instead of the default dialog frame.
        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        return ( dialog );
    }

    @Override
    public void onResume()
    {
        // Sets the window to the pixel sizes of the dialogWidth and dialogHeight resources each
        // time the dialog resumes.
        int width = getResources().getDimensionPixelSize( R.dimen.dialogWidth );
        int height = getResources().getDimensionPixelSize( R.dimen.dialogHeight );
        getDialog().getWindow().setLayout( width, height );
        super.onResume();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Repeats the sizing on a configuration change such as rotation, so the window follows
        // dimension values that may differ per configuration.
        int width = getResources().getDimensionPixelSize( R.dimen.dialogWidth );
        int height = getResources().getDimensionPixelSize( R.dimen.dialogHeight );
        getDialog().getWindow().setLayout( width, height );
        super.onConfigurationChanged( newConfig );
    }

    private void setupAboutPage()
    {
        UIUtils.setAppColor( ( ImageView ) mParentView.findViewById( R.id.close ) );

        mParentView.findViewById( R.id.whizLogo ).setOnClickListener( this );
        mParentView.findViewById( R.id.close ).setOnClickListener( this );

        String aboutHtml;
        // The aboutTextIsHtml resource decides whether the stored about text is already markup or
        // must be converted.
        boolean isHtml = getResources().getBoolean( R.bool.aboutTextIsHtml );
        if ( isHtml )
        {
            aboutHtml = new ConfigPrefs.AppPrefs( getActivity() ).getAboutText();
        }
        else
        {
            String strAbout = new ConfigPrefs.AppPrefs( getActivity() ).getAboutText();
            // Each newline and each Unicode line separator becomes two newlines, so Html.toHtml
            // turns every line into its own paragraph. Linkify.ALL then adds link spans that
            // Html.toHtml writes out as anchors.
            strAbout = strAbout.replaceAll( "\n", "\n\n" ).replaceAll( "\u2028", "\n\n" );
            SpannableString sp = new SpannableString( strAbout );
            Linkify.addLinks( sp, Linkify.ALL );
            aboutHtml = "<HTML><BODY><P>" + Html.toHtml( sp ) + "</P></BODY></HTML>";
        }

        WebView webViewAboutText = ( WebView ) mParentView.findViewById( R.id.aboutText );
        int zoomLevel = new ConfigPrefs.UserPrefs( getActivity() ).getFontSize();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );

        WebSettings settings = webViewAboutText.getSettings();

        // A font preference above 1 is passed straight to the WebView settings. Otherwise only a
        // medium-density display of exactly 600 by 1024 pixels gets size 4, and every other
        // display keeps the WebView default.
        if ( zoomLevel > 1 )
        {
            UIUtils.setWebViewTextSize( settings, zoomLevel );
        }
        else if ( metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM && metrics.heightPixels == 1024 && metrics.widthPixels == 600 )
        {
            UIUtils.setWebViewTextSize( settings, 4 );
        }
        webViewAboutText.loadDataWithBaseURL( null, aboutHtml, "text/html", "UTF-8", null );
    }

    @Override
    public void onClick( View view )
    {
        int viewId = view.getId();
        if ( viewId == R.id.close )
        {
            dismiss();
        }
        else if ( viewId == R.id.whizLogo )
        {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a Webkit activity already in the task, closing the
            // activities above it, rather than stacking another copy.
            Intent intentWebKit = new Intent( getActivity(), Webkit.class );
            intentWebKit.putExtra( "WebKitUrl", "http://www.vendor.example" );
            intentWebKit.putExtra( "Title", "" );
            intentWebKit.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intentWebKit );
        }
    }
}
