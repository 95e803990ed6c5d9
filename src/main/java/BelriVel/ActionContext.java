/*
 * Declares what an operation can reach during its call: named input values and the whole input
 * record, named objects, an output row it fills and commits, and nested runs of other operations.
 * Thirteen abstract methods do the work. Nearly every default method only forwards to one of them
 * under another name, so an implementation supplies just those thirteen. The exceptions are
 * getRow, which casts the response record to RsbItem, and getConnection() without arguments, which
 * builds a TableMeta from the tablename input.
 */
package BelriVel;

import java.util.Vector;

/** What an operation sees of its call: the input, the output row, the resources and nested calls. */
public interface ActionContext {

    /**
     * The single-value lookup by name; getParameter(name), getArgument, getString, getInput(name),
     * getSetting, getProperty and getValue all forward here.
     */
    String getParam(String name);

    /**
     * Indexed lookup for a name that holds several values; getParameter(name, index) and
     * getInputAt forward here.
     */
    String getValueAt(String name, int index);

    /**
     * The number of values under a name, the companion of getValueAt; getParameterCount, countOf,
     * count and getValueCount forward here.
     */
    int getCount(String name);

    Object getObject(String name);

    RecordSet getInput();

    RecordSet createRecord();

    void setOutput(String name, String value);

    RecordSet getResponseRecord();

    /**
     * Thirteen default methods forward here, close, next and finishStream among them, so calling
     * any of them commits the current row rather than closing or advancing anything else.
     */
    void commitRow() throws OperationException;

    Vector getOutput();

    /**
     * run, runCommand, submit, executeAsync and invoke forward here; executeAsync takes the same
     * path as the others and starts no separate thread of its own.
     */
    void runOperation(CommandInterface op, RecordSet in, ParameterizedOperation handler) throws OperationException;

    /**
     * The default two-argument execute, executeQuery and dispatch forward here and return its
     * rows.
     */
    RecordSet[] runOperationForRows(CommandInterface op, RecordSet in) throws OperationException;

    /**
     * Not the same as the default execute(CommandInterface, RecordSet): this overload names the
     * operation by string, takes flags, headers and fields, returns nothing and throws
     * CodedException.
     */
    void execute(String op, RecordSet in, int flags, RecordSet headers, RecordSet fields) throws CodedException;

    default String getParameter(String name) {
        return getParam(name);
    }

    default String getArgument(String name) {
        return getParam(name);
    }

    default String getString(String name) {
        return getParam(name);
    }

    /**
     * An overload of getInput(): with a name it returns one value through getParam, without one it
     * returns the whole input record.
     */
    default String getInput(String name) {
        return getParam(name);
    }

    default String getSetting(String name) {
        return getParam(name);
    }

    default String getProperty(String name) {
        return getParam(name);
    }

    default String getValue(String name) {
        return getParam(name);
    }

    default String getParameter(String name, int index) {
        return getValueAt(name, index);
    }

    default String getInputAt(String name, int index) {
        return getValueAt(name, index);
    }

    default int getParameterCount(String name) {
        return getCount(name);
    }

    default int countOf(String name) {
        return getCount(name);
    }

    default int count(String name) {
        return getCount(name);
    }

    default Object getAttribute(String name) {
        return getObject(name);
    }

    default Object get(String name) {
        return getObject(name);
    }

    /**
     * With a name this returns the named object through getObject, while getConnection() without
     * arguments builds a TableMeta; the two overloads differ in result type.
     */
    default Object getConnection(String name) {
        return getObject(name);
    }

    default Object getVariable(String name) {
        return getObject(name);
    }

    default RecordSet getItem() {
        return getInput();
    }

    default RecordSet getRecord() {
        return getInput();
    }

    default RecordSet getParameters() {
        return getInput();
    }

    default RecordSet getArguments() {
        return getInput();
    }

    default RecordSet getInputs() {
        return getInput();
    }

    default RecordSet getParams() {
        return getInput();
    }

    default RecordSet getConfig() {
        return getInput();
    }

    default RecordSet getSettings() {
        return getInput();
    }

    default RecordSet getProperties() {
        return getInput();
    }

    default RecordSet getTable() {
        return getInput();
    }

    default RecordSet createRecordSet() {
        return createRecord();
    }

    default void addOutput(String name, String value) {
        setOutput(name, value);
    }

    default void setParam(String name, String value) {
        setOutput(name, value);
    }

    default void setProperty(String name, String value) {
        setOutput(name, value);
    }

    default void setValue(String name, String value) {
        setOutput(name, value);
    }

    /** The current row, with the column names of its table. */
    default RsbItem getRow() {
        // Throws ClassCastException when the implementation's response record is not an RsbItem.
        return (RsbItem) getResponseRecord();
    }

    default RecordSet getRecordSet() {
        return getResponseRecord();
    }

    default void flush() throws OperationException {
        commitRow();
    }

    default void emitRow() throws OperationException {
        commitRow();
    }

    default void commit() throws OperationException {
        commitRow();
    }

    default void pushOutput() throws OperationException {
        commitRow();
    }

    default void push() throws OperationException {
        commitRow();
    }

    default void finish() throws OperationException {
        commitRow();
    }

    default void finishRow() throws OperationException {
        commitRow();
    }

    default void apply() throws OperationException {
        commitRow();
    }

    default void close() throws OperationException {
        commitRow();
    }

    default void next() throws OperationException {
        commitRow();
    }

    default void proceed() throws OperationException {
        commitRow();
    }

    default void advance() throws OperationException {
        commitRow();
    }

    default void finishStream() throws OperationException {
        commitRow();
    }

    default void run(CommandInterface op, RecordSet in, ParameterizedOperation handler) throws OperationException {
        runOperation(op, in, handler);
    }

    default void runCommand(CommandInterface op, RecordSet in, ParameterizedOperation handler)
            throws OperationException {
        runOperation(op, in, handler);
    }

    default void submit(CommandInterface op, RecordSet in, ParameterizedOperation handler) throws OperationException {
        runOperation(op, in, handler);
    }

    default void executeAsync(CommandInterface op, RecordSet in, ParameterizedOperation handler)
            throws OperationException {
        runOperation(op, in, handler);
    }

    default void invoke(CommandInterface op, RecordSet in, ParameterizedOperation handler) throws OperationException {
        runOperation(op, in, handler);
    }

    default RecordSet[] execute(CommandInterface op, RecordSet in) throws OperationException {
        return runOperationForRows(op, in);
    }

    default RecordSet[] executeQuery(CommandInterface op, RecordSet in) throws OperationException {
        return runOperationForRows(op, in);
    }

    default RecordSet[] dispatch(CommandInterface op, RecordSet in) throws OperationException {
        return runOperationForRows(op, in);
    }

    default int getValueCount(String name) {
        return getCount(name);
    }

    /** The table the input's tablename names, with the connection's properties. */
    default TableMeta getConnection() {
        // The table name is the input value named tablename, read through getParam and passed on
        // exactly as getParam returns it.
        return new TableMeta(this, getParam("tablename"));
    }

    /**
     * The same result as getConnection(): a new TableMeta on each call.
     */
    default TableMeta getSchema() {
        return getConnection();
    }
}
