/*
 * Makes VerveExtras parcelable so it can travel inside a DFP custom-event extras bundle under
 * EXTRAS_KEY. writeToParcel writes the partner keyword and then the category's enum name, and
 * CREATOR reads them back in that same order. A null category is written as a null string and
 * comes back as null.
 */
package com.garrotor.advert.mediation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.Category;

/**
 * VerveExtras that travel in a DFP request's custom-event extras bundle.
 */
public class DFPExtras extends VerveExtras implements Parcelable {

    public static final Creator<DFPExtras> CREATOR = new Creator<DFPExtras>() {
        @Override
        public DFPExtras createFromParcel(Parcel in) {
            DFPExtras extras = new DFPExtras();
            extras.setPartnerKeyword(in.readString());
            String category = in.readString();
            // valueOf throws IllegalArgumentException if the name is not a Category constant.
            extras.setCategory(category == null ? null : Category.valueOf(category));
            return extras;
        }

        @Override
        public DFPExtras[] newArray(int size) {
            return new DFPExtras[size];
        }
    };

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The bundle holds this object under EXTRAS_KEY, the key under which the extras are looked
        // up in a network's extras.
        bundle.putParcelable(EXTRAS_KEY, this);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPartnerKeyword());
        dest.writeString(getCategory() == null ? null : getCategory().name());
    }
}
