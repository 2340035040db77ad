/*
 * Stand-in for the Branch SDK's io.branch.referral.BranchError (handed out when a link can't be
 * made offline; the app reads getMessage()).
 */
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
