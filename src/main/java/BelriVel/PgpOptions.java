package BelriVel;

import java.util.Vector;

/** The options of a PGP operation: its hash algorithm (8 is SHA-256) and the keys (PgpKeyEntry) to encrypt to. */
public class PgpOptions {
    public int hashAlgorithm = 8;
    public Vector recipients = new Vector();
}
