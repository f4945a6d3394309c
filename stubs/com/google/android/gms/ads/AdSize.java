// Stand-in for the Google Mobile Ads SDK (not served by any registry): it never delivers an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final int FULL_WIDTH = -1;

    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
