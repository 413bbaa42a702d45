/* Stand-in for Google Play services (not served here): written from this app's calls only.
 * See README.md. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

/**
 * Only in the other build flavour; no ad ever loads.
 */
public class PublisherInterstitialAd {
    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(PublisherAdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
