/*
 * A header field whose equality is decided by both its name and its value.
 */
package BelriVel;

/** A header name and value. */
class HeaderField extends Attribute {
    HeaderField(String name, String value) {
        super("", name, value);
    }

    @Override
    public boolean equals(Object o) {
        // Names and values compare case-sensitively.
        return o instanceof HeaderField && getName().equals(((HeaderField) o).getName()) && getValue().equals(((HeaderField) o).getValue());
    }
}
