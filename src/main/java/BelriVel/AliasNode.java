package BelriVel;

/**
 * A rename of a table for the rest of a statement.
 */
public class AliasNode {
    private final String oldName;
    private final String newName;

    public AliasNode(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
