/*
 * Runs the element's child commands with their output redirected into an in-memory buffer, then
 * stores the buffered text as the value of an attribute. The constructor checks the element's
 * attributes: only attr and the optional item are accepted. The attribute's location is found only
 * after the body has run, by evaluating attr and item and passing them to AttributeTarget.create.
 * execute restores the caller's output stream even when a child fails, reports engine failures
 * through ctx.fail, and pairs every enter with a leave.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/** The setc keyword: sets an attribute to the text its body writes. */
public class SetcCommand implements Command {

    /**
     * The element's tag is resolved against these names, and the result is used as the command
     * name in parse error messages.
     */
    static final TagNames KEYWORDS = new TagNames("setc", "rsb:setc", "api:setc", "arc:setc");

    private ElementNode element;
    private String name;
    private DynamicString attrExpr;
    private DynamicString itemExpr;

    public SetcCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        // Attribute keys are compared case-insensitively, and any other key fails parsing rather
        // than being ignored.
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            String key = attribute.getName();
            if (key.equalsIgnoreCase("attr")) {
                attrExpr = new DynamicString(attribute.getValue(), element);
            } else if (key.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(attribute.getValue(), element);
            } else {
                throw new ParseException(name, "Unknown attribute " + key + ".", element);
            }
        }
        // Only attr is required; without item, itemExpr stays null.
        if (attrExpr == null) {
            throw new ParseException(name, "Attribute 'attr' must be specified for " + name + ".", element);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        // The caller's stream is saved so the inner finally can restore it before attr and item
        // are evaluated, even when a child throws.
        OutputStream saved = ctx.getOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            ctx.setOutputStream(body);
            try {
                ContainerElement.runChildren(element, ctx);
            } finally {
                ctx.setOutputStream(saved);
            }
            // Without an item attribute, a null item name is passed to AttributeTarget.create.
            String itemName = itemExpr == null ? null : itemExpr.evaluate(ctx);
            AttributeTarget target = AttributeTarget.create(ctx, itemName, attrExpr.evaluate(ctx));
            // The bytes the children wrote are decoded as UTF-8 in one piece.
            target.item.setValue(target.name, new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (EngineException e) {
            ctx.fail(this, e);
            throw e;
        } finally {
            ctx.leave(this);
        }
    }
}
