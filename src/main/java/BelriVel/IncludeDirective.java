/*
 * Implements an include tag that copies a file's bytes into the script's output stream. The
 * constructor requires a file or document attribute, kept as a dynamic expression. execute
 * brackets the work with enter and exit, and passes failures to the error handler before
 * rethrowing. includeFile evaluates and resolves the path at run time, then streams the file out
 * in chunks.
 */
package BelriVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class IncludeDirective
  implements Command
{
  static final TagNames TAG_NAMES = new TagNames("includec", "rsb:includec", "api:includec", "arc:includec");
  
  private ElementNode tag;
  
  private DynamicString fileExpr;
  private String tagName = null;
  private String basePath = null;
  
  
  public IncludeDirective(ElementNode tag) throws ParseException
  {
    this.tag = tag;
    this.tagName = TAG_NAMES.resolveTagName(tag);
    
    this.basePath = this.tag.script.directory;
    
    
    Enumeration e = this.tag.attributes.elements();
    while (e.hasMoreElements()) {
      Attribute attr = (Attribute)e.nextElement();
      String name = attr.getName();
      String value = attr.getValue();
      
      // Attribute names match by prefix, ignoring case, so "FileName" counts; a later match
      // replaces an earlier one and any other attribute is rejected.
      if ((name.toLowerCase().startsWith("file")) || (name.toLowerCase().startsWith("document")))
      {
        this.fileExpr = new DynamicString(value, this.tag);
      }
      else throw new ParseException(getTagName(), "Unknown attribute " + name + ".", this.tag);
    }
    if (this.fileExpr == null) {
      throw new ParseException(getTagName(), "Attribute 'file' must be specified for " + getTagName() + ".", this.tag);
    }
  }
  
  @Override
  public void execute(ScriptExecutionContext ec)
    throws ExecuteException
  {
    ec.setLine(this.tag.line);
    
    ec.enter(this);
    try {
      includeFile(this, ec);
    }
    catch (ExecuteException ex) {
      ec.handleError(this, ex);
      throw ex;
    }
    finally {
      ec.exit(this);
    }
  }
  
  public static void includeFile(IncludeDirective tag, ScriptExecutionContext ec) throws ExecuteException {
    OutputStream os = ec.getOutputStream();
    // Without an output stream nothing is included.
    if (os == null) return;
    InputStream fis = null;
    

    // Evaluated outside the try, so evaluation errors propagate unwrapped; a null or empty result
    // includes nothing.
    String relativePath = tag.fileExpr.evaluate(ec);
    try {
      if ((relativePath != null) && (!relativePath.equals(""))) {
        String basePath = tag.basePath;
        
        // A path containing '~' is expanded instead of being resolved against the script
        // directory, and either way it is then mapped to a physical path.
        if (relativePath.indexOf('~') != -1) {
          relativePath = ScriptUtils.expandTilde(ec, relativePath);
        }
        else if (basePath != null) {
          relativePath = ScriptUtils.resolveRelative(ec, basePath, relativePath);
        }
        relativePath = ScriptUtils.mapPath(ec, relativePath).path;
        try
        {
          fis = new FileOpener(ec).open(relativePath, "r", false);
          byte[] buffer = new byte[10240];
          int read; while ((read = fis.read(buffer, 0, 10240)) > 0) {
            // Each chunk of up to 10240 bytes passes through Utf8Codec.convert before being
            // written.
            os.write(Utf8Codec.convert(buffer, 0, read));
          }
          
          return;
        }
        finally
        {
          try
          {
            if (fis != null) fis.close();
          }
          catch (Exception localException1) {}

        }
      }
    }
    catch (Exception e)
    {
      // Any failure while opening or copying becomes a ParseException naming the path.
      throw new ParseException(tag.getTagName(), "Could not include file " + relativePath + ". " + ExceptionUtils.getMessage(e), tag.tag);
    }
  }
  
  public String getTagName()
  {
    return this.tagName;
  }
}
