// Stand-in for the garrotor ad SDK's SplashAdManager (not served here): keeps its settings; no splash ad is shown.
package com.garrotor.advert;

public class SplashAdManager {
    private static final SplashAdManager INSTANCE = new SplashAdManager();

    private String keyword;
    private Category category;
    private boolean showOnAppStart;

    public static SplashAdManager instance() {
        return INSTANCE;
    }

    public void setAdKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setShowSplashImageOnAppStart(boolean show) {
        showOnAppStart = show;
    }

    public void start() {
        VerveLog.info("SplashAdManager start: keyword " + keyword + ", " + category + ", on app start " + showOnAppStart + "; no splash ad");
    }
}
