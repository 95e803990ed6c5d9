package BelriVel;
public class AbortException extends ServiceException { public AbortException(Object o){super("rsb:abort","The operation was aborted.");} }
