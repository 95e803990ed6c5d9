package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

/** The SoapResponseReader under the names UserAvailability's handler uses: writer sets values, buffer is the path. */
public class XmlHandler extends SoapResponseReader {
    /**
     * Field initializers run after the superclass constructor, so these hold the collector and
     * path objects it left in those fields.
     */
    protected Collector writer = collector;
    protected StringBuilder buffer = currentPath;

    public XmlHandler(ActionContext context) {
        super(context);
    }

    public void setKeyMap(Hashtable paths) {
        setColumnMap(paths);
    }

    public void setSecondaryKeyMap(Hashtable paths) {
        setAggregateMap(paths);
    }

    public void setPaths(ArrayList paths) {
        setRowPaths(paths);
    }

    public void setResponse(String response) throws ServiceException {
        parse(response);
    }
}
