/* Stand-in for the Facebook SDK (a sign-in and share service that is not served here): written
 * from this app's calls only. See README.md. */
package com.facebook.login;

/**
 * The result of a Facebook sign-in; the app reads nothing from it.
 */
public class LoginResult {
}
