/*
 * Stand-in for twitter4j's twitter4j.TwitterFactory.
 */
package twitter4j;

import twitter4j.conf.Configuration;

public final class TwitterFactory {

    public TwitterFactory() {
    }

    public TwitterFactory(Configuration conf) {
    }

    /** A new client, with no access token yet. */
    public Twitter getInstance() {
        return new Twitter();
    }
}
