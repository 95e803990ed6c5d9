package BelriVel;

import java.util.Vector;
import org.bouncycastle.bcpg.HashAlgorithmTags;

/** The options of a PGP operation: its hash algorithm (SHA-256) and the keys (PgpKeyEntry) to encrypt to. */
public class PgpOptions {
    public int hashAlgorithm = HashAlgorithmTags.SHA256;
    /**
     * Each element is a PgpKeyEntry. The raw Vector does not check that type.
     */
    public Vector recipients = new Vector();
}
