/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Sign-in never leaves the app here, so no result is ever Facebook's.
                    return false;
                }
            };
        }
    }
}
