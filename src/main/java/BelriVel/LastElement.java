/*
 * A script command for a "last" tag. It may sit only directly inside a call or enum element and
 * takes no attributes. When run, it executes its child commands in order between the context's
 * enter and push and the pop in finally.
 */
package BelriVel;

import java.util.Enumeration;

public class LastElement implements Command {

  static final TagNames LAST_DEFINITION = new TagNames("last", "rsb:last", "api:last", "arc:last");
  private String tagName = null;
  private ElementNode element;

  public LastElement(ElementNode node) throws ParseException {
      element = node;
      tagName = LAST_DEFINITION.resolveTagName(element);

    
      // The parent's command is created first so that its type can be checked below.
      CommandFactory.createCommand(element.parent());
      if (!(element.parent().command instanceof CallElement) && ! (element.parent().command instanceof EnumElement)) {
        throw new ParseException(getTagName(), getTagName()+" can only be within "+TagNames.qualify(getTagName(),"call")+" or "+TagNames.qualify(getTagName(),"enum")+".",element);
      }

      if (node.attributes != null && node.attributes.size() != 0) 
        throw new ParseException(getTagName(), getTagName()+" should not have any attributes.", element);
    
  }
  
 
  @Override
  public void execute(ScriptExecutionContext context) throws EngineException {
    context.enter(element.line);
    context.push(this);
    try {
      Enumeration e = element.children().elements();
      

      // Children are run in document order, and those without a command are skipped.
      while (e.hasMoreElements()) {
        ElementNode child = (ElementNode)e.nextElement();

        Command command = (Command)child.command;
        
        if (command != null) {          
          command.execute(context);	
        }
        
      }

    } 
    catch (EngineException u) {
      // A failure is reported to the context and rethrown; pop still runs in finally.
      context.fail(this, u);	
      throw u;
    }
    finally {
      context.pop(this);
    }
    
  }
 
  public String getTagName() {
    return tagName;
  }
}
