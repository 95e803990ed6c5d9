package BelriVel;

/** The data of a PGP operation. */
public class PgpInput {
    byte[] data;

    public PgpInput(byte[] data) {
        this.data = data;
    }
}
