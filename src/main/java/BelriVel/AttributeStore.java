package BelriVel;
import java.util.Vector;
public interface AttributeStore { String getName(); String[] getNames(); Vector getValues(String name) throws CodedException; void setValue(String name, String value) throws EngineException; }
