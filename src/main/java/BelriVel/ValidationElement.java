/*
 * Implements the validate (or assert) script command, which fails when a required item or
 * attribute is missing or empty. The constructor maps attributes to expressions and requires
 * either item or attr. validate resolves the target item and attribute path, and checks that the
 * item exists and, when a path is given, that the attribute has a non-empty value. On failure it
 * throws ParseException, using the code expression or the tag name as its code and either a
 * default "The X setting is required." message or the evaluated message.
 */
package BelriVel;

import java.util.Enumeration;

/**
 * the Validation Command
 */
public class ValidationElement implements Command {
	/**
	 * Besides the bare and prefixed validate names, a plain "assert" tag is accepted too.
	 */
	static final TagNames VALIDATE_TAG = new    TagNames("validate", "rsb:validate", 
																			   "api:validate",
																			   "arc:validate",
																			   "assert");
    private String     tagName  = null;
    protected ElementNode   definition;    
    protected DynamicString itemExpr = null;
    protected DynamicString attrExpr = null;
    protected DynamicString codeExpr = null;
    protected DynamicString messageExpr = null;

    public ValidationElement(ElementNode e) throws ParseException {
        this.definition = e;
        tagName = VALIDATE_TAG.resolveTagName(definition);
        Enumeration enumeration = definition.attributes.elements();
        while (enumeration.hasMoreElements()) {
            Attribute attribute = (Attribute) enumeration.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            // Names are lower-cased first. "item" and "code" must match exactly, while "attr*",
            // "desc*" and "mes*" match by prefix; anything else makes construction fail.
            name = name.toLowerCase();
            if (name.equals("item")) {
                itemExpr = new DynamicString(value, definition);
            } else if (name.startsWith("attr")) {
                attrExpr = new DynamicString(value, definition);
            } else if (name.equals("code")) {
                codeExpr = new DynamicString(value, definition);
            } else if (name.startsWith("desc") || name.startsWith("mes")) {
                messageExpr = new DynamicString(value, definition);
            } else {
                throw new ParseException(getTagName(), "Unknown attribute " + name + ".", definition);
            }
        }        
        // At least one of item and attr is required; code and message are optional.
        if (attrExpr==null&&itemExpr==null) {
            throw new ParseException(getTagName(), "Attribute 'item' or 'attr' must be specified for "+getTagName()+".", definition);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLocation(definition.line);
        ctx.enter(this);
        try {
            validate(this, ctx);
        } catch (EngineException e) {
            ctx.onError(this, e);
            throw e;
        } finally {
            ctx.exit(this);
        }
    }   
    
    public static void validate(ValidationElement validation, ScriptExecutionContext ctx) throws EngineException {
        boolean findItem = true;
        String itemPath = "";
        String targetItemPath = "";
        DataMap targetItem = null;
        if (validation.itemExpr != null) {
            targetItemPath = validation.itemExpr.evaluate(ctx);
            targetItem = ctx.getItem(targetItemPath);
        } 
        if (validation.attrExpr != null) {
            itemPath = validation.attrExpr.evaluate(ctx);
            // A dotted attr names its own item and overrides the item attribute. For example,
            // "conn.User" looks up item "conn" and checks attribute "User".
            int pos = itemPath.indexOf('.');
            if (pos >= 0) { // explicit item is defined in a compound attr path.
                targetItemPath = itemPath.substring(0, pos); // set the target datamap item path.
                targetItem = ctx.getItem(targetItemPath);
                itemPath = itemPath.substring(pos+1);
            } else if (validation.itemExpr==null) { // get current item based on passed context.
                targetItem = ctx.getContextItem();
            }
        } 
        
        // validations
        if (findItem && targetItem == null)
            findItem = false;
        // An empty attribute path checks only that the item exists; otherwise the attribute must
        // be present and its value non-empty.
        if (findItem && !ScriptUtils.isEmpty(itemPath))
            if (targetItem.count(itemPath) > 0) {                
                String itemValue = targetItem.getValue(itemPath);
                if (ScriptUtils.isEmpty(itemValue))
                    findItem = false;
            } else {
                findItem = false;
            }
        
        if (!findItem) {        
            String codeString = validation.getTagName();            
            if (validation.codeExpr != null) {
                codeString = validation.codeExpr.evaluate(ctx);
            }
            // The default message names the attribute path, or the item path when no attribute is
            // given. For example, a missing "conn.User" gives "The User setting is required."
            String msg = "The ";
            if (ScriptUtils.isEmpty(itemPath))
                msg += targetItemPath;
            else
                msg += itemPath;
            msg += " setting is required.";
            // An evaluated message attribute replaces the default text entirely.
            if (validation.messageExpr != null)
                msg = validation.messageExpr.evaluate(ctx);
            throw new ParseException(codeString, msg, validation.definition);
        }
        return;
    }

    public String getTagName() {
        return tagName;
    }
}
