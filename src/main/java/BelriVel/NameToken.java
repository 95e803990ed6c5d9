package BelriVel;

/** An attribute name split into prefix, local name and value index, as parsed by ItemUtil.parseName. */
public class NameToken {
    public String prefix;
    public String name;
    public String attributeName;
    public int index = -1;
    public boolean isIndexed;
    public boolean isWildcard;
    public boolean isCount;
}
