/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize.android;

public class GSSession {
    private final String token;
    private final String secret;

    public GSSession(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return token != null && secret != null && token.length() > 0;
    }
}
