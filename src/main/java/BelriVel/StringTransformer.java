package BelriVel;

/** 
 * Method for converting a string. */
interface StringTransformer {
    /** Actual method for converting a string. */
    String transform(String s);
}
