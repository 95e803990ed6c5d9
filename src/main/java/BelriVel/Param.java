package BelriVel;

/** A query parameter: a name and value. */
public class Param extends Attribute {
    public Param(String name, String value) {
        super("", name, value);
    }
}
