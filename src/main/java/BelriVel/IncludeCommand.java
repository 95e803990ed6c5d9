/*
 * Runs another script file in a child call whose input is a copy of the current item. The
 * OutputHandler method pushes each row it is given as the caller's current item. execute pushes
 * the call, applies the file and pops the call even when the file fails. Import also uses the two
 * static helpers: one checks the tag's attributes at parse time, and the other resolves the file
 * path at run time.
 */
package BelriVel;

import java.io.File;
import java.util.Enumeration;

/** The include keyword: runs a script file in a child context, with the current item as input; its rows go to the caller. */
public class IncludeCommand implements Command, OutputHandler {

    static final TagNames KEYWORDS = new TagNames("include", "rsb:include", "api:include", "arc:include");

    private ElementNode element;
    private String name;
    private DynamicString fileExpr;

    public IncludeCommand(ElementNode element) throws ParseException {
        this.element = element;
        this.name = KEYWORDS.resolveTagName(element);
        fileExpr = fileAttribute(element, name);
    }

    @Override
    public void execute(ScriptExecutionContext ctx) throws EngineException {
        ctx.setLine(element.line);
        ctx.enter(this);
        try {
            // The copy means the callee's writes to its input leave the caller's item unchanged.
            DataMap input = new DataMap();
            input.putAll(ctx.getCurrentItem());
            ResourceLocator locator = new ResourceLocator(ctx, resolvePath(element, fileExpr.evaluate(ctx)));
            ctx.pushCall(this, input);
            try {
                locator.apply(ctx, false);
            } finally {
                ctx.popCall();
            }
        } catch (EngineException e) {
            EngineException error = CallElement.unwrap(e);
            ctx.fail(this, error);
            throw error;
        } catch (ProviderException e) {
            EngineException error = new ExchangeException(e.getCode(), e.getMessage(), e);
            ctx.fail(this, error);
            throw error;
        } finally {
            ctx.leave(this);
        }
    }

    @Override
    public void execute(ScriptExecutionContext ctx, DataMap row) throws OperationException {
        try {
            ctx.pushItem(row);
        } catch (OperationException e) {
            throw e;
        } catch (EngineException e) {
            throw new OperationException(e.getCode(), e.getMessage(), e);
        }
    }

    /** Reads the required file attribute of include and import. */
    static DynamicString fileAttribute(ElementNode element, String name) throws ParseException {
        DynamicString file = null;
        Enumeration e = element.attributes.elements();
        while (e.hasMoreElements()) {
            Attribute attribute = (Attribute) e.nextElement();
            // Attribute names match in any case, and a repeated file attribute keeps the last
            // value.
            if (attribute.getName().equalsIgnoreCase("file")) {
                file = new DynamicString(attribute.getValue(), element);
            } else {
                // Any other attribute is a parse error, so in include with file and x set, x
                // fails.
                throw new ParseException(name, "Unknown attribute " + attribute.getName() + ".", element);
            }
        }
        // A tag with no attributes at all also ends up here.
        if (file == null) {
            throw new ParseException(name, "Attribute 'file' must be specified for " + name + ".", element);
        }
        return file;
    }

    /** A relative script path names the file next to the calling script when there is one; otherwise it is kept. */
    static String resolvePath(ElementNode element, String path) {
        String dir = element.script == null ? null : element.script.directory;
        // URLs, absolute paths and calls from scripts with no directory are returned unchanged.
        if (path.contains("://") || StringUtil.isEmpty(dir) || new File(path).isAbsolute()) {
            return path;
        }
        // With directory /scripts and path sub/a.rsb, this gives /scripts/sub/a.rsb if that file
        // exists, and otherwise sub/a.rsb as given.
        File candidate = new File(dir, path);
        return candidate.exists() ? candidate.getPath() : path;
    }
}
