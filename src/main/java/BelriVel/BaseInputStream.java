package BelriVel;

import java.io.InputStream;

/** Base of the engine's filtering input streams. */
public abstract class BaseInputStream extends InputStream {
}
