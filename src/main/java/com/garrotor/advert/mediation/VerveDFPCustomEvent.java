/*
 * Provides shared checks for DFP custom events. One method rejects a non-Activity context, and
 * another reads DFPExtras from the custom event bundle. When the bundle holds no extras it falls
 * back to a fresh object, and when no category is set it applies NEWS_AND_INFORMATION. A third
 * method picks the partner keyword from the server parameter, falling back to the extras.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.garrotor.advert.Category;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.bridge.MediationHelper;

@Keep
class VerveDFPCustomEvent {

    /**
     * Throws instead of returning a result, so callers must stop before using the context for a
     * PublisherAdView.
     */
    protected void validateActivity(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("The PublisherAdView must use the context of the Activity!");
        }
    }

    protected DFPExtras getAndValidateExtras(String logTag, boolean paramWasPassed, Bundle customEventExtras) {
        DFPExtras extras = null;

        if (customEventExtras != null) {
            // Setting the class loader lets the bundle rebuild the DFPExtras parcelable.
            customEventExtras.setClassLoader(DFPExtras.class.getClassLoader());
            extras = customEventExtras.getParcelable(VerveExtras.EXTRAS_KEY);
        }

        if (extras == null) {
            // The warning is logged only when paramWasPassed is false; either way a default
            // DFPExtras is used.
            if (!paramWasPassed) {
                VerveLog.info(logTag +
                        ": The \"VerveExtras\" object was detected to be null." +
                        " Please make sure that 1) VerveExtras has been set on the CustomEventExtras dictionary object " +
                        "and 2) the label used in the AdMob/DFP UI matches the label used to set the VerveExtras object" +
                        " in the CustomEventExtras dictionary.");
            }
            extras = new DFPExtras();
        }

        // The default category is applied to extras taken from the bundle as well as to new ones.
        if (extras.getCategory() == null) {
            extras.setCategory(Category.NEWS_AND_INFORMATION);
            VerveLog.info(logTag + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
        }

        return extras;
    }

    /**
     * A non-empty server value always wins. Otherwise the keyword comes from the extras, and an
     * empty result becomes null, e.g. "" from the server plus no keyword in the extras gives null.
     */
    protected String getAndValidatePartnerKeyword(Context context, String logTag, String partnerKeywordString, DFPExtras verveExtras) {
        if (TextUtils.isEmpty(partnerKeywordString)) {
            VerveLog.info(logTag + " - Server parameter is empty, using partner keyword from DfpExtras.");
            partnerKeywordString = MediationHelper.getPartnerKeyword(context, logTag, verveExtras);
            if (TextUtils.isEmpty(partnerKeywordString)) {
                partnerKeywordString = null;
            }
        }

        return partnerKeywordString;
    }
}
