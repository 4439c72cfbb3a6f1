// Stand-in for Play services ads' AdListener (not served here): the callbacks of an ad's load and show.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
