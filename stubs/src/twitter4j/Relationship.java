/*
 * Stand-in for twitter4j's twitter4j.Relationship (the field the app reads).
 */
package twitter4j;

public class Relationship {

    private final boolean sourceFollowingTarget;

    Relationship(boolean sourceFollowingTarget) {
        this.sourceFollowingTarget = sourceFollowingTarget;
    }

    public boolean isSourceFollowingTarget() {
        return sourceFollowingTarget;
    }
}
