/*
 * Callbacks a parser drives while reading a document: its start, namespace prefix scopes, element
 * starts and ends, character and raw text, whitespace, comments, processing instructions, skipped
 * entities and warnings.
 */
package BelriVel;
public interface ParseHandler {
 void startDocument(String encoding, String[] attributes); void startPrefixMapping(String prefix, String ns); void endPrefixMapping(String prefix, String ns);
 void startElement(String uri, String local, String qName, boolean info); void endElement(String uri, String local, String qName, boolean info);
 void appendCharacters(String text); void appendRaw(String text); void ignorableWhitespace(String text); void printComment(String c); void printProcessingInstruction(String pi);
 void skippedEntity(String name); void warning(int code, String message); }
