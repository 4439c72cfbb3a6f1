/*
 * Shows the about page as a regular fragment, with the stored publication name above the about
 * text. The text is used as HTML or converted from plain text depending on a boolean resource,
 * then loaded into a WebView sized by the user's font preference. A static reference to the latest
 * constructed instance lets removeFragment pop the page when it is showing. The close control goes
 * through the activity's back handling.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

public class AboutFragment extends Fragment implements View.OnClickListener
{
    private View mParentView = null;
    public static final String TAG = "ABOUT_PAGE_FRAGMENT";
    /**
     * Set by every constructor call, so it refers to the most recently created instance, not
     * necessarily the one attached now.
     */
    private static AboutFragment mAboutFragment = null;

    public AboutFragment()
    {
        mAboutFragment = this;
    }

    /**
     * Pops the top back-stack entry synchronously, whatever it holds, and only when the tracked
     * instance is visible. It therefore removes this page only if showing it was the last
     * back-stack transaction.
     */
    public static void removeFragment( FragmentManager fragmentManager )
    {
        if ( mAboutFragment != null && mAboutFragment.isVisible() )
        {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        mParentView = inflater.inflate( R.layout.about, container, false );
        setupAboutPage();
        return ( mParentView );
    }

    private void setupAboutPage()
    {
        UIUtils.setAppColor( ( TextView ) mParentView.findViewById( R.id.close ) );

        TextView txtPubName = ( TextView ) mParentView.findViewById( R.id.pubName );
        String strPubName = new ConfigPrefs.AppPrefs( getActivity() ).getPaperName();
        // A null or empty stored name becomes an empty string, so the label is cleared rather than
        // given null.
        if ( TextUtils.isEmpty( strPubName ) )
        {
            strPubName = "";
        }
        txtPubName.setText( strPubName );

        mParentView.findViewById( R.id.whizLogo ).setOnClickListener( this );
        mParentView.findViewById( R.id.close ).setOnClickListener( this );

        String aboutHtml;
        boolean isHtml = getResources().getBoolean( R.bool.aboutTextIsHtml );
        if ( isHtml )
        {
            aboutHtml = new ConfigPrefs.AppPrefs( getActivity() ).getAboutText();
        }
        else
        {
            String strAbout = new ConfigPrefs.AppPrefs( getActivity() ).getAboutText();
            // Doubling line breaks, including U+2028 separators, makes each line a paragraph in
            // Html.toHtml, and Linkify adds the anchors.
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

        // A font preference above 1 wins; size 4 is forced only for a medium-density 600 by 1024
        // display.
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
            // Close goes through the activity's back handling instead of removing the fragment
            // directly, so the back stack and any back override in the activity decide what
            // happens.
            getActivity().onBackPressed();
        }
        else if ( viewId == R.id.whizLogo )
        {
            Intent intentWebKit = new Intent( getActivity(), Webkit.class );
            intentWebKit.putExtra( "WebKitUrl", "http://www.vendor.example" );
            intentWebKit.putExtra( "Title", "" );
            intentWebKit.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intentWebKit );
        }
    }
}
