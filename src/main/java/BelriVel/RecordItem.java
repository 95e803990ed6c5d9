/*
 * Every read passes the strict flag through to the DataMap, while every write first checks
 * writable and throws ReadOnlyItemException when it is off. After setPrefix, names given to
 * addValue, setValues, setValue and setValueAt that contain no colon get "prefix:" prepended;
 * remove and the reads use names as given. The DataMap flag picks between two storage modes, which
 * changes how copyFrom and setValueAt work.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/*
    Wraps a DataMap and exposes its name-value pairs for reading and,
    when writable, for writing.
*/

public class RecordItem implements RecordSet {
    /**
     * Null means no prefixing; only setPrefix assigns it.
     */
    private String prefix = null;
    private String prefixSeparator = null;
    private DataMap item;
    private boolean writable = false;
    /**
     * Passed to each DataMap read that takes it.
     */
    private boolean strict = true;

    public RecordItem(DataMap item ){
        this.item = item;
    }


    public RecordItem(DataMap item, boolean writable) {
        this.item = item;
        this.writable = writable;
    }

    public void setStrict(boolean val){
        this.strict = val;
    }

    @Override
    public void addValue(String columnName, String value) throws EngineException
    {
        if (!this.writable) {
            throw new ReadOnlyItemException();
        }

        // A name with no colon is qualified, e.g. prefix "abc" turns "name" into "abc:name", while
        // "x:name" is left alone.
        if(this.prefix != null)
        {
            if(columnName.indexOf(':') == -1)
            {
                columnName = this.prefixSeparator + columnName;
            }
        }

        this.item.addValue(columnName, value);
    }

    @Override
    public void setValues(String columnName, Vector values) throws EngineException
    {
        if (!this.writable) {
            throw new ReadOnlyItemException();
        }

        if(this.prefix != null)
        {
            if(columnName.indexOf(":") == -1)
            {
                columnName = this.prefixSeparator + columnName;
            }
        }
        
        this.item.setValues(columnName, values);
    }

    @Override
    public void remove(String columnName) throws  EngineException {

        // Unlike the setters, remove does not apply the prefix.
        if (!this.writable) {
            throw new ReadOnlyItemException();
        }

        this.item.remove(columnName);
    }


    @Override
    public void copyFrom(RecordSet rec) throws EngineException {
        DataMap sourceItem = null;

        if (!this.writable) {
            throw new ReadOnlyItemException();
        }

        // Only RecordItem sources are accepted because the wrapped DataMap is needed for the copy.
        if (!(rec instanceof RecordItem)) {
            throw new EngineException("rsb:item", "The item specified to copy the values from is not a Fernway item.");
        }

        sourceItem = ((RecordItem)rec).getItem();

        // XOR rejects a copy when exactly one of the two items is flagged.
        if(this.item.isFlag() ^ sourceItem.isFlag())
        {
            throw new EngineException("rsb:item", "You can only copy from similar items.");
        }

        if (sourceItem.isFlag()) {
            this.item.setMap(sourceItem.getMap());
            this.item.setList(sourceItem.getList());

            // The same-object check matters because the loop re-reads sourceItems.size();
            // appending a list to itself would never end.
            ArrayList items = this.item.getItems();
            ArrayList sourceItems = sourceItem.getItems();

            // if the lists are different objects, append the source items to ours
            if(items != sourceItems) {
                for(int i=0; i < sourceItems.size(); i++) {
                    items.add(sourceItems.get(i));
                }
            }
        }
        else {
            this.item.copyFrom(sourceItem, true);
        }

    }

    @Override
    public int countOf(String columnName) throws EngineException
    {
        return this.item.countOf(columnName);
    }

    @Override
    public String getValue(String columnName) throws EngineException
    {
        return this.item.getValue(columnName, this.strict);
    }

    @Override
    public String getValueAt(String columnName, int occurence) throws EngineException
    {
        // Occurrences are zero-based here and one-based in DataMap, so 0 becomes 1.
        return this.item.getValueAt(columnName, this.strict, occurence+1);

    }

    @Override
    public String getName(int ord) throws EngineException 
    {
        return this.item.getName(ord);
    }

    @Override
    public int getInt(String columnName) throws EngineException
    {
        return this.item.getInt(columnName, this.strict);
    }

    public DataMap getItem() {

        return this.item;
    }

    public boolean isWritable()
    {
        return this.writable;
    }

    @Override
    public String[] getNames()
    {
        // Names come from asking the DataMap for values under a null name.
        return this.getValues(null);
    }

    @Override
    public String[] getValues(String name)
    {
        // Each element is cast to String, so a non-String value throws ClassCastException.
        Vector out = this.item.getValues(name, this.strict);
        String[] outArray = new String[out.size()];

        for (int i = 0; i < out.size(); i++)
        {
            outArray[i] = (String)out.elementAt(i);
        }

        return outArray;
    }

    @Override
    public void setValue(String name, String value) throws EngineException
    {
        if (!this.writable)
        {
            throw new ReadOnlyItemException();
        }

        if(this.prefix != null)
        {
            if(name.indexOf(':') == -1)
            {
                name = this.prefixSeparator + name;
            }
        }
        this.item.setValue(name, value);
    }

    @Override
    public void setValueAt(String name, String value, int occurence) throws EngineException
    {
        if(!this.writable)
        {
            throw new ReadOnlyItemException();
        }

        if(this.prefix != null)
        {
            if(name.indexOf(':') == -1)
            {
                name = this.prefixSeparator + name;
            }

        }
        // Flagged items take the zero-based occurrence directly; others store under "name#n" with
        // n one-based, e.g. occurrence 0 writes "name#1".
        if(this.item.isFlag())
        {
            this.item.setValueAt(name, value, occurence);
        }
        else
        {
            this.item.setValue(name + "#" + (occurence+1), value);
        }
    }

    public void setPrefix(String val)
    {
        // A null argument is ignored and keeps any earlier prefix.
        if (val != null)
        {
            this.prefix = val;
            this.prefixSeparator = (val + ":");
        }
    }

    public void setWritable(boolean val)
    {
        this.writable = val;
    }

    @Override
    public String toString()
    {
        // Builds HTML rows, labelling multi-valued names as name#1, name#2 and so on. An exception
        // for a name silently skips the rest of that name's values, though rows already appended
        // stay.
        String result = "<table>";
        String[] names = this.getNames();
        for(int i=0; i < names.length; i++)
        {
            try
            {
                int valCount = this.countOf(names[i]);

                for(int j = 0; j < valCount; j++)
                {
                    String name = names[i];
                    if (valCount > 1)
                    {
                        name = name + "#" + (j+1);
                    }
                    String value = this.getValueAt(names[i], j);
                    result = result + "<tr>";
                    result = result + "<td>" + name + "</td>";
                    result = result + "<td>" + value + "</td>";
                    result = result + "</tr>";
                }
            }
            catch(Exception e)
            {
            }
        }

        result = result + "</table>";
        return result;
    }

    @Override
    public void setFlag(boolean val) 
    {
        this.item.setFlag(val);
    }

    @Override
    public boolean isFlag() 
    {
        return this.item.isFlag();
    }

    @Override
    public HashMap getMap() throws EngineException
    {
        return this.item.getMap();
    }

    @Override
    public void setMap(HashMap val) throws EngineException
    {
        this.item.setMap(val);
    }

    @Override
    public Vector getList() throws EngineException
    {
        return this.item.getList();
    }

    @Override
    public void setList(Vector val) throws EngineException
    {
        this.item.setList(val);
    }


}
