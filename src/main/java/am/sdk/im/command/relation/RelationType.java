package am.sdk.im.command.relation;

/**
 * The two lists of users the server keeps for each user; the value is the wire "type".
 */
public enum RelationType {
    /**
     * These values go out as "type", so they must stay 1 and 2.
     */
    Friends(1),
    BlackList(2);

    private final int value;

    RelationType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
