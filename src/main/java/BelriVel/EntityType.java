package BelriVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** An entity or complex type of a CSDL schema: its properties (name to Edm or qualified type), keys and navigation properties. */
public class EntityType {
    public String name;
    public String alias;
    public LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    public List<String> keys = new ArrayList<String>();
    public List<NavigationProperty> navigationProperties = new ArrayList<NavigationProperty>();
}
