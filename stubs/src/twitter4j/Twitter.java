/*
 * Stand-in for twitter4j's twitter4j.Twitter (the xAuth, user and follow calls the app makes).
 * No Twitter account exists unless a test calls setTestUser: xAuth then gives that account an
 * access token, and the calls made with that token act as that user. Every other login throws
 * TwitterException, and calls made with any other token throw TwitterException (401).
 */
package twitter4j;

import java.util.HashSet;
import java.util.Set;

import twitter4j.auth.AccessToken;

public class Twitter {

    /** The test account (set only by setTestUser), or null. */
    private static long testUserId;
    private static String testScreenName = null;
    private static String testName;
    private static String testPassword;

    /** Ids of the accounts the test user follows. */
    private static final Set<Long> following = new HashSet<Long>();

    private AccessToken accessToken = null;

    Twitter() {
    }

    /**
     * Test hook (no app code calls it): creates the Twitter account screenName (display name
     * name, id userId) that signs in with password; null screenName removes it again.
     */
    public static void setTestUser(long userId, String screenName, String name, String password) {
        testUserId = userId;
        testScreenName = screenName;
        testName = name;
        testPassword = password;
        following.clear();
    }

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
    }

    public void setOAuthAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * xAuth: exchanges screen name and password for an access token, which this client then uses.
     */
    public AccessToken getOAuthAccessToken(String screenName, String password) throws TwitterException {
        if (testScreenName == null || !testScreenName.equalsIgnoreCase(screenName) || !testPassword.equals(password)) {
            throw new TwitterException("401: invalid user name or password");
        }
        accessToken = new AccessToken(testUserId + "-testtoken", "testsecret" + testUserId);
        return accessToken;
    }

    public String getScreenName() throws TwitterException, IllegalStateException {
        checkUser();
        return testScreenName;
    }

    public long getId() throws TwitterException, IllegalStateException {
        checkUser();
        return testUserId;
    }

    /**
     * The account with that screen name: the test user, or for any other name an account whose
     * id is made from the name.
     */
    public User showUser(String screenName) throws TwitterException {
        checkUser();
        if (screenName == null) {
            throw new TwitterException("404: User not found");
        }
        if (screenName.equalsIgnoreCase(testScreenName)) {
            return new User(testUserId, testName);
        }
        return new User(otherUserId(screenName), screenName);
    }

    public Relationship showFriendship(long sourceId, long targetId) throws TwitterException {
        checkUser();
        if (sourceId < 0 || targetId < 0) {
            throw new TwitterException("404: User not found");
        }
        return new Relationship(sourceId == testUserId && following.contains(targetId));
    }

    /** Follows the account userId. */
    public void createFriendship(long userId) throws TwitterException {
        checkUser();
        following.add(userId);
    }

    /** Stops following the account userId. */
    public void destroyFriendship(long userId) throws TwitterException {
        checkUser();
        following.remove(userId);
    }

    /** Calls need the test user's access token. */
    private void checkUser() throws TwitterException {
        if (accessToken == null) {
            throw new IllegalStateException("No access token has been set.");
        }
        if (testScreenName == null || accessToken.getUserId() != testUserId
                || !accessToken.getTokenSecret().equals("testsecret" + testUserId)) {
            throw new TwitterException("401: the access token is not the signed-in user's");
        }
    }

    private static long otherUserId(String screenName) {
        return 1000000L + (screenName.toLowerCase().hashCode() & 0x7fffffffL);
    }
}
