// Stand-in for the mobile ads SDK's AdView: no ad network is reached, so it is a view that shows
// nothing and only keeps its unit id and state.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        loaded = !destroyed;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
