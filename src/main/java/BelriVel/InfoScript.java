/*
 * Turns an info element into an OperationInfo script. The constructor sorts the element's
 * attributes into known settings or "other:" extras, rejects anything else, and rebuilds a script
 * wrapper element carrying those settings plus the element's text. execute then sets the root name
 * on the execution context, visits this command and finishes it, in that order.
 */
package BelriVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class InfoScript implements Command
{
  /**
   * Tag names recognized for the info keyword; scriptName is resolved from the node against them.
   */
  static final TagNames INFO_TYPE = new TagNames("info", "rsb:info", "api:info", "arc:info");
  private String scriptName = null;

  private OperationInfo script = null;

  private ElementNode config;

  public InfoScript(ElementNode node) throws ParseException
  {
    config = node;
    scriptName = INFO_TYPE.resolveTagName(config);

    // API specific settings.
    String description = "", keywords = "", title = "", treatAs = "list", url = "", properties = "";
    // Expected to be just true & false, -1 means not currently set
    int validate = -1;
    String compileOptions = "";
    String connection = "";
    String restrictUser = "";
    String restrictRole = "";
    
    Hashtable otherAtts = new Hashtable();

    CommandFactory.createCommand(config.getParent());
    
    Enumeration enm = config.attributes.elements();

    while (enm.hasMoreElements())
    {
      Attribute attr = (Attribute) enm.nextElement();
      String name = attr.getName();
      String value = attr.getValue();

      // desc, title and url match by case-sensitive prefix, prop by case-insensitive prefix, and
      // the rest by whole name ignoring case. The name checks run before the type check, so an
      // other-typed attribute named keywords still sets keywords.
      if (name.startsWith("desc"))
      {
        description = value;
      }
      else if (name.startsWith("title"))
      {
        title = value;
      }
      else if (name.startsWith("url"))
      {
        url = value;
      }
      else if (name.toLowerCase().equals("treatas"))
      {
        treatAs = value;
      }
      else if (name.toLowerCase().equals("keywords"))
      {
        keywords = value;
      }
      else if (name.toLowerCase().startsWith("prop"))
      {
        properties = value;
      }
      else if (name.toLowerCase().equals("validate"))
      {
        // Any value other than "true" in any case, such as "yes", gives 0 and is written back as
        // "false".
        validate = value.toLowerCase().equals("true") ? 1 : 0;
      }
      else if (name.toLowerCase().equals("compileoptions"))
      {
        compileOptions = value;
      }
      else if (name.toLowerCase().equals("connection"))
      {
        connection = value;
      }
      else if (name.toLowerCase().equals("restrictuser"))
      {
        restrictUser = value;
      }
      else if (name.toLowerCase().equals("restrictrole"))
      {
        restrictRole = value;
      }
      else if(attr.getType().equals("other"))
      {
        // Unrecognised attributes are kept only when their type is "other", stored under an
        // "other:" prefix; anything else aborts parsing.
        otherAtts.put("other:"+name, value);
      }
      else
      {
        throw new ParseException(getScriptName(), "Attribute " + name + " is not recognized by Info keyword.", config);
      }
    }

    StringBuilder builder = new StringBuilder();
    // Each following append closes the previous attribute's quote and opens the next. Attributes
    // therefore come out in this fixed order, followed by the extras in Hashtable key order.
    builder.append("<rsb:script xmlns=\"").append ("http://www.scripts.example/ns?ScriptOps/v2/").append ("\" xmlns:api=\"").append("http://www.scripts.example/ns?ScriptOps/v2/").append ("\" xmlns:rsb=\"").append("http://www.scripts.example/ns?ScriptOps/v2/"). append("\" xmlns:other=\"http://apis.example/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" >");
    builder.append("<").append(getScriptName()).append(" description=\"").append(description);
    builder.append("\" keywords=\"").append(keywords);
    builder.append("\" title=\"").append(title);
    builder.append("\" treatas=\"").append(treatAs);
    builder.append("\" url=\"").append(url);
    builder.append("\" properties=\"").append(properties);
    builder.append("\" compileoptions=\"").append(compileOptions);
    builder.append("\" connection=\"").append(connection);
    builder.append("\" restrictuser=\"").append(restrictUser);
    builder.append("\" restrictrole=\"").append(restrictRole);
    
    Enumeration otherAttsEn = otherAtts.keys();
    while(otherAttsEn.hasMoreElements())
    {
      String key = (String)otherAttsEn.nextElement();
      builder.append("\" ").append(key).append("=\"").append((String)otherAtts.get(key));
    }
    
    // Closes the last open attribute value.
    builder.append("\" ");
    // validate stays -1 unless the attribute was present, so it is written only when given.
    if (validate != -1)
    {
      builder.append("validate=\"").append(validate == 1 ? "true" : "false").append("\" ");
    }
    builder.append(">");

    script = new OperationInfo(getScriptName(), ScriptUtils.toText(config.script.connectionString));
    // The body text is passed only when non-empty, otherwise null; the closing pieces produce "</"
    // + name + "></rsb:script>".
    script.addContent(builder.toString(), config.text != null && config.text.length() > 0 ? config.text.toString() : null, "</", getScriptName(), "></rsb:script>");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(ScriptExecutionContext ctx) throws EngineException
  {
    // The root name is set before visiting, and finish follows visit.
    ctx.setConfig(config.rootName);
    ctx.visit(this);
    ctx.finish(this);
  }

  /**
   * Gets the script.
   *
   * @return as script
   */
  public OperationInfo getScript()
  {
    return script;
  }

  /**
   * Gets the script name.
   *
   * @return the script name
   */
  public String getScriptName()
  {
    return scriptName;
  }

}
