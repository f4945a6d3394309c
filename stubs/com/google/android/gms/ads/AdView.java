// Stand-in for the Google Mobile Ads SDK (not served by any registry): it never delivers an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** No ad is ever served: the listener hears that loading failed. */
    public void loadAd(AdRequest request) {
        if (mListener != null) mListener.onAdFailedToLoad(new LoadAdError());
    }
}
