/*
 * An immutable name with an optional value, where valueSet separates a value given as null from no
 * value at all; clone keeps that distinction.
 */
package BelriVel;

public final class NamedValue implements CloneableNode {
  private String name;
  private String value;
  private boolean valueSet;

  public NamedValue(String nameAt) {
    name = nameAt;
    value = null;
    valueSet = false;
  }

  public NamedValue(String nameAt, String valueAt) {
    name = nameAt;
    value = valueAt;
    valueSet = true;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean hasValue() {
    return valueSet;
  }

  @Override
  public Object clone() {
    if (valueSet) {
      return new NamedValue(name, value);
    } else {
      return new NamedValue(name);
    }
  }
}
