/*
 * Implements the push command of the script engine: it chooses a data item, sets its feed title
 * and description for a while, and pushes it to the context. The constructor turns tag attributes
 * into dynamic expressions. The static execute evaluates them per run and may clone the item. When
 * no description attribute is given, it captures the output of the child commands as the
 * description. After pushItem, the previous rss:title and rss:description values are put back, and
 * any pushed meta item is popped. The instance execute wraps this with location tracking, enter
 * and exit, and error reporting.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Feed Command
 */
public class FeedElement implements Command {
    /**
     * Accepts the bare tag name and its three prefixed forms.
     */
    static final TagNames PUSH_TAG = new TagNames("push",    "rsb:push", 
    																	   "api:push",
    																	   "arc:push");
    private String     tagName        = null;    
    private DynamicString encodingExpr;
    private DynamicString descriptionExpr;
    private DynamicString itemExpr;
    private DynamicString metaExpr;
    private DynamicString titleExpr;
    /**
     * Holds the item chosen by the most recent run; the static execute reassigns it on every call
     * and then reads it back.
     */
    private DataMap        currentNode;   
    private ElementNode       definition;

    public FeedElement(ElementNode e) throws ParseException {
        this.definition = e;
        tagName = PUSH_TAG.resolveTagName(definition);
        Enumeration enumeration = definition.attributes.elements();
        while (enumeration.hasMoreElements()) {
            Attribute attribute = (Attribute) enumeration.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            // "item" and "title" must match exactly (ignoring case). The others match by prefix,
            // so "description", "metadata" and "encoding" are all accepted. Any other attribute
            // makes construction fail.
            if (name.equalsIgnoreCase("item")) {
                itemExpr = new DynamicString(value, definition);
            } else if (name.equalsIgnoreCase("title")) {
                titleExpr = new DynamicString(value, definition);
            } else if (name.toLowerCase().startsWith("desc")) {
                descriptionExpr = new DynamicString(value, definition);
            } else if (name.toLowerCase().startsWith("meta")) {
                metaExpr = new DynamicString(value, definition);
            } else if (name.toLowerCase().startsWith("encod")) {               
                encodingExpr = new DynamicString(value, definition);
            } else {
                throw new ParseException(getTagName(), "Unknown attribute " + name + ".", definition);
            }
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLocation(definition.line);
        ctx.enter(this);
        try {
            execute(this, ctx);
        } catch (EngineException e) {
            ctx.onError(this, e);
            throw e;
        } finally {
            ctx.exit(this);
        }
    }    

    public static void execute(FeedElement feed, ScriptExecutionContext ctx) throws EngineException {        
        boolean               isCDATA = false;
        String                desc    = null;
        String                title   = null;
        Vector                prevDesc     = null;
        Vector                prevTitle    = null;
        if (feed.encodingExpr != null) {
            String encoding = feed.encodingExpr.evaluate(ctx);
            // Only the value "cdata", in any case, turns on the CDATA flag; other encodings are
            // ignored.
            if (encoding.toLowerCase().equals("cdata"))
                isCDATA = true;
        }
        if (feed.itemExpr != null) {
            feed.currentNode = ctx.getItem(feed.itemExpr.evaluate(ctx));
            if (feed.currentNode == null)
                throw new ParseException(feed.getTagName(),  "No such item " + feed.itemExpr.evaluate(ctx), feed.definition);
            // A copy is made only when cloneItems is set and features 40 and 41 are both disabled.
            // The original loses its "*" entry, and every later put goes to the copy.
            if ((ctx.config.cloneItems) && !Features.isEnabled(40) && !Features.isEnabled(41)) { // Make a copy for this row.
                DataMap newRow = DataMap.copy(feed.currentNode, true);
                feed.currentNode.remove("*");
                feed.currentNode = newRow;
            }
        } else
            feed.currentNode = ctx.getCurrentItem();

        // When flag 8 is set, title and description are neither computed nor restored, and the
        // children are not run here.
        if (!ctx.hasFlag(8)) {
            // title attribute, if we have it.
            if (feed.titleExpr != null)
                title = feed.titleExpr.evaluate(ctx);

            // description        1.the description attribute
            //                                2.text from the child template
            boolean foundInput = false;
            if (feed.descriptionExpr == null) {
                OutputStream out = null;
                // The context's stream is swapped for a buffer so the children's output can be
                // captured. Captured bytes are still forwarded to the previous stream, if any, and
                // decoded as UTF-8. The previous stream is put back in the finally block, even on
                // failure.
                try {
                    ByteArrayOutputStream desc_ostreams = new ByteArrayOutputStream();
                    out = ctx.getOutputStream();
                    ctx.setOutputStream(desc_ostreams);
                    feed.visitChildren(ctx);
                    byte[] desc_bytes = desc_ostreams.toByteArray();
                    if (desc_bytes.length > 0) {
                        if (out != null) {
                            out.write(desc_bytes);
                        }
                        desc = Utf8Codec.decode(desc_bytes);
                    }
                } catch (IOException x) {
                    throw new ParseException(feed.getTagName(),"Unable to write to the template stream.", feed.definition);
                } finally {
                    ctx.setOutputStream(out);                   
                    if (desc != null)
                        if (desc.equals("")) {
                            desc = null;
                        }
                }
            } else {
                desc = feed.descriptionExpr.evaluate(ctx);
            }
            if (desc != null) {
                foundInput = true;
            }

            //        Save any previously existing values
            if (foundInput) {
                // The previous values are read before they are overwritten, so the finally block
                // after pushItem can put them back.
                prevDesc = feed.currentNode.getValues("rss:description", false);
                feed.currentNode.put("rss:description", desc);
                if (title != null) {
                    prevTitle = feed.currentNode.getValues("rss:title", false);
                    feed.currentNode.put("rss:title", title);
                }
            } else
            {
                if (title != null) {
                    prevTitle = feed.currentNode.getValues("rss:title", false);
                    feed.currentNode.put("rss:title", title);
                }
            }
        }

        // The CDATA marker is set on the item and is not removed after the push.
        if (isCDATA)
            feed.currentNode.put("_cdata_description", "true");
        DataMap metaMap = null;
        if (feed.metaExpr != null) {
            String metaId = feed.metaExpr.evaluate(ctx);
            metaMap = ctx.getItem(metaId);
        }
        if (metaMap != null)
            ctx.pushMeta(metaMap);
        
        try {
            // pushItem sees the temporary title and description. Restoration happens only for
            // values that were actually set, so an item without a description keeps its own
            // untouched.
            ctx.pushItem(feed.currentNode);
        } finally {
            if (!ctx.hasFlag(8)) {
                //recover the old values
                if (desc != null)
                    feed.currentNode.putValues("rss:description", prevDesc);
                if (title != null)
                    feed.currentNode.putValues("rss:title", prevTitle);
            }
            if (metaMap != null) {
                // The meta item is popped only when one was found and pushed, which keeps the push
                // and pop calls paired.
                ctx.popMeta();
            }
        }
    }

    /**
     * Runs each child's command in document order and skips children without a command; with no
     * definition, nothing runs.
     */
    protected void visitChildren(ScriptExecutionContext ctx) throws EngineException {
        if (definition == null)
            return;
        Vector children = definition.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ElementNode child = (ElementNode) children.get(i);
            Command childCmd = (Command) child.command;
            if (childCmd != null)
                childCmd.execute(ctx);
        }
    }

    public String getTagName() {
        return tagName;
    }
}
