package BelriVel;

/** The component the engine runs its event scripts through. */
public interface Caller {
}
