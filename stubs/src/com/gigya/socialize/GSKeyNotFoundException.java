/* Stand-in for the Gigya SDK (a sign-in service that can't be had here): written from this
 * app's calls only. See README.md. */
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String key) {
        super("Key not found: " + key);
    }
}
