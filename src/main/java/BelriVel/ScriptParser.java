/*
 * Builds a command tree from RSBScript markup and runs it. parse feeds the optional wrapper,
 * prefix, script, suffix and closing tag to a ScriptContext, which calls back the handler methods
 * here. These turn character data, comments and processing instructions into rsb:print children of
 * the current node and create each element's command when it ends. Errors raised while building
 * nodes are gathered in errorLog and reported together after parsing. After a clean parse, root
 * holds the top command, and visit executes it with the script name pushed on the context's script
 * stack.
 */
package BelriVel;

import java.util.Vector;

public class ScriptParser implements Operation, ParseHandler {
    private PrintCommand printElement;
    private String errorLog;
    private ElementNode lastPrintParent;
    public ElementNode rootNode = null;

    /**
     * <p>Root command of the parsed script.</p>
     */
    public ScriptCommand root = null;

    private String scriptFile;
    private String scriptName = null;

    /**
     * <p>Indicates whether the script should be wrapped with a root element.</p>
     */
    public boolean wrapWithRoot = true;

    private ScriptContext scriptContext;
    private StringBuffer textBuffer = new StringBuffer();
    private boolean pendingText = false;

    private String sourceText = "";

    /**
     * <p>Indicates whether debug mode has been enabled.</p>
     */
    private boolean debugMode = false;

    private String encoding = null;
    private String stringOverride = null;
    private String pathOverride = null;

    private boolean printing = true;

    /**
     * Resolves the given path and keeps its file name as the script name; with null both stay
     * unset, and parseFile will reject the call.
     */
    public ScriptParser(String script) {
        if (script != null) {
            scriptFile = ScriptFiles.resolvePath(null, script);
            scriptName = ScriptFiles.getFileName(scriptFile);
        }
        lastPrintParent = null;
        printElement = null;
    }

    /**
     * Takes the path and name as given, without resolving them.
     */
    public ScriptParser(String script, String name) {
        scriptFile = script;
        scriptName = name;
        lastPrintParent = null;
        printElement = null;
    }

    /**
     * Returns the root command of the parsed script.
     *
     * @return The root command, or null if nothing has been parsed.
     */
    @Override
    public ScriptCommand getSource() {
        return root;
    }

    @Override
    public void visit(ScriptExecutionContext context) throws ScriptException {
        // The pop in finally keeps the script stack balanced even when execution throws; it
        // mirrors the push under the same null check.
        try {
            if (scriptName != null) {
                context.scriptStack.push(scriptName);
            }
            if (root != null) {
                root.execute(context);
            }
        } finally {
            if (scriptName != null) {
                context.scriptStack.pop();
            }
        }
    }

    private void parsePath(String path) throws ScriptException {
        String script;
        // Falls back to the parser-wide default encoding when none was set.
        if (ScriptFiles.isEmpty(encoding)) {
            script = ScriptFiles.readText(null, path, ParserDefaults.defaultEncoding);
        } else {
            script = ScriptFiles.readText(null, path, encoding);
        }
        parse(scriptName, path, script, null, null);
    }

    private void flushText() {
        // Emits buffered text only up to its last line break and also drops a CR just before it:
        // for "ab\r\ncd" only "ab" is printed. Without any line break, the whole buffer is
        // printed.
        int pos = textBuffer.lastIndexOf("\n");
        String text;

        if (pos != -1) {
            if (pos > 0 && textBuffer.charAt(pos - 1) == '\r') {
                pos--;
            }
            text = textBuffer.substring(0, pos);
        } else {
            text = textBuffer.toString();
        }

        printText(text);
    }

    private void printText(String text) {
        ElementNode printNode;
        ElementNode cur;
        try {

            cur = scriptContext.currentNode;
            if (cur == null) {
                return;
            }
            // Consecutive text under the same parent extends the existing print command instead of
            // adding another node; endElement clears printElement, so text after an element starts
            // a new node.
            if (lastPrintParent == cur && printElement != null) {
                printElement.appendText(text);
                return;
            }

            // Text becomes a synthetic rsb:print child stamped with the current line number. Its
            // command is created here because it gets no endElement call of its own.
            printNode = new ElementNode(cur,
                    "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print",
                    "rsb", "print",
                    new Vector(), new Vector(), -1, -1,
                    scriptContext, scriptContext.lineNumber);
            printNode.text.append(text);
            CommandFactory.createCommand(printNode);

            cur.addChild(printNode);
            lastPrintParent = cur;
            printElement = (PrintCommand) printNode.command;
        } catch (ScriptException ex) {
            // Failures are recorded rather than thrown, so parsing goes on; parse raises them all
            // at the end.
            errorLog += "Code: " + ex.getCode() + "\nMessage: " + ExceptionUtils.describe(ex) + "\n";
        }
    }

    @Override
    public void appendCharacters(String text) {
        // Text inside an info element is dropped while printing is off.
        if (!printing || text == null || text.length() == 0) {
            return;
        }
        // The buffer is printed and cleared at once, so it holds only this call's text plus
        // anything appendRaw queued before it.
        textBuffer.append(text);
        printText(textBuffer.toString());
        pendingText = true;
        textBuffer.setLength(0);
    }

    @Override
    public void ignorableWhitespace(String text) {

    }

    @Override
    public void endElement(String uri, String localName, String qName, boolean infoElement) {
        // Leftover text is flushed before the element's command is built, then printing is
        // switched back on, ending any info-element suppression.
        if (pendingText && printing) {
            flushText();
        }
        printing = true;
        textBuffer.setLength(0);
        pendingText = false;

        ElementNode cur = scriptContext.currentNode;
        try {
            CommandFactory.createCommand(cur);

            if (printElement != null) {
                printElement = null;
            }

        } catch (ScriptException ex) {
            errorLog += ex.getCode() + " -- " + ex.getFullMessage() + " -- " + ExceptionUtils.describe(ex) + "\n";
        }
    }

    @Override
    public void skippedEntity(String name) {

    }

    @Override
    public void warning(int code, String message) {

    }

    @Override
    public void startDocument(String encoding, String[] attributes) {

    }

    @Override
    public void appendRaw(String text) {
        // Raw text is only buffered; it is printed by the next appendCharacters call or by
        // flushText at an element boundary.
        textBuffer.append(text);
    }

    @Override
    public void printComment(String comment) {
        if (comment == null || comment.length() == 0) {
            return;
        }

        ElementNode cur = scriptContext.currentNode;
        if (cur == null) {
            return;
        }

        try {

            ElementNode printNode = new ElementNode(cur,
                    "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print",
                    "rsb", "print",
                    new Vector(), new Vector(), -1, -1,
                    scriptContext, scriptContext.lineNumber);
            // Comments are written back as markup in their own print node and are never merged
            // with neighbouring text. pendingText makes the next element boundary flush.
            printNode.text.append("<!" + comment + ">");
            CommandFactory.createCommand(printNode);
            cur.addChild(printNode);
        } catch (ScriptException ex) {
            errorLog += "Code: " + ex.getCode() + "\nMessage: " + ExceptionUtils.describe(ex) + "\n";
        }
        pendingText = true;
    }

    @Override
    public void printProcessingInstruction(String pi) {
        if (pi == null || pi.length() == 0) {
            return;
        }

        ElementNode cur = scriptContext.currentNode;
        if (cur == null) {
            return;
        }
        try {
            ElementNode printNode = new ElementNode(cur,
                    "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print",
                    "rsb", "print",
                    new Vector(), new Vector(), -1, -1,
                    scriptContext, scriptContext.lineNumber);
            // Handled like printComment, but wrapped in <? ?>.
            printNode.text.append("<?" + pi + "?>");
            CommandFactory.createCommand(printNode);
            cur.addChild(printNode);
        } catch (ScriptException ex) {
            errorLog += "Code: " + ex.getCode() + "\nMessage: " + ExceptionUtils.describe(ex) + "\n";
        }
        pendingText = true;

    }

    @Override
    public void startPrefixMapping(String prefix, String namespace) {

    }

    @Override
    public void startElement(String uri, String localName, String qName, boolean infoElement) {
        if (pendingText && printing) {
            flushText();
        }
        // Entering an info element turns printing off until the next endElement.
        if (InfoScript.INFO_TYPE.matches(localName)) {
            printing = false;
        }
        textBuffer.setLength(0);
        pendingText = false;
    }

    @Override
    public void endPrefixMapping(String prefix, String namespace) {

    }

    /**
     * Indicates whether the script file exists.
     *
     * @return True if the script is found; false otherwise.
     */
    public boolean scriptExists() {
        // A missing or empty path, or any failure in the locator, counts as not existing.
        if (scriptFile == null || scriptFile.equals("")) {
            return false;
        } else {
            FileLocator fol = new LocalFileLocator(null);
            try {
                return fol.exists(scriptFile, "");
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Parses the script file given to the constructor.
     */
    public void parseFile() throws ScriptException {
        // Rejects an unset path and a missing file with distinct messages before any reading.
        if (scriptFile == null || scriptFile.equals("")) {
            throw new ScriptException("rsb:parse", "The script filename should be specified.");
        } else if (!scriptExists()) {
            throw new ScriptException("rsb:parse", "The file '" + scriptFile + "' does not exist.");
        } else {
            parsePath(scriptFile);
        }
    }

    /**
     * Parses RSBScript from the given string.
     *
     * @param scriptName The name of the script.
     * @param scriptPath The path of the script.
     * @param scriptSrc The source RSBScript to parse.
     * @param prefix Pre-script source text inserted before the parsed script.
     * @param suffix Post-script source text inserted after the parsed script.
     * @throws ScriptException If the script cannot be parsed.
     */
    public void parse(String scriptName, String scriptPath, String scriptSrc, String prefix, String suffix) throws ScriptException {
        try {
            this.scriptName = scriptName;
            // Each call starts from a fresh context and an empty error log, so earlier parse state
            // does not carry over.
            scriptContext = new ScriptContext(this, this);
            scriptContext.setDebugMode(this.debugMode);
            scriptContext.setStrict(true);

            if (scriptPath == null) {
                scriptPath = "";
            }
            scriptContext.basePath = scriptPath;
            scriptContext.scriptName = scriptName;
            TagNames.registerSchemes(scriptContext);

            errorLog = "";
            sourceText = scriptSrc;

            // The wrapper declares the rsb namespace under both prefixes, so scripts need not
            // declare it; its matching close tag is fed after the suffix.
            if (wrapWithRoot) {
                //Wrap with a script element.
                scriptContext.parse("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" xmlns:RSB=\"http://www.rssbus.com/ns?RsbOps/v2/\">");
            }
            if (prefix != null) {
                scriptContext.parse(prefix);
            }
            // Records the line and column reached after the wrapper and prefix, which is where
            // scriptSrc begins in the combined input.
            scriptContext.lineOffset = scriptContext.lineNumber - 1;
            scriptContext.columnOffset = scriptContext.columnNumber;
            printing = true;

            scriptContext.parse(scriptSrc);

            if (suffix != null) {
                scriptContext.parse(suffix);
            }

            if (wrapWithRoot) {
                //End script element.
                scriptContext.parse("</rsb:script>");
            }

            // Errors gathered by the handler callbacks stop the parse here, before the tree is
            // finished.
            if (!errorLog.equals("")) {
                throw new ScriptException("rsb:parse", "\n" + errorLog);
            }

            finishParse();
            if (root == null) {
                throw new ScriptException("rsb:parse",
                        "The RSBScript being parsed is not a well structured XML document.");
            }
        } catch (Exception e) {
            // Every exception, including those thrown above, is rethrown as rsb:parse with the
            // gathered error log in front.
            throw new ScriptException("rsb:parse",
                    "\n" + errorLog + "\n " + ExceptionUtils.describe(e));
        }
    }

    private void finishParse() throws ExceptionUtils {
        // Closes every node still open up to the root, then takes the node left current as the
        // tree root and its command as root.
        scriptContext.closeTo("/");
        rootNode = scriptContext.currentNode;
        root = (ScriptCommand) rootNode.command;
    }

}
