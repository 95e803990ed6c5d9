package BelriVel;

import java.util.ArrayList;

/**
 * A list of the nodes of a statement.
 */
public class ExprList<T> extends ArrayList<T> {

    public T first() {
        return isEmpty() ? null : get(0);
    }

    public T removeAt(int index) {
        return remove(index);
    }
}
