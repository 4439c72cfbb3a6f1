/*
 * Collects sign-up details and creates a user account on a background thread. onCreate reads an
 * optional caller class from the intent and prepares the banner and a progress dialog. It also
 * starts in-app billing setup, whose callback stores a purchase receipt for later submission.
 * Create validates the fields one at a time and hands them, with whatever receipt has arrived, to
 * UserAccount, which reports back through onResponseReceived. That callback moves to the UI thread
 * to hide the progress dialog and, on success, show the success layout. Leaving by back shows a
 * dialog before the screen can close.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

public class CreateAccount extends MFActivity implements View.OnClickListener, UserAccount.NetworkResponseListener
{
    /**
     * Only checked for null: when the launching intent carried a CallerActivity extra, declining
     * the nag dialog returns RESULT_OK.
     */
    private Class<?> mCallerActivity;
    private ProgressDialog mBusyDlg = null;
    /**
     * Filled asynchronously by the billing setup callback and null until that runs; a form
     * submitted earlier sends null as the receipt.
     */
    private String purchaseReceipt = null;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.create_account );

        mCallerActivity = ( Class<?> ) getIntent().getSerializableExtra( "CallerActivity" );
        
        setupUI();
        
        getPurchaseReceipt();
    }

    private void setupUI()
    {
        View header = findViewById( R.id.header );
        ImageView bannerImage = ( ImageView ) findViewById( R.id.bannerImage );
        UIUtils.paintBanner( bannerImage, header );
        
        mBusyDlg = new ProgressDialog( this, ProgressDialog.THEME_HOLO_LIGHT );
        mBusyDlg.setMessage( "Please wait. Creating account..." );
    }
    
    private void getPurchaseReceipt()
    {
        IABConfig iabConfig = new IABConfig( this );
        String googleKey = iabConfig.getGoogleLicenseKey();
        final IabHelper iapHelper = new IabHelper( this, googleKey );
        iapHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished( IabResult result )
            {
                // Runs whatever the setup result is, so a failed setup still assigns whatever the
                // helper returns as its receipt.
                purchaseReceipt = iapHelper.getPurchaseReceipt();
            }
        } );
    }
    
    @Override
    public void onBackPressed()
    {
        // Back does not close the screen directly; only the dialog's "Not now" action finishes the
        // activity.
        showNagScreen();
    }
    
    @Override
    public void onClick( View v )
    {
        int buttonId = v.getId();
        if ( buttonId == R.id.okButton )
        {
            setResult( RESULT_OK );
            finish();
        }
        else if ( buttonId == R.id.back )
        {
            showNagScreen();
        }
        else if ( buttonId == R.id.faqs )
        {
            String faqUrl =  new ConfigPrefs.AppPrefs( this ).getFAQUrl();
            loadURL( faqUrl, "FAQs" );
        }
        else if ( buttonId == R.id.privacyPolicy )
        {
            String privacyPolicyUrl =  new ConfigPrefs.AppPrefs(this).getPrivacyPolicyUrl();
            loadURL( privacyPolicyUrl, "Privacy Policy" );
        }
        else if ( buttonId == R.id.terms )
        {
            String termsUrl =  new ConfigPrefs.AppPrefs(this).getTermsConditionsUrl();
            loadURL( termsUrl, "Terms of Service" );
        }
        else if ( buttonId == R.id.createAccount )
        {
            createAccount();
        }
        else if ( buttonId == R.id.linkAccount )
        {
            // Finishing after starting LinkAccount keeps back from returning to this form.
            startActivity( new Intent( CreateAccount.this, LinkAccount.class ) );
            finish();
        }
    }
    
    public void loadURL( String url, String title )
    {
        // Any failure to start the Webkit activity is only logged, leaving the user on this
        // screen. The transition is replaced with the grow_20percent and fade_out animations.
        try
        {
            Intent intentWebKit = new Intent( this, Webkit.class );
            intentWebKit.putExtra( "WebKitUrl", url );
            intentWebKit.putExtra( "Title", title );
            intentWebKit.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intentWebKit );
            overridePendingTransition( R.anim.grow_20percent, R.anim.fade_out );
        }
        catch ( Exception e )
        {
            e.printStackTrace(); 
        }
    }
    
    private void showNagScreen()
    {
        Runnable noButtonAction = new Runnable()
        {
            @Override
            public void run()
            {   
                // Declining finishes the activity. RESULT_OK is set only when a caller class was
                // supplied; otherwise the default canceled result goes back.
                if ( mCallerActivity != null )
                {
                    setResult( RESULT_OK );
                }
                finish();
            }
        };
        
        Utils.showDialog( this, "", "You must have an account to view stories outside of the Example News app.", "Create account", "Not now", null, noButtonAction );
    }
    
    /**
     * Each check stops the chain at the first failure, so the user sees one message at a time. For
     * example, an empty last name toasts its hint and no later field is read. Only an invalid
     * email moves focus to the offending field.
     */
    private void createAccount()
    {
        String txtFirstName = getInputText( R.id.firstName, true );
        if ( txtFirstName != null )
        {
            String txtLastName = getInputText( R.id.lastName, true );
            if ( txtLastName != null )
            {
                String txtEmail = getInputText( R.id.email, true );
                if ( txtEmail != null )
                {
                    if ( !Patterns.EMAIL_ADDRESS.matcher( txtEmail ).matches() )
                    {
                        findViewById( R.id.email ).requestFocus();
                        showToast( "Please enter a valid email address" );
                    }
                    else
                    {
                        String txtUserName = getInputText( R.id.userName, true );
                        if ( txtUserName != null )
                        {
                            String txtPassword = getInputText( R.id.password, true );
                            if ( txtPassword != null )
                            {
                                String txtPassword2 = getInputText( R.id.verifyPassword, true );
                                if ( txtPassword2 != null )
                                {
                                    // Passwords must match exactly, including case and spaces,
                                    // because plain equals is used.
                                    if ( !txtPassword.equals( txtPassword2) )
                                    {
                                        showToast( "Passwords do not match!" );
                                    }
                                    else
                                    {
                                        final Bundle params = new Bundle();
                                        params.putString( "firstname", txtFirstName );
                                        params.putString( "lastname", txtLastName );
                                        params.putString( "email", txtEmail );
                                        params.putString( "username", txtUserName );
                                        params.putString( "password", txtPassword );
                                        params.putString( "receipt", purchaseReceipt );
                                        
                                        // The progress dialog stays up until onResponseReceived
                                        // dismisses it. UserAccount gets this activity as its
                                        // listener, so its result arrives there.
                                        mBusyDlg.show();
                                        
                                        Thread thread = new Thread()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                new UserAccount( CreateAccount.this ).createAccount( params );
                                            }
                                        };
                                        
                                        thread.start();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the field's text. When a mandatory field is empty it shows "Please enter" followed
     * by the field hint and returns null. Whitespace-only input counts as filled because nothing
     * is trimmed.
     */
    private String getInputText( int resId, boolean mandatory )
    {
        EditText editText = ( EditText ) findViewById( resId );
        String txt = editText.getText().toString();
        if (    mandatory &&
                ( ( txt == null ) || ( txt.length() == 0 ) ) )
        {
            showToast( "Please enter " + editText.getHint() );
            txt = null;
        }
        return ( txt );
    }

    @Override
    public void onResponseReceived( final boolean success, final String displayMessage )
    {
        // The response can arrive on the worker thread that ran createAccount, so the dialog and
        // view changes are posted to the UI thread.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                mBusyDlg.dismiss();
                
                showToast( displayMessage );
                
                if ( success )
                {
                    // On success the device's primary Google account is stored as linked and the
                    // form is swapped for the success layout. On failure the form stays after the
                    // toast so the user can correct it.
                    ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs( CreateAccount.this );
                    userPrefs.setLinkedGoogleAccount( Utils.getPrimaryGoogleAccount( CreateAccount.this ) );
                    findViewById( R.id.createAccountLayout ).setVisibility( View.GONE );
                    findViewById( R.id.successMessageLayout ).setVisibility( View.VISIBLE );
                }
            }
        } );
    }
}
