/*
 * Holds a role string plus parallel name and value lists, which add, resize and clear keep at
 * equal length. Indexed getters return an empty string when out of range, and setters then do
 * nothing.
 */
package BelriVel;

import java.util.Vector;

public class PartyRoleList extends BaseBinary {

    private Vector names;
    private Vector values;
    private String role;

    public PartyRoleList() {
        names = new Vector();
        values = new Vector();
        role = "";
    }

    public PartyRoleList(boolean initiator) {
        names = new Vector();
        values = new Vector();
        // The role is a fixed namespace prefix followed by initiator or responder.
        role = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";

        role += initiator ? "initiator" : "responder";
    }

    public String getFirstName() {        
        return names.size() > 0 ? (String) names.get(0) : "";
    }

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public String getFirstValue() {
        return values.size() > 0 ? (String) values.get(0) : "";
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int size() {
        return names.size();
    }

    /**
     * Vector.setSize truncates or pads with null, so slots added here read back as null, not as
     * empty strings.
     */
    public void resize(int newSize) {
        names.setSize(newSize);
        values.setSize(newSize);
    }

    public String getName(int index) {
        return (index < 0 || index >= names.size()) ? "" : (String) names.get(index);
    }

    public void setName(int index, String value) {
        if (index >= 0 && index < names.size())
            names.setElementAt(value, index);
    }

    public String getValue(int index) {
        return (index < 0 || index >= values.size()) ? "" : (String) values.get(index);
    }

    public void setValue(int index, String value) {
        if (index >= 0 && index < values.size())
            values.setElementAt(value, index);
    }

    /**
     * Besides emptying both lists, this resets role to an empty string, as the no-argument
     * constructor does.
     */
    public void clear() {
        names.clear();
        values.clear();
        role = "";
    }
}
