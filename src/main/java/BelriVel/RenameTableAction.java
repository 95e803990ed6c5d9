package BelriVel;

/**
 * The change of an ALTER TABLE that renames the table.
 */
public class RenameTableAction extends AlterAction {
    private final Query target;

    public RenameTableAction(Query target) {
        // The action names no column. The table it concerns is target.
        super(AlterActionType.RENAME_TABLE, null);
        this.target = target;
    }

    public Query getTarget() {
        return target;
    }
}
