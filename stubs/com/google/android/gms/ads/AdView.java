// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which can't be had here.
// A plain view that never loads an ad: it stays as the layout sets it, and its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /**
     * The adSize and adUnitId attributes, which the library's AdView reads from the layout, are
     * ignored here.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
