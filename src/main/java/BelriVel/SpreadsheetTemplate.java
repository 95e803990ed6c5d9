package BelriVel;
import java.io.InputStream; public class SpreadsheetTemplate extends TemplateSource { public SpreadsheetTemplate(String p, String d){super(p,d);} public void loadFile() throws EngineException {} }
