/*
 * Stand-in for twitter4j's twitter4j.conf.Configuration: the settings a Twitter client is made
 * with (consumer key/secret, user and password for xAuth).
 */
package twitter4j.conf;

public final class Configuration {

    Configuration() {
    }
}
