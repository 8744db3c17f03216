// Stand-in for the ad service's full-screen ad (com.google.android.gms.ads.InterstitialAd): it never has an ad loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Requests nothing here, whereas the library's loadAd fetches an ad, after which isLoaded
     * turns true.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
