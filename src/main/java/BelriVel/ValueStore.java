/*
 * Declares setters that store a value under a string key, varying only in the extra data each
 * takes. Some carry an index, some boolean flag arrays, some binary data with a name and type, and
 * some positions with parallel name, type and value arrays. The shown code declares these
 * signatures only; what each stores depends on the implementing class.
 */
package BelriVel;

/**
 * This interface defines a collection of methods to store property values.
 */
public interface ValueStore {
    void setTextWithFlags(String key, String value, boolean[] flags);

    void setTextWithIndex(String key, String value, int index);

    void setNamedBinary(String key, String name, String type, byte[] data);

    /**
     * The widest variant, combining a name, type, value and format with two boolean arrays, a
     * string array and one extra string.
     */
    void setComplexRecord(String key, String name, String type, String value, String format, boolean[] flags, boolean[] options, String[] values, String extra);

    void setBinaryWithFlags(String key, String name, String type, byte[] data, boolean[] flags);

    void setIndexedValue(String key, int index, String value);

    void setIndexedFlags(String key, int index, String value, int[] positions, boolean[] flags);

    void setQuinaryText(String key, String value);

    void setMultiValue(String key, int index, String value, int[] positions, String[] names, String[] types, String[] values);

    void setQuaternaryText(String key, String value);

    void setTertiaryText(String key, String value);

    void setIndexedPair(String key, int index, String name, String value);

    void setSecondaryBinaryWithFlags(String key, String name, String type, byte[] data, boolean[] flags);

    void setSecondaryText(String key, String value);

    void setBinary(String key, String name, byte[] data);

    void setFlagArray(String key, int index, boolean[] flags);

    void setText(String key, String value);
}
