/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook.login.widget;

public class ProfilePictureView {
    public static final String TAG = ProfilePictureView.class.getSimpleName();
}
