/* Stand-in for Google Play services (not served here): written from this app's calls only.
 * See README.md. */
package com.google.android.gms.ads.doubleclick;

/**
 * Only in the other build flavour; there are no ads to load here.
 */
public class PublisherAdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
