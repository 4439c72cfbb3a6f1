package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

/**
 * What the app tells the Verve adapters about its requests: the partner keyword and the content category.
 */
public class VerveExtras {

    /** Key of the extras in a mediation network's extras. */
    public static final String EXTRAS_KEY = "Verve Ad Network";

    private String partnerKeyword;
    private Category category;

    public String getPartnerKeyword() {
        return partnerKeyword;
    }

    public void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    AdRequest createAdRequest() {
        return new AdRequest(category);
    }
}
