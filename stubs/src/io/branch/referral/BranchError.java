/* Stand-in for the Branch deep-link service (its package and server can't be had here):
 * written from this app's calls only. See README.md. */
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
