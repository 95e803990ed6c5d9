package BelriVel;

/** A command told of each child element parsed under its element, as else, catch and finally. */
interface ChildElementVisitor {
    /**
     * Called for each child element parsed under this command's element.
     */
    void visit(ElementNode child) throws ParseException;
}
