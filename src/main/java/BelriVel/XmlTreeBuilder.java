package BelriVel;

/** The XmlWriter under the name CreateFolderOperation uses. */
public class XmlTreeBuilder extends XmlWriter {
}
