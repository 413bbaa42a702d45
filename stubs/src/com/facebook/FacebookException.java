/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
