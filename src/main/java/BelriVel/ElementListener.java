/*
 * Callback interface for parse events: the start of an element with its depth and names,
 * attributes by numeric id, and raw data bytes.
 */
package BelriVel;

public interface ElementListener
{
	void onAttribute(int attId, String value);
	void onStartElement(int depth, String name, int flags, String uri, String ns, String localName, int eventType);
	void onData(byte[] data);
}
