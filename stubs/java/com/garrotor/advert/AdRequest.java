// Stand-in for the garrotor ad SDK's AdRequest (not served here): what an ad request carries.
package com.garrotor.advert;

public class AdRequest {
    final Category category;

    public AdRequest(Category category) {
        this.category = category;
    }
}
