/*
 * Stand-in for twitter4j's twitter4j.conf.ConfigurationBuilder (the setters the app calls).
 */
package twitter4j.conf;

/**
 * Setters drop their values, unlike twitter4j's, which keep them for build.
 */
public final class ConfigurationBuilder {

    public ConfigurationBuilder setOAuthConsumerKey(String oAuthConsumerKey) {
        return this;
    }

    public ConfigurationBuilder setOAuthConsumerSecret(String oAuthConsumerSecret) {
        return this;
    }

    public ConfigurationBuilder setUser(String user) {
        return this;
    }

    public ConfigurationBuilder setPassword(String password) {
        return this;
    }

    public Configuration build() {
        return new Configuration();
    }
}
