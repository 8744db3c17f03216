// Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener). No ad comes, so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
