package BelriVel;

/**
 * A value cast: the same as ValueCaster under another name.
 */
public interface ValueCast extends ValueCaster {
}
