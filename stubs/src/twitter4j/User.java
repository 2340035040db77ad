/*
 * Stand-in for twitter4j's twitter4j.User (the fields the app reads).
 */
package twitter4j;

public class User {

    private final long id;
    private final String name;

    User(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    /** The display name, e.g. "Ann Lee". */
    public String getName() {
        return name;
    }
}
