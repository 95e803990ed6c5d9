/*
 * Writes an RSS 2.0 feed in pieces: each call appends XML to a buffer, and flushOutput sends it as
 * UTF-8 to output, or else to the context's stream, then empties the buffer. The first of
 * writeItem, finish or writeError writes the root element, the channel opening, list info,
 * operation XML and channel properties, guarded by headerWritten. visit sets the channel
 * properties and current operation that the header uses, so it has to run before the first write
 * to affect it. finish closes the channel and root elements, so it must come last.
 */
package BelriVel;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class RssWriter
  implements ExecutableOperation
{
  private boolean headerWritten = false;
  /**
   * If set before the header is written, it takes precedence over the context's data map.
   */
  public DataMap channelProperties = null;
  /**
   * Used in preference to the context's output stream.
   */
  public java.io.OutputStream output = null;
  private StringBuffer buffer = new StringBuffer();
  private OperationInfo currentOperation = null;
  private NamespaceHelper namespaceHelper = new NamespaceHelper();
  /**
   * Maps each declared prefix to its declaration text, so each prefix is declared only once and
   * RowWriter and toXmlAttributes can reuse the declarations.
   */
  private Hashtable namespaceDecls = new Hashtable();

  public RssWriter()
  {
  }

  private void writeListInfo(DataMap cmdParams)
  {
    // With no command parameters, no list info is written at all.
    if (cmdParams == null)
      return;

    this.buffer.append("<ls:treatAs>list</ls:treatAs>\n");
    this.buffer.append("<ls:listinfo>\n");

    Vector keys = cmdParams.getKeys("*");
    for (int i = 0; i < keys.size(); i++)
    {
      String namespaceQualifiedKey = (String)keys.elementAt(i);
      // Keys without a prefix, or whose prefix has no namespace URI, are skipped; x:title with x
      // bound writes a sort entry labelled title.
      int firstIndex = namespaceQualifiedKey.indexOf(':');
      if (firstIndex == -1) {
        continue;
      }
      String namespacePrefix = namespaceQualifiedKey.substring(0, firstIndex); String namespaceUri = null;
      String localName = null;
      namespaceUri = cmdParams.getNamespaceUri(namespacePrefix);
      if (namespaceUri == null) {
        continue;
      }
      localName = namespaceQualifiedKey.substring(firstIndex + 1);
      this.buffer.append("<ls:sort ns=\"" + namespaceUri + "\" label=\"" + localName + "\" RSBCXMLElement=\"" + localName + "\"/>\n");
    }
    this.buffer.append("</ls:listinfo>\n");
  }

  private void writeHeader(ScriptExecutionContext params, DataMap cmdParams)
  {
    this.headerWritten = true;
    this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    this.buffer.append("<rss version=\"2.0\" ");
    this.buffer.append("xmlns:rsb=\"http://www.feedgen.example/ns?Ops/v2/\" ");
    this.buffer.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
    this.buffer.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
    // The built-in prefixes are recorded so that channel properties using them are not declared
    // again.
    this.namespaceDecls.put("rsb", "xmlns:rsb=\"http://www.feedgen.example/ns?Ops/v2/\"");
    this.buffer.append("xmlns:x=\"http://www.feedgen.example/ns?Ops/v2/anonymous/\" ");
    this.namespaceDecls.put("x", "xmlns:x=\"http://www.feedgen.example/ns?Ops/v2/anonymous/\"");
    this.namespaceDecls.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\"");
    this.namespaceDecls.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

    if ((params != null) && (this.channelProperties == null))
      this.channelProperties = params.getDataMap();
    if (this.channelProperties != null)
    {
      this.channelProperties.putDefault("rss:generator", ScriptUtils.escapeXml("FeedGen - http://www.feedgen.example"));
      HashMap hash = this.channelProperties.getEntries();
      Enumeration keys = ScriptUtils.enumerate(hash);
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        String namespaceUri = (String)hash.get(key);
        // Each entry is passed to namespaceHelper as a prefix and URI, and its declaration is
        // appended only for a key not yet declared.
        this.namespaceHelper.addNamespace(key, namespaceUri);
        if(this.namespaceDecls.get(key)==null)
        {
          this.namespaceDecls.put(key,  this.namespaceHelper.declaration);
          this.buffer.append(" " + this.namespaceHelper.declaration);
        }
      }

      this.buffer.append(ScriptUtils.toXmlAttributes(this.channelProperties, this.namespaceDecls, false));
    }
    if (cmdParams != null)
      this.buffer.append(ScriptUtils.toXmlAttributes(cmdParams, this.namespaceDecls, false));
    this.buffer.append(">");
    this.buffer.append("<channel>\n");

    // An explicit rss:treatas writes list info only when it equals list, and is then cleared;
    // without it, list info is written whenever command parameters exist.
    if ((this.channelProperties != null) && (this.channelProperties.findValue("rss:treatas", false) != null))
    {
      if (this.channelProperties.getString("rss:treatas", false).equals("list"))
        writeListInfo(cmdParams);
      this.channelProperties.putValue("rss:treatas", (String)null);
    }
    else
    {
      writeListInfo(cmdParams);
    }

    if (this.currentOperation != null)
      this.buffer.append(this.currentOperation.toXml());

    if (this.channelProperties != null)
    {
      // Channel properties are rendered by RowWriter without its header; without them only a
      // generator element is written.
      RowWriter rowWriter = new RowWriter(this.namespaceDecls, true, this.channelProperties);
      rowWriter.includeHeader = false;
      this.buffer.append(rowWriter.render());
    }
    else
    {
      this.buffer.append("<generator>" + ScriptUtils.escapeXml("FeedGen - http://www.feedgen.example") + "</generator>");
    }
  }

  @Override
  public void writeItem(ScriptExecutionContext params, DataMap cmdParams)throws ExchangeException
  {
    if (!this.headerWritten)
    {
      writeHeader(params, cmdParams);
      this.headerWritten = true;
    }

    RowWriter rowWriter = new RowWriter(this.namespaceDecls, false, cmdParams);
    // Rows drop their header when the context is not buffered, and each item is flushed at once.
    if ((params != null) && (!(params.state.buffered)))
      rowWriter.includeHeader = false;
    this.buffer.append(rowWriter.render());
    flushOutput(params);
  }

  public void finish(ScriptExecutionContext params)throws ExchangeException
  {
    // Writing the header here lets a feed with no items still form a complete document.
    if (!this.headerWritten)
    {
      writeHeader(params, null);
      this.headerWritten = true;
    }

    this.buffer.append("</channel>\n");
    this.buffer.append("</rss>\n");
    flushOutput(params);
  }

  private void flushOutput(ScriptExecutionContext params)throws ExchangeException
  {
    try
    {
      java.io.OutputStream out = this.output;
      byte[] bytesData = Utf8Codec.encode(this.buffer.toString());

      // With neither stream, the encoded text is dropped, since the buffer is reset below either
      // way.
      if ((out == null) && (params != null) && (params.out != null))
        out = params.out;

      if (out != null) {
        out.write(bytesData);
        out.flush();
      }
      this.buffer = new StringBuffer();
    }
    catch (Exception e) {
      // Any write failure is rethrown as an ExchangeException that carries the stack trace in its
      // message.
      String errorCode = "rsb:rss_repsonse", message = "Unable to write RSS to the response." + "The write failed because of the following error." + ExceptionUtils.toStackTrace(e);

      throw new ExchangeException(errorCode, message);
    }
  }

  public void writeError(ScriptExecutionContext params, ExchangeException error)throws ExchangeException
  {
    // The concatenation turns a null message into the text null.
    String message = "" + error.getMessage();
    if (!this.headerWritten)
    {
      boolean newMessage = true;

      // Before the header exists, the error is also reported to the current sink at verbosity 501,
      // with any failure of that report ignored, and it becomes the channel title and description.
      ActiveSink activeSink = SinkRegistry.current();
      if ((activeSink != null) && (newMessage))
      {
        try
        {
          activeSink.sink().reportMessage(501, message);
        }
        catch (Exception ex)
        {
        }
      }

      if ((params != null) && (this.channelProperties == null))
        this.channelProperties = params.getDataMap();
      if (this.channelProperties == null) this.channelProperties = new DataMap();
      this.channelProperties.putValue("rss:title", "Error: " + message);
      this.channelProperties.putValue("rss:description", "Error Code: " + error.getCode() + " -- Error Description: " + message);

      writeHeader(params, null);
      this.headerWritten = true;
    }

    // The code and message elements are appended whether or not the header was already written.
    this.buffer.append("<rsb:ecode>" + ScriptUtils.escapeXml(error.getCode()) + "</rsb:ecode>");

    this.buffer.append("<rsb:emessage>" + ScriptUtils.escapeXml(message) + "</rsb:emessage>");
    flushOutput(params);
  }

  @Override
public void visit(ScriptExecutionContext params)throws ExchangeException
  {
    if (this.channelProperties == null)
      this.channelProperties = params.getDataMap();
    // The top of the command stack gives the operation; with an empty stack it is looked up by the
    // _opname channel property. params is dereferenced unconditionally.
    if (params.state.commandStack.size() > 0)
    {
      CommandFrame cmd = (CommandFrame)params.state.commandStack.peek();
      if (cmd != null)
        this.currentOperation = cmd.getOperation();
    }
    else
    {
      String opName = this.channelProperties.getString("_opname", false);
      if (opName != null)
        this.currentOperation = ((OperationInfo)params.state.operations.get(opName));
    }
  }
}
