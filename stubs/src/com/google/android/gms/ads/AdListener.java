/* Stand-in for Google Play services (not served here): written from this app's calls only.
 * See README.md. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
