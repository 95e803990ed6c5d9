package BelriVel;

/** How much of a query goes to the server: none, part of it (the rest applied by the driver), or all of it. */
public enum TranslationLevel {
    None, Partial, Complete
}
