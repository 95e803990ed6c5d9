package BelriVel;

/** A key entry of a CredentialBundle. */
public interface KeyEntry {
}
