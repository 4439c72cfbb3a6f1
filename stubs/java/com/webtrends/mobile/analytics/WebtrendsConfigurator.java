// Stand-in for the Webtrends SDK's WebtrendsConfigurator (not served here): marks the data collector configured.
package com.webtrends.mobile.analytics;

import android.content.Context;
import android.util.Log;

public class WebtrendsConfigurator {
    public static void ConfigureDC(Context context) {
        WebtrendsDataCollector.getInstance().configured = true;
        Log.i("Webtrends", "configured for " + context.getPackageName());
    }
}
