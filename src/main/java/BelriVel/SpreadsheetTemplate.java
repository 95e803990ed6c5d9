package BelriVel;

/** A template named by template:// or a spreadsheet file; the same as TemplateSource. */
public class SpreadsheetTemplate extends TemplateSource {

    public SpreadsheetTemplate(String path, String directory) {
        super(path, directory);
    }

    public void loadFile() throws EngineException {
        load();
    }
}
