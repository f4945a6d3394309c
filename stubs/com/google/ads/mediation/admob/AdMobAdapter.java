// Stand-in for the Google Mobile Ads SDK (not served by any registry): it never delivers an ad.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
