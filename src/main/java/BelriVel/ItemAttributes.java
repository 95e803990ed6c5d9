/*
 * Exposes an AttributeStore through the DataMap interface, so attribute reads, writes and listings
 * go straight to the store and no values are kept locally. Reads take 1-based value indexes, and
 * writes keep one value per name. A store failure is swallowed, returned as false, or propagated,
 * depending on the method. Append, text, attribute info and labels are not supported, and
 * toHashMap returns a new, empty map.
 */
package BelriVel;

import java.util.HashMap;
import java.util.Vector;

public class ItemAttributes extends DataMap {
  AttributeStore source = null;
  /**
   * Starts as "_dyntemp", but the constructor replaces it with the store's name. It only appears
   * in the appendValue error message.
   */
  public String   tempTable = "_dyntemp";
  
  public ItemAttributes(AttributeStore source) {
    this.source=source;
    this.tempTable=source.getName();
  }

  /**
   * Looks up the store's values for aName and returns the one at 0-based aIdx. It returns null
   * when the name has no values or the index is past the end. A negative index picks the first
   * value, but throws when more than one value exists.
   */
  private Object valueAt(String aName, int aIdx) throws CodedException {
    Vector aItem=asVector(source.getValues(aName));
    if (aItem==null) {
      return null;
    }
    if (aItem.size()>1 && aIdx<0) {
      throw new CodedException("rsb:item", "More than one value is available for the attribute '"+ aName +"'. Please be explicit by using a name of the form attrname#1.");
    }
    if (aIdx<0) aIdx=0; // First value
    return aIdx<aItem.size()?aItem.get(aIdx):null;
  }

  // Get, Set Attribute
  @Override
  public String getValue(String aName, boolean mayNull, int aIdx) throws CodedException {
    // Indexes are 1-based, so 0 and negatives are rejected. The decrement below turns 2 into
    // position 1, the second value; if only one value exists, the result is null.
    if (aIdx<=0) {
      throw new CodedException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
    }
    aIdx--;
    Object aItem = valueAt(aName, aIdx);
    if (aItem==null) return null;
    
    return aItem.toString();
  }

  @Override
  public int getValueCount(String aName, boolean mayNull) throws CodedException { // Attribute count
    // Counts directly on the store's vector; a name with no values gives 0.
    Vector aItem=source.getValues(aName);
    
    if (aItem==null) return 0;
    return aItem.size();
  }

  @Override
  public String getFirstValue(String aName, boolean mayNull) throws CodedException { // Attribute value.
    return getValue(aName, mayNull, 1); // Get 1st value
  }

  @Override
  public Vector getValues(String aName, boolean mayNull) {
    try {
      // A failing store lookup is reported as null, the same as a name with no values.
      return asVector(source.getValues(aName));
    } catch (CodedException e) {
      return null; 
    }
  }

  @Override
  public void setValues(String aName, Vector aItems) { // Only the first value is stored
    if (aItems==null || aItems.size()<=0) {
      return;
    }
    try {
      // Only element 0 is written, and it must be a String. A null or empty vector leaves the
      // store untouched, and a store error is dropped without notice.
      source.setValue(aName, (String) aItems.elementAt(0));
    } catch (CodedException e) {
    }
  }
  
  @Override
  public void putValue(String aName, String aValue) {
    try {
      source.setValue(aName, aValue);
    } catch (CodedException e) {
    }
  }

  @Override
  public Vector listAttributes(String aName, boolean mayNull) { // List Attributes
    String[] items=source.getNames();
    Vector fieldNames=new Vector();
    // A null pattern means "*", so every store name is tested. A store with no names yields an
    // empty vector.
    if (aName==null) aName="*";
    
    for (int i=0; items!=null && i<items.length; i++) {
      String itemName=items[i];
      if (ScriptUtils.matches(itemName, aName)) {
        fieldNames.add(itemName);
      }
    }
    return fieldNames;
  }

  @Override
  public void setAttributeInfo(String aName, String aValue) {
  }

  @Override
  public void setAttributeLabel(String aName, String aValue) {
  }

  @Override
  public boolean trySetValue(String aName, String aValue) {
    try {
      // Unlike putValue, which drops the store error, this method reports it as false.
      source.setValue(aName, aValue);
    } catch (CodedException e) {
      return false;
    }
    return true;
  }

  @Override
  public void setValue(String aName, String aValue) throws EngineException {
    source.setValue(aName, aValue);
  }
  
  @Override
  public void appendValue(String aName, String aValue) throws CodedException {
    throw new CodedException("rsb:item", "appendAttr operation is not supported by "+ tempTable);
  }
  
  @Override
  public String getText(String aName) { // Not supported.
    return null;
  }

  @Override
  public void removeAttribute(String aName) throws CodedException { // Delete attribute
    // Removal is done by storing null under the name.
    source.setValue(aName, null);
  }

  @Override
  public HashMap toHashMap() {
    return new HashMap();
  }

  private static Vector asVector(Vector aValues) {
    return aValues;
  }

}
