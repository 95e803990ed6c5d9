/*
 * Wraps an optional name, a compound flag, a suffix and an ExprNode value, and lets the node be
 * absent. Each accessor checks for a null node and returns the empty expression, null or -99
 * instead. Three shared instances, built on the empty, stub and null expressions, are returned as
 * they are by clone and withName. Every other instance is copied into a new reference whose node
 * is cloned through copyFrom. format puts the name, minus its first character, into the pattern of
 * a FormatSpec.
 */
package BelriVel;

import java.util.Locale;

public final class ParameterReference extends DataSource {

    private final String name;
    private final boolean compound;
    private final String suffix;
    private ExprNode node;
    /**
     * These three are shared: clone and withName hand back the same object, so setValue on one is
     * seen by every holder.
     */
    private static final ParameterReference emptyInstance = new ParameterReference(ExprNode.getEmpty());
    private static final ParameterReference stubInstance = new ParameterReference(ExprNode.getStub());
    private static final ParameterReference nullInstance = new ParameterReference(ExprNode.getNullValue());

    public ParameterReference(DataType t, String value) {
        this(null, new ExprNode(t, value));
    }

    public ParameterReference(DataType t, String value, Locale l) {
        this(null, new ExprNode(t, value, l));
    }

    public ParameterReference(String s) {
        this(s, (ExprNode) null);
    }

    public ParameterReference(ExprNode n) {
        this(null, n);
    }

    public ParameterReference(String name, ExprNode node) {
        this(name, false, node);
    }

    public ParameterReference(String name, boolean isCompound, ExprNode node) {
        this(name, isCompound, node, null);
    }

    /**
     * Every other constructor ends here, and node may be null.
     */
    public ParameterReference(String name, boolean isCompound, ExprNode node, String suffix) {
        this.node = node;
        this.name = name;
        this.compound = isCompound;
        this.suffix = suffix;
    }

    public boolean isCompound() {
        return compound;
    }

    @Override
    public ExprNode getValue() {
        // A missing node reads as the shared empty expression, while hasValue still reports false.
        if (node == null) {
            return ExprNode.getEmpty();
        }
        return node;
    }

    @Override
    public boolean hasValue() {
        return node != null;
    }

    public boolean hasName() {
        return (name != null && !name.equals(""));
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        if (node != null) {
            // A node flagged as null and a missing node both give null.
            if (node.isNull())
                return null;
            else
                return node.getObject();
        } else
            return null;
    }

    public String getText() {
        if (node != null)
            return node.getText((String) null);
        else
            return null;
    }

    // -99 when no node is set.
    public int getCode() {
        if (node != null)
            return node.getCode();
        else
            return -99;
    }

    public String getSuffix() {
        return suffix;
    }

    public String format(FormatSpec ft) {
        // Without a pattern the result is just "?". With name "@id" and pattern "[{0}]", post
        // becomes "id" and the result is "[id]".
        String pre = OsUtils.defaultIfEmpty(ft.getPattern(), "?");
        String post = "";
        if (name != null && name.length() > 0)
            post = name.substring(1);
        return OsUtils.format(pre, new String[]{post});
    }

    public void setValue(ExprNode n) {
        node = n;
    }

    @Override
    public Object clone() {
        // prevent the default source values from cloning.
        if ((this == emptyInstance) || (this == stubInstance) || (this == nullInstance))
            return this;
        else {
            // The node is passed as null and then set by copyFrom to a clone, so the copy does not
            // hold the original's node object.
            ParameterReference nr = new ParameterReference(name, compound, null, suffix);
            nr.copyFrom(this);
            return nr;
        }
    }

    public ParameterReference withName(String name) {
        // prevent the default source values from cloning.
        if ((this == emptyInstance) || (this == stubInstance) || (this == nullInstance))
            return this;
        else {
            // Works like clone but sets the given name; the shared instances keep their own name.
            ParameterReference nr = new ParameterReference(name, compound, null, suffix);
            nr.copyFrom(this);
            return nr;
        }
    }

    @Override
    protected void copyFrom(DataSource w) {
        // The cast needs a ParameterReference source, and any other DataSource throws
        // ClassCastException.
        ParameterReference nr = (ParameterReference) w;
        node = (nr.node == null ? null : (ExprNode) nr.node.clone());
    }

    public static ParameterReference getEmptyInstance() {
        return emptyInstance;
    }

    public static ParameterReference getStubInstance() {
        return stubInstance;
    }

    public static ParameterReference getNullInstance() {
        return nullInstance;
    }
}
