// Stand-in for Google IMA SDK's VideoAdPlayer (not served here): the player an ad is played through.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onPlay();

        void onEnded();

        void onError();
    }

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();
}
