package BelriVel;

/** Thrown by rsb:return and by info-mode finish to end a script normally. */
public class StopException extends RuntimeException {
}
