/*
 * Stand-in for the Branch SDK's io.branch.referral.util.LinkProperties (the setters the app
 * calls; the stand-in's links do not depend on them).
 */
package io.branch.referral.util;

public class LinkProperties {

    private String channel;
    private String stage;

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setStage(String stage) {
        this.stage = stage;
        return this;
    }
}
