package BelriVel;

import java.util.ArrayList;

/**
 * A list of the nodes of a statement.
 */
public class ExprList<T> extends ArrayList<T> {

    public T removeAt(int index) {
        return remove(index);
    }
}
