/*
 * Stand-in for twitter4j's twitter4j.auth.AccessToken. As in twitter4j, the user id is the part
 * of the token before its first '-'.
 */
package twitter4j.auth;

public class AccessToken {

    private final String token;
    private final String tokenSecret;
    private final long userId;

    public AccessToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        long id = -1;
        int dash = token.indexOf('-');
        if (dash > 0) {
            try {
                id = Long.parseLong(token.substring(0, dash));
            } catch (NumberFormatException e) {
                id = -1;
            }
        }
        this.userId = id;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public long getUserId() {
        return userId;
    }
}
