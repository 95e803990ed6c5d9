package BelriVel;

/** A keyword named after a registered operation (<api:X/>): calls it, with its other attributes as inputs. */
public class RegisteredOperationCommand extends CallElement {

    public RegisteredOperationCommand(ElementNode n) throws ParseException {
        super(n, true);
    }
}
