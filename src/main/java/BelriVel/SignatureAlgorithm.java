package BelriVel;

/** The hash algorithm of a signature (RFC 4880, 9.4: 8 is SHA-256). */
public class SignatureAlgorithm {
    int hashAlgorithm;

    public SignatureAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }
}
