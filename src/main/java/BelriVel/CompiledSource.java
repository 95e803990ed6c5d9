package BelriVel;

/** A script compiled to a class; compiled scripts are not supported, so compiling or running one fails. */
public class CompiledSource implements Operation {
    private final String path;

    public CompiledSource(String path, String encoding) {
        this.path = path;
    }

    /**
     * Always false, so nothing here counts as compiled.
     */
    public boolean isCompiled() {
        return false;
    }

    public void compile(ScriptExecutionContext c) throws ExecuteException {
        throw new ExecuteException("rsb:parse", "Compiled scripts are not supported: [" + path + "].");
    }

    /**
     * Always fails through compile, so a compiled script never runs; getSource is null.
     */
    @Override
    public void visit(ScriptExecutionContext c) throws ProviderException {
        compile(c);
    }

    @Override
    public OperationSource getSource() {
        return null;
    }
}
