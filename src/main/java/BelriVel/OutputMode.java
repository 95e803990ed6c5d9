package BelriVel;

/** What a SoapResponseReader makes a row of: each item, or each element of the last row path (occurrences). */
public enum OutputMode {
    ITEMS, OCCURRENCES
}
