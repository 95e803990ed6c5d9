package BelriVel;
public class RegisteredOperationCommand extends ActionRules { public RegisteredOperationCommand(ElementNode n) throws ParseException {super(n);} }
