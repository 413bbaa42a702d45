/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
