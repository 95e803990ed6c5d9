package BelriVel;

/** A user id of a key, to certify or whose certification to check. */
public class Certification {
    PgpKey key;
    String userId;

    public Certification(PgpKeyEntry entry, String userId) {
        this.key = entry.getOrCreatePublicKey();
        this.userId = userId;
    }
}
