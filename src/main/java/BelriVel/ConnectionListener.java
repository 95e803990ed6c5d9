/*
 * A callback interface, extending BaseStreamWriter, through which connection events arrive as
 * typed calls: coded messages and warnings, properties, flag arrays, five-field records, sizes,
 * status codes, details and named entries.
 */
package BelriVel;

public interface ConnectionListener extends 
BaseStreamWriter {
	void onMessage(int code, String message);
	void onNamedValue(String name, int index, String value);
	void onWarning(int code, String message);
	void onProperty(String k, String v);
	void onFlags(String name, boolean[] flags);
	void onRecord(String first, String second, String third, String fourth, String fifth, boolean flag);
	void onCode(int code);
	void onSized(int id, long size, int count);
	void onStatus(int status);
	void onDetail(int code, String detail);
	void onEntry(int id, String name, String value);
}
