/*
 * Receives results pushed into it: values, attributes, elements and extended values, each tagged
 * with an int data type. It also takes column lists and descriptions, events, parameter names, and
 * header and reserved byte sections. Every call returns nothing.
 */
package BelriVel;

/*
* The implementers of this interface get the result.
*/
public interface ResultCallback {
    public void addValue(int dataType,String value);
    public void addAttribute(int dataType,String value);	
    public void addElement(int dataType,String value);
    public void addExtendedValue(int dataType,String value,String extendedData);
    
	public void setColumns(String[] columns);

    public void addColumn(String columnName,String columnLabel,String columnClass,
	    String[] options,boolean isRequired);
    
    public void addEvent(byte[] time,String groupId,String sessionId,String scopeId,
	    String eventType,String impactLevel,boolean[] reservedData);
    
    public void addParameter(String parameterName);
    
    public void setHeader(byte[] headerSection);   
    public void setReservedData(byte[] reservedData);

}
