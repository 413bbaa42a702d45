/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
