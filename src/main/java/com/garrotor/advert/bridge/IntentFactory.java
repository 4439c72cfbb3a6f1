/*
 * Builds Android intents that share an ad creative's text, URL and optional local image through a
 * generic share, SMS or MMS, email, Twitter or Facebook. Every builder starts from the ACTION_SEND
 * intent of createShareIntent or reuses its text, which join makes from the text and URL. Each
 * builder then adds its own target: a default SMS package, a mailto selector, or an app package
 * that inApp replaces with a web page when the app is absent.
 */
package com.garrotor.advert.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;

/**
 * Builds the intents that share a creative's text, URL and downloaded image.
 */
final class IntentFactory {

    static Intent createShareIntent(String text, String url, String imagePath) {
        // The extra text comes from join: text "Sale" with URL "x.io" gives "Sale x.io", and with
        // either one empty the other stands alone.
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, join(text, url));
        if (imagePath == null) {
            return intent.setType("text/plain");
        }
        return intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
    }

    /** An SMS to the default messaging app; an MMS when there is an image. */
    static Intent createTextIntent(Context context, String text, String url, String imagePath) {
        // Without an image a bare smsto: intent is used; with one the ACTION_SEND share intent is
        // reused so the image goes along as an MMS.
        Intent intent = imagePath == null
                ? new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                : createShareIntent(text, url, imagePath);
        return intent.putExtra("sms_body", join(text, url)).setPackage(Telephony.Sms.getDefaultSmsPackage(context));
    }

    static Intent createMailIntent(Context context, String text, String url, String imagePath) {
        Intent intent = createShareIntent(text, url, imagePath).putExtra(Intent.EXTRA_SUBJECT,
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // The selector limits the app choice to those that handle mailto:, while the ACTION_SEND
        // intent still carries the text, subject and any image.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        return intent;
    }

    static Intent createTwitterIntent(Context context, String text, String url, String imagePath) {
        return inApp(context, createShareIntent(text, url, imagePath), "com.twitter.android",
                "https://twitter.com/intent/tweet?text=" + Uri.encode(join(text, url)));
    }

    static Intent createFacebookIntent(Context context, String url, String imagePath) {
        // Facebook gets no text, only the URL and image, and its web fallback shares the encoded
        // URL alone.
        return inApp(context, createShareIntent(null, url, imagePath), "com.facebook.katana",
                "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url));
    }

    /** The share goes to the app when it is installed, else to its web page. */
    private static Intent inApp(Context context, Intent send, String packageName, String webUrl) {
        // A launch intent for the package is taken as proof the app is installed; otherwise the
        // send intent is dropped and a view intent opens the web URL.
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            return send.setPackage(packageName);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
    }

    private static String join(String text, String url) {
        if (TextUtils.isEmpty(url)) {
            return text;
        }
        return TextUtils.isEmpty(text) ? url : text + " " + url;
    }
}
