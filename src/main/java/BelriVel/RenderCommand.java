package BelriVel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/** The render keyword: runs a template, from a file or from text, with its input and output items. */
public class RenderCommand implements ChildElementVisitor, Command, TextReceiver
{
	// template syntax
	static final TagNames RENDER_NAME = new TagNames("render", "rsb:render", "api:render", "arc:render");

	// module attributes
	private String templateName = null;
	private ElementNode request;
	private DynamicString templateExpr = null;

	private DynamicString templateDataExpr = null;
	private DynamicString inputExpr;
	private DynamicString outputExpr;
	private DynamicString toExpr;
	private DynamicString saveAsExpr = null;
	FinallyCommand finallyBlock = null;
	private Vector catchHandlers = new Vector();

	// variables
	private String errorMessage = null;
	private EngineException pendingError = null;
	private DataMap inputItem = new DataMap("rsb:render input item");
	private String onErrorMode = null;
	private String baseDir = null;
	
	private boolean runLocal = true;

	public RenderCommand(ElementNode request) throws ParseException
	{
		this.request = request;
		// The tag name as written (render, rsb:render, api:render or arc:render), used in error
		// messages.
		templateName = RENDER_NAME.resolveTagName(request);

		baseDir = this.request.script.directory;

		catchHandlers = new Vector();

		// parse parameters
		Enumeration e = request.attributes.elements();
		while (e.hasMoreElements())
		{
			Attribute a = (Attribute) e.nextElement();
			String key = a.getName();
			String value = a.getValue();

			// templatedata must be tested before the "template" prefix below, which would
			// otherwise take it.
			if (key.equalsIgnoreCase("templatedata"))
			{
				this.templateDataExpr = new DynamicString(value, this.request);
			}
			else if (key.equalsIgnoreCase("in") || key.equalsIgnoreCase("input"))
			{
				this.inputExpr = new DynamicString(value, this.request);
			}
			else if (key.equalsIgnoreCase("out") || key.equalsIgnoreCase("output"))
			{
				this.outputExpr = new DynamicString(value, this.request);
			}
			else if (key.equalsIgnoreCase("to"))
			{
				this.toExpr = new DynamicString(value, this.request);
			}
			else if (key.equalsIgnoreCase("saveas"))
			{
				this.saveAsExpr = new DynamicString(value, this.request);
			}
			else if(key.startsWith("runlocal"))
			{
				// Matched by prefix. Only "true" or "1", in any case, keep it on; any other value
				// turns it off.
				runLocal = value.toLowerCase().equals("true") || value.toLowerCase().equals("1");
			}
			else if (key.equalsIgnoreCase("onerror"))
			{
				onErrorMode = value;
			}
			else if (key.toLowerCase().startsWith("template"))
			{
				// Any other key starting with "template", in any case, sets the template.
				this.templateExpr = new DynamicString(value, this.request);
			}
			else
			{
				throw new ParseException(this.getTemplateName(), "Unknown keyword parameter " + key + ".", this.request);
			}
		}

		// One of template or templatedata is required. resolveTemplate uses templatedata when both
		// are given.
		if (this.templateExpr == null && templateDataExpr == null)
		{
			throw new ParseException(this.getTemplateName(), "The parameter template must be specified.", this.request);
		}

		if (this.errorMessage != null)
		{
			throw new ParseException(this.getTemplateName(), this.errorMessage, this.request);
		}
	}

	@Override
	public void execute(ScriptExecutionContext ctx) throws EngineException
	{
		ctx.setCurrentLine(this.request.line);
		ctx.enter((Command) this);

		try
		{
			render(this, ctx);
		}
		catch (EngineException caught)
		{
			// The error is reported here and then rethrown to the caller.
			ctx.reportError(this, caught);
			throw caught;
		}
		finally
		{
			// Runs on every path, pairing with enter.
			ctx.exit((Command) this);
		}
	}

	public static void render(RenderCommand renderer, ScriptExecutionContext ctx) throws EngineException
	{
		ScriptExecutionContext newCtx;

		ScriptExecutionContext oldCtx = ctx;
		Operation layout = null;
		OutputStream output = null;

		try
		{
			// find the template
			layout = renderer.resolveTemplate(ctx);

			// More than 200 templates on the call stack is taken as templates calling each other
			// in a cycle.
			if (ctx.engine.callStack.size() > 200)
			{
				throw new ParseException(renderer.getTemplateName(), "Unable to render template because scripts circular references.", renderer.request);
			}

			// saveas writes to a file. to or onerror=clear buffer the output. Otherwise the output
			// goes straight to the caller's stream.
			if (renderer.saveAsExpr != null)
			{
				String templateOutputPath = ScriptUtils.resolvePath(ctx, renderer.baseDir, renderer.saveAsExpr.evaluate(ctx));

				try
				{
					output = new FileOutputStream(templateOutputPath);
				}
				catch (FileNotFoundException fnfe)
				{
					throw new ParseException(renderer.getTemplateName(), "Unable to render template because: " + fnfe.getMessage() + ".", renderer.request);
				}

				newCtx = ctx.createChild(renderer, null, output);
			}
			else if (renderer.toExpr != null || (renderer.onErrorMode != null && OsUtils.matchesIgnoreCase(renderer.onErrorMode, "clear")))
			{
				// The to attribute can be set to allow the layout to assign its results
				// to a parent's request output parameter instead of as response to client.
				output = new ByteArrayOutputStream();
				// Buffered text reaches the caller only after the template runs without an
				// exception. With onerror=clear a failed run writes nothing.
				newCtx = ctx.createChild(renderer, null, output);
			}
			else
			{
				newCtx = ctx.createChild(renderer, null, oldCtx.getOutputStream());
			}

			// copy inherited state from the calling context
			newCtx.engine = oldCtx.engine;

			newCtx.accessControl = oldCtx.accessControl;

			// Pool items present in the caller are shared by reference with the child. Both
			// contexts now have the same engine, so the bound and the reads agree.
			for(int i=0;i<newCtx.engine.poolIds.size();i++){
				String id = (String) oldCtx.engine.poolIds.get(i);
				if (oldCtx.items.get(id) != null){
					newCtx.items.put(id, oldCtx.items.get(id));
				}
			}

			DataMap rootInputItem = newCtx.createItem("_input");
			// _input takes the command's own inputItem first, then each named input item in list
			// order.
			rootInputItem.addAll(renderer.inputItem);

			if (renderer.inputExpr != null)
			{
				String inputExprValue = OsUtils.normalize(renderer.inputExpr.evaluate(ctx));
				Vector ids = ScriptUtils.splitList(inputExprValue, null);
				for (int i = 0; i < ids.size(); i++)
				{
					// Input items are looked up in the calling context. A missing one is a parse
					// error.
					DataMap item = ctx.findItem((String) ids.elementAt(i));
					if (item == null)
					{
						throw new ParseException(renderer.getTemplateName(), "Item " + (String) ids.elementAt(i) + " used as an input item does not exist.", renderer.request);
					}

					rootInputItem.addAll(item);
				}
			}

			if (renderer.outputExpr != null)
			{
				String outputExprValue = OsUtils.normalize(renderer.outputExpr.evaluate(ctx));
				Vector ids = ScriptUtils.splitList(outputExprValue, null);
				for (int i = 0; i < ids.size(); i++)
				{
					// Output items are shared, not copied, so the template writes into the
					// caller's items. Names that are not found are skipped.
					DataMap item = oldCtx.getItem((String) ids.elementAt(i));
					if (item != null) newCtx.items.put(item.name, item);
				}
			}

			// Pushed before the run and popped in the finally below, so the stack depth counts
			// nesting.
			ctx.engine.callStack.push(layout.getSource());
			try
			{
				// run the template
				ScriptUtils.run(layout, newCtx);

				if (output instanceof ByteArrayOutputStream)
				{
					byte[] b = ((ByteArrayOutputStream) output).toByteArray();
					try
					{
						if (b != null && b.length > 0)
						{
							// With onerror=clear and no to, the buffer is written to the caller's
							// output.
							if (renderer.toExpr == null)
							{
								oldCtx.getOutputStream().write(b);
							}
							else
							{
								String toStr = renderer.toExpr.evaluate(ctx);
								int i = -1;
								i = toStr.indexOf('.');

								DataMap dtm = null;
								String preloadedData = null;
								// "item.attr" sets attr on that item. A name with no dot, or with
								// the dot first, sets the whole name on the default item. Example:
								// "out.body" sets body on item out.
								if (i > 0)
								{
									dtm = ctx.getItem(toStr.substring(0, i));
									toStr = toStr.substring(i + 1);
								}
								else
								{
									dtm = ctx.getDefaultItem();
								}
								// The buffered bytes are decoded as UTF-8.
								dtm.setAttribute(toStr, Utf8Codec.decode(b));
							}
						}
					}
					catch (Exception fnfe)
					{
						throw new ParseException(renderer.getTemplateName(), ExceptionUtils.getMessage(fnfe), renderer.request);
					}
				}

			}
			catch (StopException stop)
			{
				// discard
			}
			catch (EngineException ex)
			{
				boolean caught = false;

				try
				{
					// Catch handlers run in the calling context.
					caught = renderer.handleCatch(ex, ctx);
				}
				catch (EngineException handlerEx)
				{
					// An error thrown by a handler replaces the original error.
					renderer.pendingError = handlerEx;
				}

				// An uncaught error is held and rethrown after the finally block runs.
				if (!caught && renderer.pendingError == null)
				{
					renderer.pendingError = ex;
				}
			}
			finally
			{
				// Popped before the finally block runs.
				ctx.engine.callStack.pop();

				try
				{
					renderer.runFinally(ctx);
				}
				finally
				{
					// The held error is thrown even when runFinally throws, and it replaces that
					// exception. It is cleared first, so the next render of this command starts
					// without it.
					if (renderer.pendingError != null)
					{
						EngineException e = renderer.pendingError;
						renderer.pendingError = null;
						throw e;
					}
				}
			}

		}
		finally
		{
			// Closes the file or buffer on every path, ignoring close errors. When writing to the
			// caller's stream, output is null, so that stream stays open.
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException ioe)
				{ /* ignore */
				}
			}
		}
	}

	protected void runFinally(ScriptExecutionContext ctx) throws EngineException
	{
		if (this.finallyBlock != null)
		{
			this.finallyBlock.execute(ctx);
		}
	}

	protected boolean handleCatch(EngineException ex, ScriptExecutionContext ctx) throws EngineException
	{
		boolean caught = false;
		for (int i = 0; i < catchHandlers.size(); i++)
		{
			// execute each handler, if caught == false
			CatchElement handler = (CatchElement) catchHandlers.elementAt(i);
			// Other errors are wrapped, keeping their code and message.
			handler.setException(ex instanceof ExchangeException ? (ExchangeException) ex : new ExchangeException(ex.getCode(), ex.getMessage(), ex));
			handler.execute(ctx);
			// The first handler that catches the error stops the loop.
			if (handler.isCaught())
			{
				caught = true;
				break;
			}
		}
		return caught;
	}

	private Operation resolveTemplate(ScriptExecutionContext ctx) throws EngineException
	{
		String layoutPath;
		Operation layout = null;

		if (templateDataExpr != null)
		{
			// Inline template text is parsed again on every render.
			String templateData = templateDataExpr.evaluate(ctx);
			layout = new ScriptParser(null);
			ScriptUtils.parse((ScriptParser) layout, baseDir, null, templateData, null, null);
		}
		else
		{
			String servicesPath = baseDir;
			layoutPath = templateExpr.evaluate(ctx);
			boolean fromCache = false;
			if (layoutPath.startsWith("template://"))
			{
				fromCache = true;
				layoutPath = layoutPath.substring("template://".length());
			}
			
			if(layoutPath.startsWith("compiled://"))
			{
				layoutPath = layoutPath.substring("compiled://".length());
			}

			// Variables in the path are expanded from inputItem after the prefixes are removed.
			layoutPath = ScriptUtils.expandVariables(layoutPath, inputItem);
			
			// attempt to work out if this is an xlsx template file even if the template uri scheme is not used.
			if(!fromCache && layoutPath != null && (layoutPath.endsWith(".xlsx") || layoutPath.endsWith(".xltx")))
				fromCache = true;

			// The path as written, before resolution, is kept for the not-found message.
			String originalLayoutPath = layoutPath;

			// A path with ~ anywhere in it resolves against the home directory. Otherwise it
			// resolves against the script's directory.
			if (layoutPath.indexOf('~') != -1)
			{
				layoutPath = ScriptUtils.resolveHomePath(ctx, layoutPath);
			}
			else if (servicesPath != null)
			{
				layoutPath = ScriptUtils.resolvePath(ctx, servicesPath, layoutPath);
			}
			// With runlocal off, the template's own directory becomes the base given to the
			// loaders, instead of the calling script's directory.
			if(!runLocal)
			{
				servicesPath = ScriptUtils.getParentDirectory(layoutPath);
			}

			if (fromCache)
			{
				// A resource the context can open is loaded from that stream, with the template's
				// parent directory as base. Otherwise it is loaded from the file.
				InputStream templateStream = ctx == null ? null : ctx.openResource(layoutPath);

				if (templateStream != null)
				{
					layout = new SpreadsheetTemplate(layoutPath, new File(layoutPath).getParent());
					((SpreadsheetTemplate) layout).load(templateStream);
				}
				else
				{
					layout = new SpreadsheetTemplate(layoutPath, servicesPath);
					((SpreadsheetTemplate) layout).loadFile();
				}
			}
			else
			{
				// loadPrecompiled runs before the cache only when this flag is on. It is tried
				// again after a cache miss.
				if (FeatureFlags.isEnabled(1))
				{
					layout = ScriptUtils.loadPrecompiled(ctx, layoutPath, servicesPath);
				}

				if (layout == null)
				{
					layout = ScriptUtils.loadCached(ctx, layoutPath, servicesPath, layoutPath);
				}

				if (layout == null)
				{
					layout = ScriptUtils.loadPrecompiled(ctx, layoutPath, servicesPath);
				}

				// parse the layout
				if (layout == null)
				{
					ScriptParser sp = new ScriptParser(layoutPath, servicesPath);
					// Checked before parsing, so the message shows the path as it was written.
					if (!sp.scriptExists()) {
						throw new EngineException("rsb:parse", "The file '" + originalLayoutPath + "' does not exist." );
					}
					ScriptUtils.parseFile(sp);
					layout = sp;
				}
			}
		}

		return layout;
	}

	@Override
	public void visit(ElementNode subRequest) throws ParseException
	{

		if (subRequest.command instanceof CatchElement)
		{
			// persist the catch element for use during execution
			this.request.retain(subRequest);
			this.catchHandlers.addElement(subRequest.command);

		}
		else if (subRequest.command instanceof FinallyCommand)
		{
			// At most one finally block is allowed.
			if (this.finallyBlock != null)
			{
				throw new ParseException(TagNames.qualify(this.getTemplateName(), "script"), TagNames.qualify(this.getTemplateName(), "finally") + " can not be repeated within a " +
						TagNames.qualify(this.getTemplateName(), "script") + " section.", this.request);
			}
			this.finallyBlock = (FinallyCommand) subRequest.command;
			this.request.retain(subRequest);
		}
		else
		{
			// Any other child is only recorded here. Only catch and finally children are kept.
			this.errorMessage = "Only " + TagNames.qualify(this.getTemplateName(), "catch") + " or " + TagNames.qualify(this.getTemplateName(), "finally") + " may be used within " +
					this.getTemplateName() + ".";
		}
	}

	@Override
	public void appendText(ScriptExecutionContext ctx, DataMap text) throws EngineException
	{
	}

	public String getTemplateName()
	{
		return this.templateName;
	}
}
