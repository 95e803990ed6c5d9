/*
 * Presents a script execution context's session as a DataMap by forwarding each overridden
 * operation to it. Reads, writes, child lookups and clears all act on the session the context
 * returns, not on state held by this object. Each call asks the context for its session again, so
 * the wrapper always follows the context's current session.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class acts as a wrapper that forwards every call to the session of the wrapped context.
 */
public class ForwardingSession extends DataMap {
    /**
     * Queried for its session on every call, never cached; a null context makes every forwarded
     * call throw NullPointerException.
     */
    private ScriptExecutionContext delegate = null;
    String separator = "_";

    public ForwardingSession(ScriptExecutionContext ec) {
        delegate = ec;
    }

    @Override
    public void setValue(String name, String value) throws EngineException {
        delegate.getSession().setValue(name, value);
    }

    @Override
    public void copyFrom(DataMap dataMap) {
        delegate.getSession().copyFrom(dataMap);
    }

    @Override
    public void addValue(String name, String value) throws ServiceException {
        delegate.getSession().addValue(name, value);
    }

    @Override
    public void remove(String keypath) throws ServiceException {
        delegate.getSession().remove(keypath);
    }

    @Override
    public void clear() {
        delegate.getSession().clear();
    }

    @Override
    public DataMap getChild(String sBasePath, boolean allocate) throws ServiceException {
        // The child map comes straight from the session and is not wrapped in a ForwardingSession,
        // so calls on it no longer pass through this object.
        return delegate.getSession().getChild(sBasePath, allocate);
    }

    @Override
    public void setChild(DataMap dataMap, boolean nativeRep) throws ServiceException {
        delegate.getSession().setChild(dataMap, nativeRep);
    }

    @Override
    public String getText(String name, boolean autoUndo) throws ServiceException {
        return delegate.getSession().getText(name, autoUndo);
    }

    @Override
    public String getTextAt(String path, boolean nativeRep, int index) throws ServiceException {
        return delegate.getSession().getTextAt(path, nativeRep, index);
    }

    @Override
    public int getInt(String name, boolean autoUndo) throws ServiceException {
        return delegate.getSession().getInt(name, autoUndo);
    }

    @Override
    public Vector getValues(String name, boolean rep) {
        return delegate.getSession().getValues(name, rep);
    }

    @Override
    public String getValueFlagged(String name, boolean isFlagged) {
        return delegate.getSession().getValueFlagged(name, isFlagged);
    }

    @Override
    public Vector getList() {
        return delegate.getSession().getList();
    }

    @Override
    public String getValue(String name) {
        String value = delegate.getSession().getValue(name);
        return value;
    }

    @Override
    public HashMap getMap() {
        // Returns whatever map the session hands back, so changes made through it act on the
        // session's data.
        return delegate.getSession().getMap();
    }

    @Override
    public Vector getValueList(String name, boolean autoUndo) {
        return delegate.getSession().getValueList(name, autoUndo);
    }

    @Override
    public void putValue(String name, String value) {
        delegate.getSession().putValue(name, value);
    }

    @Override
    public boolean hasValue(String name, String value) {
        return delegate.getSession().hasValue(name, value);
    }

    @Override
    public void setText(String name, String value) throws ServiceException {
        delegate.getSession().setText(name, value);
    }

    @Override
    public void updateValue(String name, String value) {
        delegate.getSession().updateValue(name, value);
    }

    @Override
    public void setValues(String name, Vector values) {
        delegate.getSession().setValues(name, values);
    }
}
