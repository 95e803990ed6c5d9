/*
 * Lists, comma separated, the columns an update statement sets to null, either directly or through
 * a reference whose value is null or missing; any other source gives an empty string.
 */
package BelriVel;

public class MissingFieldCollector {
  public String collectMissingFields(RecordSource source) throws OperationException {    
    
    StringBuffer missingFields = new StringBuffer(200);
 
    if (source instanceof UpdateStatement) {
      UpdateStatement us = (UpdateStatement)source;
          
      for (ColumnSet columnSet: us.getColumns()) {

	boolean null_val = false;

	if (columnSet.isNull()) {
	  null_val = true;			
	} else if (columnSet.isReference()) {
	  ExprNode t = columnSet.getValue();
	  if (t == null || t.isNull()) {
	    null_val = true;
	  }
	}
	
	if (null_val) {					
	  // Commas go only between names, for example "A,B".
	  if (missingFields.length() > 0) {
	    missingFields.append(",");
	  }
	  
	  missingFields.append(columnSet.getName());
	}
      } 
    }
    return missingFields.toString();
  }
}
