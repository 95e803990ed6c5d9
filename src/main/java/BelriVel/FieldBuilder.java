package BelriVel;

/** The XmlWriter under the name UpdateFolderOperation uses. */
public class FieldBuilder extends XmlWriter {
}
