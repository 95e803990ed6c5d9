package BelriVel;
import java.util.*;
public class DataMap {
  public String name;
  public DataMap(){} public DataMap(String name){this.name=name;}
  public static DataMap copy(DataMap m, boolean deep){return null;}
  public static DataMap transfer(DataMap m, boolean deep){return null;}
  public void put(String n, String v){}
  public void putValue(String n, String v){}
  public void setValue(String n, String v) throws EngineException {}
  public void setAttribute(String n, String v){}
  public void add(String n, String v) throws ServiceException {}
  public void addValue(String n, String v) throws ServiceException {}
  public void appendValue(String n, String v) throws CodedException {}
  public boolean trySetValue(String n, String v){return false;}
  public void updateValue(String n, String v){}
  public void setValues(String n, Vector v){}
  public void putValues(String n, Vector v){}
  public void putStack(String n, Vector v){}
  public void setValueAt(String n, String v, int i){}
  public void setText(String n, String v) throws ServiceException {}
  public void addAll(DataMap m){}
  public void putAll(DataMap m){}
  public void merge(DataMap m){}
  public void copyFrom(DataMap m){}
  public void copyFrom(DataMap m, boolean overwrite){}
  public String getValue(String n){return null;}
  public String getValue(String n, boolean strict) throws ServiceException {return null;}
  public String getValue(String n, boolean strict, int index) throws CodedException {return null;}
  public String getFirstValue(String n, boolean strict) throws CodedException {return null;}
  public String getValueAt(String n, boolean strict, int index) throws ServiceException {return null;}
  public String getAttribute(String n){return null;}
  public String getText(String n){return null;}
  public String getText(String n, boolean strict) throws ServiceException {return null;}
  public String getTextAt(String n, boolean strict, int index) throws ServiceException {return null;}
  public String getValueFlagged(String n, boolean flagged){return null;}
  public Vector getValues(String n, boolean strict){return null;}
  public Vector getValueList(String n, boolean strict){return null;}
  public Vector listAttributes(String n, boolean strict){return null;}
  public boolean hasValue(String n, String v){return false;}
  public int countOf(String n){return 0;}
  public int count(String n){return 0;}
  public int getValueCount(String n, boolean strict) throws CodedException {return 0;}
  public int getInt(String n, boolean strict) throws ServiceException {return 0;}
  public String getName(int i){return null;}
  public String getName(){return name;}
  public void setName(String n){}
  public void remove(String n) throws ServiceException {}
  public void removeAttribute(String n) throws CodedException {}
  public void clear(){}
  public DataMap subset(String pattern, boolean deep){return null;}
  public DataMap select(String pattern, boolean deep){return null;}
  public DataMap getChild(String path, boolean create) throws ServiceException {return null;}
  public void setChild(DataMap m, boolean nat) throws ServiceException {}
  public void setFilter(String f){}
  public void finish(){}
  public void setAttributeInfo(String n, String v){}
  public void setAttributeLabel(String n, String v){}
  public HashMap toHashMap(){return null;}
  public boolean isFlag(){return false;} public void setFlag(boolean b){}
  public HashMap getMap(){return null;} public void setMap(HashMap m){}
  public Vector getList(){return null;} public void setList(Vector l){}
  public ArrayList getItems(){return null;}
}
