package BelriVel;

/** A key: of a table (CsvDataAccess), or the primary key of a CredentialBundle. */
public interface KeyInfo {
}
