/*
 * Shows a custom share dialog that lists, in a fixed order, the share targets installed from a set
 * of known packages. It then sends a plain-text share Intent straight to the chosen package.
 * getSharingChoice places the dialog below the activity's back view, fills AppListAdapter from
 * loadInstalledApps and starts LoadIconsTask, which passes icons to that same adapter. When an
 * item is picked, sendToShareIntent builds the text on a new thread. Twitter gets a cut-down
 * title, a shortened link and the configured handle. Other apps get a title and link block naming
 * the paper, and the two email apps also get a subject.
 */
package com.calvabex.shareintentutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SharingHelper {

    private final String mShareUrl;
    private String mStoryTitle;
    private final Activity mActivity;
    /**
     * A new adapter is made for each dialog; LoadIconsTask writes into it, so icons reach the list
     * that is shown.
     */
    private AppListAdapter mAppListAdapter;

    public SharingHelper(Activity activity, String title, String url) {
        mActivity = activity;
        mStoryTitle = title;
        mShareUrl = url;
    }

    public void getSharingChoice() {
        try {
            final Dialog choiceDialog = new Dialog(mActivity);
            choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = choiceDialog.getWindow();
            // The dialog's top edge is set to the bottom of R.id.back. If the activity has no such
            // view, the exception is caught and no dialog appears.
            int dialogTop = mActivity.findViewById(R.id.back).getBottom();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP;
            lp.y = dialogTop;
            // A dim amount of 0 leaves the screen behind the dialog undimmed.
            lp.dimAmount = 0.0f;
            window.setAttributes(lp);
            choiceDialog.setContentView(R.layout.custom_sharing_dialog);
            ListView appsList = (ListView) choiceDialog.findViewById(R.id.custom_share_list);

            // loadInstalledApps returns null on failure. Calling size() on it then throws, and the
            // catch ends the method before the dialog is shown.
            List<App> mApps = loadInstalledApps();
            mAppListAdapter = new AppListAdapter(mActivity);
            mAppListAdapter.setListItems(mApps);
            appsList.setAdapter(mAppListAdapter);

            // The list is bound before the icons load, so entries show without icons at first and
            // refresh once the task finishes.
            new LoadIconsTask().execute(mApps.toArray(new App[mApps.size()]));

            appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    App app = (App) parent.getItemAtPosition(position);
                    // The dialog closes either way. Twitter is used only when the device has an
                    // account whose type contains its package name; otherwise a toast asks the
                    // user to sign in.
                    if (app.getPackageName().equals("com.twitter.android")) {
                        choiceDialog.dismiss();
                        if (isTwitterLoggedIn()) {
                            sendToShareIntent(app.getPackageName());
                        } else {
                            Toast.makeText(mActivity, "Please Sign In to Twitter account using native app.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        choiceDialog.dismiss();
                        sendToShareIntent(app.getPackageName());
                    }
                }
            });
            // The grow animation style is set before show() so it applies when the window opens.
            choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
            choiceDialog.show();
            choiceDialog.setCancelable(true);
            choiceDialog.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true at the first matching account; if reading the accounts fails, the error is
     * logged and false is returned.
     */
    protected boolean isTwitterLoggedIn() {
        boolean loggedIn = false;
        try {
            AccountManager am = AccountManager.get(mActivity);
            Account[] accounts = am.getAccounts();
            for (Account accout : accounts) {
                if (accout.type.contains("com.twitter.android")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loggedIn;
    }

    /**
     * The share text is built and the activity started on a new background thread, because the
     * Twitter path waits for createShortUrl.
     */
    protected void sendToShareIntent(final String packageName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String paperName = new ConfigPrefs.AppPrefs(mActivity).getPaperName();
                    // A copy, so the stripped and possibly cut title stays with this share.
                    String storyTitle = Utils.stripHTMLTags(mStoryTitle);
                    String encodedLink = mShareUrl;
                    if(!encodedLink.startsWith("http://") && !encodedLink.startsWith("https://")) {
                        encodedLink = "http://" + encodedLink;
                    }

                    String shareText = null;
                    if (packageName.equals("com.twitter.android")) {
                        // Only Twitter titles are cut: a 100-character title becomes its first 80
                        // characters plus "...", 83 in all.
                        if (storyTitle.length() > 80)
                            storyTitle = (storyTitle.substring(0, 80) + "...");
                        String twitterHandleStr = new ConfigPrefs.AppPrefs(mActivity).getTwitterHandle();
						String twitterHandle = "";
						// A null or empty handle becomes "", which leaves a trailing space at the
						// end of the tweet text.
						if(twitterHandleStr != null && !twitterHandleStr.equals("")) {
							twitterHandle = twitterHandleStr;
						}
                        // Only the Twitter path shortens the link; other apps get the full link
                        // with its scheme.
                        String link = NetworkHelper.createShortUrl(encodedLink);
                        shareText = storyTitle + " " + link + " " + twitterHandle;
                    } else {
                        shareText = "Title:\n" + storyTitle + "\n\nLink:\n"
                                + encodedLink + "\n\n(Sent from "
                                + paperName + ")";
                    }
                    Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    // The two email packages also get the subject "Article from <paper name>";
                    // every target gets the same EXTRA_TEXT.
                    if (StringUtils.equals(packageName, "com.android.email") || StringUtils.equals(packageName, "com.google.android.gm")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Article from " + paperName);
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    // The package is set directly, so the chosen app opens with no system chooser.
                    targetedShareIntent.setPackage(packageName);
                    mActivity.startActivity(targetedShareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Results follow the order of appSequenceToDisplay, not the resolver's order. Packages that
     * are not installed are skipped, and the method returns null on any exception.
     */
    private List<App> loadInstalledApps() {
        /**
         * List package names of apps which we are going to display in dialog
         */
        List<App> list = null;
        try {

            list = new ArrayList<App>();
            String[] appSequenceToDisplay = {"com.facebook.katana", "com.twitter.android", "com.google.android.apps.plus", "com.android.email", "com.google.android.gm", "com.android.mms",
                    "com.ideashower.readitlater.pro", "com.instapaper.android", "com.facebook.orca", "com.whatsapp"};

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Only activities that accept a text/plain ACTION_SEND are considered.
            List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
            PackageManager packageManager = mActivity.getPackageManager();
            for (String element : appSequenceToDisplay) {
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (!element.equals(packageName))
                        continue;
                    App app = new App();
                    app.setTitle(resolveInfo.activityInfo.loadLabel(packageManager).toString());
                    app.setPackageName(packageName);
                    list.add(app);
                    // The break means a package with several share activities is listed once,
                    // under the label of the first matching activity.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Looks up each app's launcher-activity icon off the UI thread. Apps with no launch intent, or
     * whose lookup fails, are mapped to a null icon.
     */
    private class LoadIconsTask extends AsyncTask<App, Void, Void> {

        @Override
        protected Void doInBackground(App... apps) {

            Map<String, Drawable> icons = new HashMap<String, Drawable>();
            PackageManager manager = mActivity.getApplicationContext().getPackageManager();

            for (App app : apps) {
                Drawable icon = null;
                String pkgName = app.getPackageName();
                try {
                    Intent launchIntent = manager.getLaunchIntentForPackage(pkgName);
                    if (launchIntent != null) {
                        icon = manager.getActivityIcon(launchIntent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                icons.put(app.getPackageName(), icon);
            }

            // The icon map is handed to the adapter on the worker thread; the list redraws only in
            // onPostExecute, which runs on the UI thread.
            mAppListAdapter.setIcons(icons);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mAppListAdapter.notifyDataSetChanged();
        }
    }

}
