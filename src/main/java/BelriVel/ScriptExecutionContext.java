/*
 * Holds the mutable state of one script run and routes calls and rows between scripts. Named items
 * live in a table searched first exactly, then ignoring case. A record stack gives the current
 * item, falling back to _input. A frame stack, which always keeps its bottom frame, carries each
 * call's input, results, scope and row handler. pushCall/popCall, pushMeta/popMeta and
 * materialize/dematerialize must each pair, since each pops what the other pushed. Children and
 * copies share settings, config and connection configs by reference.
 */
package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** The runtime state of one script run: items, the current-item stack, call frames, streams and resources. */
public class ScriptExecutionContext {

    /** The settings of a run, taken from the connection string of the engine. */
    public static class Settings {
        public String parameters, proxyServer, proxyPort, proxyUser, proxyPassword, proxySsl, proxyAuthScheme, proxyAuto;
        public String connectionString, serialNumber, httpMethod, mode;
        public String[] sslEnabledProtocols;
        public boolean selectAll;
        /**
         * The name of every resource set through setResource, in first-set order and without
         * duplicates.
         */
        public Vector resourceNames = new Vector();
    }

    /** State shared by a context and the contexts of the templates it renders. */
    public static class Engine {
        public Stack callStack = new Stack();
        public Vector poolIds = new Vector();
    }

    /** Whether rows are kept to be written later; the frames of the commands being run; the operations by name. */
    public static class State {
        public boolean buffered;
        public Stack commandStack = new Stack();
        public Hashtable operations = new Hashtable();
    }

    /** The sources being run and the names of the globals shared with included scripts. */
    public static class Shared {
        public Stack sourceStack = new Stack();
        public Vector sharedNames = new Vector();
    }

    /** Options of the run. */
    public static class Config {
        public boolean cloneItems;
    }

    /** Finds compiled classes through the service resolver of the context. */
    public static class Registry {
        private ServiceResolver resolver;

        Registry(ServiceResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * Any failure of the resolver's lookup, like a missing resolver, yields null rather than
         * an exception.
         */
        public Object find(String name, int kind) {
            if (resolver == null) {
                return null;
            }
            try {
                return resolver.findClass(name);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** A call frame: the input of the call, its results and scope, and the handler of its rows. */
    private static class Frame {
        DataMap input;
        DataMap results;
        DataMap scope;
        /**
         * The input as it was before the first setCurrentMap, kept so restoreScope can put it
         * back; swapped tells whether it holds a value to restore.
         */
        DataMap original;
        boolean swapped;
        OutputHandler delegate;
    }

    public Settings settings = new Settings();
    public Engine engine = new Engine();
    public Shared shared = new Shared();
    public Config config = new Config();
    public State state = new State();
    public Hashtable items = new Hashtable();
    public Hashtable globals = new Hashtable();
    public Hashtable resources = new Hashtable();
    public Hashtable connectionConfigs = new Hashtable();
    public Stack scriptStack = new Stack();
    public Stack paths = new Stack();
    public OutputStream out;
    public DataMap session;
    public Object accessControl, owner, target;
    public DataMap arguments;

    /**
     * Rows pushed when no caller or listener is there to take them.
     */
    Vector collected = new Vector();

    private RsbEngine connection;
    private RequestInput request;
    private OutputStream log;
    private ServiceResolver resolver;
    int flags;
    private Object caller;
    private ResultListener listener;
    /**
     * The stack behind getCurrentItem; pushCall, materialize and pushRecord add to it.
     */
    private Stack records = new Stack();
    private Stack frames = new Stack();
    /**
     * Earlier _meta items saved by pushMeta, null where there was none.
     */
    private Stack metas = new Stack();
    private Stack materialized = new Stack();
    /**
     * Saved line numbers, one per entered command, restored by leave.
     */
    private Stack lines = new Stack();
    private int line;
    private int counter;
    private String configRoot;
    private OperationInfo info;

    public ScriptExecutionContext(RsbEngine engine, RequestInput request, OutputStream log, OutputStream out,
            ServiceResolver resolver, int flags) {
        this.connection = engine;
        this.request = request;
        this.log = log;
        this.out = out;
        this.resolver = resolver;
        this.flags = flags;
        // Every context starts with empty _input and _meta items, a root path and a bottom frame
        // whose empty fields make the getters fall back to the items.
        items.put("_input", new DataMap("_input"));
        items.put("_meta", new DataMap("_meta"));
        paths.push("");
        frames.push(new Frame());
    }

    public void setLine(int l) {
        line = l;
    }

    public void setCurrentLine(int l) {
        setLine(l);
    }

    public void setLocation(int l) {
        setLine(l);
    }

    public void enterScope(int l) {
        setLine(l);
    }

    public void enter(int l) {
        setLine(l);
    }

    /**
     * Saves the current line, not the command, so leave can restore the enclosing command's line
     * once a nested one finishes.
     */
    public void enter(Command c) {
        lines.push(Integer.valueOf(line));
    }

    public void push(Command c) {
        enter(c);
    }

    public void beginCommand(Command c) {
        enter(c);
    }

    public void leave(Command c) {
        if (!lines.isEmpty()) {
            lines.pop();
        }
        if (!lines.isEmpty()) {
            line = ((Integer) lines.peek()).intValue();
        }
    }

    public void exit(Command c) {
        leave(c);
    }

    public void pop(Command c) {
        leave(c);
    }

    public void endCommand(Command c) {
        leave(c);
    }

    public void fail(Command c, Exception e) {
        if (!(e instanceof CodedException) || e instanceof BreakException || e instanceof ContinueException) {
            return;
        }
        CodedException ce = (CodedException) e;
        String full = ce.getFullMessage();
        if (full == null || !full.contains(" (line ")) {
            ce.setFullMessage(full + " (line " + line + ")");
        }
    }

    public void handleError(Command c, Exception e) {
        fail(c, e);
    }

    public void onError(Command c, Exception e) {
        fail(c, e);
    }

    public void reportError(Command c, Exception e) {
        fail(c, e);
    }

    /**
     * Tries the exact key first, then a case-insensitive scan, so _INPUT finds _input; a null name
     * gives null.
     */
    public DataMap getItem(String n) {
        if (n == null) {
            return null;
        }
        DataMap m = (DataMap) items.get(n);
        if (m == null) {
            for (Object k : items.keySet()) {
                if (((String) k).equalsIgnoreCase(n)) {
                    return (DataMap) items.get(k);
                }
            }
        }
        return m;
    }

    public DataMap findItem(String n) {
        return getItem(n);
    }

    public DataMap getDataMap(String n) {
        return getItem(n);
    }

    /**
     * An existing item matched ignoring case is returned, so no second item differing only in case
     * is added.
     */
    public DataMap createItem(String n) {
        DataMap m = getItem(n);
        if (m == null) {
            m = new DataMap(n);
            items.put(n, m);
        }
        return m;
    }

    public DataMap getMap(String n) {
        return createItem(n);
    }

    public DataMap getOrCreateMap(String n) {
        return createItem(n);
    }

    public DataMap getCurrentItem() {
        return records.isEmpty() ? getItem("_input") : (DataMap) records.peek();
    }

    public DataMap getContextItem() {
        return getCurrentItem();
    }

    public DataMap getCurrentData() {
        return getCurrentItem();
    }

    public DataMap getData() {
        return getCurrentItem();
    }

    /** The values of the current item by name, the first of each. */
    public java.util.Hashtable<String, String> getParameters() {
        // Keys whose first value is null are left out, since a Hashtable rejects null values.
        java.util.Hashtable<String, String> values = new java.util.Hashtable<String, String>();
        for (Object n : getData().getKeys(null, false))
            if (getData().getValue((String) n) != null)
                values.put((String) n, getData().getValue((String) n));
        return values;
    }

    /** The resource of that name that takes the headers of the response, such as _httpheaders; null when none. */
    public ItemWriter getAttribute(String name) {
        return resources.get(name) instanceof ItemWriter ? (ItemWriter) resources.get(name) : null;
    }

    public DataMap getDefaultItem() {
        return getCurrentItem();
    }

    public DataMap getDataMap() {
        return getCurrentItem();
    }

    /**
     * Tries prefix1, prefix2 and so on from the last counter value until no item uses the name,
     * ignoring case. For example, with row1 taken and the counter at 0, newName("row") returns
     * row2.
     */
    public String newName(String prefix) {
        String n;
        do {
            n = prefix + (++counter);
        } while (getItem(n) != null);
        return n;
    }

    public void pushRecord(DataMap m) {
        records.push(m);
    }

    public void popRecord() {
        records.pop();
    }

    /** Routes a row out of the script: to the caller of a child context, else to the listener, else to collected. */
    public void pushItem(DataMap row) throws EngineException {
        // A child context hands rows to its caller; Executable is tested before TextReceiver, so a
        // caller that is both is run as Executable.
        if (caller instanceof Executable) {
            ((Executable) caller).executeWith(this, row);
        } else if (caller instanceof TextReceiver) {
            ((TextReceiver) caller).appendText(this, row);
        } else if (listener != null) {
            try {
                listener.onResult(this, row);
            } catch (EngineException e) {
                throw e;
            } catch (CodedException e) {
                // Other coded errors from the listener are rethrown as EngineException with the
                // same code and message.
                throw new EngineException(e.getCode(), e.getMessage(), e);
            }
        } else {
            collected.add(DataMap.copy(row, false));
        }
    }

    public void pushMeta(DataMap m) {
        // The current _meta, possibly null, is saved so popMeta can restore it or remove the item
        // again.
        metas.push(items.get("_meta"));
        items.put("_meta", m);
    }

    public void popMeta() {
        DataMap previous = (DataMap) metas.pop();
        if (previous == null) {
            items.remove("_meta");
        } else {
            items.put("_meta", previous);
        }
    }

    public DataMap getSession() {
        // Created on first use; a copy made after that shares it.
        if (session == null) {
            session = new DataMap("_session");
        }
        return session;
    }

    public void pushCall(OutputHandler delegate, DataMap input) {
        pushCall(delegate, input, null, null);
    }

    /**
     * Missing results or scope become empty maps, so getArguments and getScope inside a call never
     * fall back to the context's own. The input also becomes the current record.
     */
    private void pushCall(OutputHandler delegate, DataMap input, DataMap results, DataMap scope) {
        Frame f = new Frame();
        f.delegate = delegate;
        f.input = input;
        f.results = results == null ? new DataMap() : results;
        f.scope = scope == null ? new DataMap() : scope;
        frames.push(f);
        pushRecord(input);
    }

    /**
     * The bottom frame is never popped, and a record is popped only together with a frame, keeping
     * the two stacks in step with pushCall.
     */
    public void popCall() {
        if (frames.size() > 1) {
            frames.pop();
            popRecord();
        }
    }

    private Frame frame() {
        return (Frame) frames.peek();
    }

    public DataMap getInput() {
        DataMap in = frame().input;
        return in != null ? in : getItem("_input");
    }

    /**
     * Outside any call the bottom frame has no results, so the arguments map is returned: the one
     * copy was given, or one made on demand.
     */
    public DataMap getArguments() {
        Frame f = frame();
        if (f.results != null) {
            return f.results;
        }
        if (arguments == null) {
            arguments = new DataMap();
        }
        return arguments;
    }

    public DataMap getResults() {
        return getArguments();
    }

    public DataMap getScope() {
        DataMap scope = frame().scope;
        return scope != null ? scope : getCurrentItem();
    }

    public DataMap getReplyMap() {
        return getScope();
    }

    /**
     * Like getInput inside a call, but at the bottom frame it gives the current item, which is the
     * top record when one was pushed.
     */
    public DataMap getParent() {
        DataMap in = frame().input;
        return in != null ? in : getCurrentItem();
    }

    public DataMap getCurrentMap() {
        return getParent();
    }

    /**
     * Only the first swap in a frame saves the original input, so several setCurrentMap calls
     * followed by one restoreScope return to the frame's own input.
     */
    public void setCurrentMap(DataMap m) {
        Frame f = frame();
        if (!f.swapped) {
            f.original = f.input;
            f.swapped = true;
        }
        f.input = m;
    }

    public void restoreScope() {
        Frame f = frame();
        if (f.swapped) {
            f.input = f.original;
            f.original = null;
            f.swapped = false;
        }
    }

    public OutputHandler getDelegate() {
        return frame().delegate;
    }

    /** The handler of rows coming from a child context: the frame's delegate, else the caller, else pushItem. */
    public Executable getCaller() {
        // Three cases: an Executable delegate is returned as it is; with no delegate, an
        // Executable caller is used; otherwise a wrapper runs the delegate or pushes the row,
        // turning other engine errors into ExecuteException.
        final OutputHandler d = getDelegate();
        if (d instanceof Executable) {
            return (Executable) d;
        }
        if (d == null && caller instanceof Executable) {
            return (Executable) caller;
        }
        return (c, row) -> {
            try {
                if (d != null) {
                    d.execute(c, row);
                } else {
                    c.pushItem(row);
                }
            } catch (ExecuteException e) {
                throw e;
            } catch (EngineException e) {
                throw new ExecuteException(e.getCode(), e.getMessage(), e);
            }
        };
    }

    /**
     * Looks the name up in the engine cache exactly, then ignoring case, then through the
     * resolver. A String entry is built by EwsOperations and a Class is instantiated. Anything
     * still not a CommandInterface, including null, is reported as not registered.
     */
    public CommandInterface loadOperation(String name) throws OperationException {
        Hashtable cache = RsbEngine.getCache();
        Object op = cache.get(name);
        if (op == null) {
            for (Object k : cache.keySet()) {
                if (((String) k).equalsIgnoreCase(name)) {
                    op = cache.get(k);
                    break;
                }
            }
        }
        if (op == null && resolver != null) {
            op = resolver.findClass(name);
        }
        if (op instanceof String) {
            op = EwsOperations.create((String) op);
        }
        if (op instanceof Class) {
            try {
                op = ((Class) op).newInstance();
            } catch (Exception e) {
                throw new OperationException("rsb:call", "The operation [" + name + "] could not be created: " + e, e);
            }
        }
        if (!(op instanceof CommandInterface)) {
            throw new OperationException("rsb:call", "The operation [" + name + "] is not registered.");
        }
        return (CommandInterface) op;
    }

    /** The applier of a call target: an HTTP feed, a script file or resource, or a registered operation. */
    static OperationApplier applierFor(ScriptExecutionContext ctx, String name) throws ProviderException {
        String lower = name.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new HttpFeedFetcher(name);
        }
        if (name.contains("://") || lower.endsWith(".rsb") || lower.endsWith(".rsd")) {
            return new ResourceLocator(ctx, name);
        }
        return new RsbOperation(name);
    }

    public void call(String name, DataMap in, DataMap out, DataMap scope, ResultListener l) throws ProviderException {
        run(applierFor(this, name), in, out, scope, l);
    }

    public void invoke(CommandInterface op, DataMap in, DataMap out, DataMap scope, ResultListener l)
            throws ProviderException {
        run(new RsbOperation(op), in, out, scope, l);
    }

    private void run(OperationApplier applier, DataMap in, DataMap out, DataMap scope, final ResultListener l)
            throws ProviderException {
        // Entries are put into a fresh map, from the given input or else the current item, so keys
        // the operation adds land in the new map.
        DataMap input = new DataMap();
        input.putAll(in != null ? in : getCurrentItem());
        // The frame's handler sends each row to the listener when one is given, else on through
        // pushItem, and wraps other coded errors as OperationException.
        pushCall((c, row) -> {
            try {
                if (l != null) {
                    l.onResult(c, row);
                } else {
                    c.pushItem(row);
                }
            } catch (OperationException e) {
                throw e;
            } catch (CodedException e) {
                throw new OperationException(e.getCode(), e.getMessage(), e);
            }
        }, input, out, scope);
        try {
            applier.apply(this, false);
        } finally {
            // popCall in the finally keeps the frame and record stacks balanced when the operation
            // fails.
            popCall();
        }
    }

    public void materialize(DataMap in) {
        // Makes the map both the _input item and the current record; dematerialize must follow to
        // restore the previous _input.
        materialized.push(items.get("_input"));
        items.put("_input", in);
        pushRecord(in);
    }

    public void dematerialize() {
        popRecord();
        items.put("_input", materialized.pop());
    }

    /**
     * The child shares the engine, settings, resources, listener, config and connection configs by
     * reference, and routes its rows to the caller through pushItem. Its items, frames and record
     * stacks start fresh, and null streams fall back to this context's.
     */
    public ScriptExecutionContext createChild(Object caller, OutputStream log, OutputStream out) {
        ScriptExecutionContext c = new ScriptExecutionContext(connection, request, log != null ? log : this.log,
                out != null ? out : this.out, resolver, flags);
        c.caller = caller;
        c.engine = engine;
        c.settings = settings;
        c.resources = resources;
        c.listener = listener;
        c.config = config;
        c.connectionConfigs = connectionConfigs;
        c.accessControl = accessControl;
        c.owner = owner;
        c.target = target;
        return c;
    }

    /**
     * Unlike createChild, the copy gets its own listener, no caller and fresh resources, but
     * shares the session; the input's entries are added to its new _input.
     */
    public ScriptExecutionContext copy(ResultListener l, Object target, DataMap arguments, DataMap input) {
        ScriptExecutionContext c = new ScriptExecutionContext(connection, request, log, out, resolver, flags);
        c.listener = l;
        c.target = target;
        c.arguments = arguments;
        c.settings = settings;
        c.config = config;
        c.connectionConfigs = connectionConfigs;
        c.accessControl = accessControl;
        c.session = session;
        if (input != null) {
            c.getItem("_input").putAll(input);
        }
        return c;
    }

    /**
     * Clears the records and saved lines and cuts the frames back to the bottom one; items and
     * saved metas are kept.
     */
    public void initialize() {
        records.clear();
        frames.setSize(1);
        lines.clear();
    }

    /**
     * True when any bit of f is set; for example, flags 6 and f 2 give true.
     */
    public boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    public void setConfig(String root) {
        configRoot = root;
    }

    public void visit(InfoScript info) {
        setInfo(info.getScript());
    }

    /**
     * When settings.mode is info, finishing an info block throws StopException, ending the run
     * there.
     */
    public void finish(InfoScript info) throws EngineException {
        if ("info".equals(settings.mode)) {
            throw new StopException();
        }
    }

    public OperationInfo getInfo() {
        return info;
    }

    public void setInfo(OperationInfo info) {
        this.info = info;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setOutputStream(OutputStream o) {
        out = o;
    }

    public OutputStream getLogStream() {
        return log;
    }

    public void setLogStream(OutputStream o) {
        log = o;
    }

    public void addInputStream(String n, InputStream s) {
        setResource(n, s);
    }

    public void addOutputStream(String n, OutputStream s) {
        setResource(n, s);
    }

    public void finishInputs() {
    }

    public InputStream openResource(String p) {
        // The class path is tried first, with a leading slash added; a file path is tried only
        // when no resource matches. Null means neither was found or the file could not be opened.
        InputStream is = ScriptExecutionContext.class.getResourceAsStream(p.startsWith("/") ? p : "/" + p);
        if (is == null && new File(p).isFile()) {
            try {
                is = new FileInputStream(p);
            } catch (IOException e) {
                return null;
            }
        }
        return is;
    }

    public InputStream getResourceStream(String p) {
        return openResource(p);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a read failure gives null, as does a missing
     * resource.
     */
    public String getResourceText(String p) {
        InputStream stream = openResource(p);
        if (stream == null) {
            return null;
        }
        try (InputStream is = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each name is recorded once in settings.resourceNames, even when its value is replaced.
     */
    public void setResource(String n, Object v) {
        resources.put(n, v);
        if (!settings.resourceNames.contains(n)) {
            settings.resourceNames.add(n);
        }
    }

    public Object getResource(String n) {
        return resources.get(n);
    }

    public Registry getRegistry() {
        return new Registry(resolver);
    }
}
