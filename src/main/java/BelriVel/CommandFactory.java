/*
 * Turns a parsed element node into its command object. It tests the node's keyword against each
 * command type's keyword matcher in a fixed order, and the first match wins, so a name accepted by
 * two matchers goes to the earlier branch. A node that already holds a command yields null instead
 * of a second object. Keywords that no built-in matcher accepts fall through to the engine's cache
 * of registered operations, and anything else raises ParseException. After the command is stored
 * on the node, the parent's command is told about the child if it is a ChildElementVisitor, so a
 * parent sees its children in the order createCommand is called on them.
 */
package BelriVel;

import java.util.Enumeration;

public class CommandFactory {
    
    
    /**
     * Resolves the command for the given element node and caches it on the node.
     * @param _element
     * @return the new command, or null if the element already had one
     * @throws ParseException if the keyword is not recognized
     */
    public static Command createCommand( ElementNode _element ) throws ParseException {
        
        // Every branch below either assigns this or throws, so past the early return the value
        // that is stored and returned is never null.
        Command nodeResult = null;
        // Dispatch matches on getKeyword(), while the scheme check and its message use
        // getElementName(), so the two checks can see different strings for the same node.
        String elementName = _element.getKeyword();
        // Checked before validation, so a node that was already handled returns null without
        // throwing, whatever its name.
        if ( _element.command != null ) {
                //the element was already parsed
                return null;
        }
        //check validity of property
        if ( !TagNames.hasKnownScheme( _element.getElementName() )  ) {
                // Rejects the node before any keyword matching when TagNames knows no scheme for
                // its element name; this message quotes the element name, not the keyword.
                throw new ParseException ( "rsb:parse", "Could not recognize the keyword '" + _element.getElementName() + 
                                "'. Please verify the keyword name.", _element );
        }
        //rules
        if ( InfoScript.INFO_TYPE.matches( elementName) ) {
                //handles <info> element nodes
                nodeResult = new InfoScript( _element);
        } else if ( SetcCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new SetcCommand( _element );
        } else if ( AssignCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new AssignCommand( _element );
        } else if ( UnsetCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new UnsetCommand( _element );
        } else if ( CallElement.ACTION_TYPE.matches( elementName) ) {
                nodeResult = new CallElement( _element );
        } else if ( IncludeCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new IncludeCommand( _element );
        } else if ( EnumElement.ENUM_TYPE.matches( elementName) ) {
                //handles ENUMERATE node
                nodeResult = new EnumElement( _element );
        } else if ( CheckCommand.KEYWORDS.matches( elementName) ) { 
                nodeResult = new CheckCommand( _element );
        } else if ( LastElement.LAST_DEFINITION.matches( elementName) ) {
                //handles LAST node
                nodeResult = new LastElement( _element );
        } else if ( TryCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new TryCommand( _element );
        } else if ( ThrowCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ThrowCommand( _element );
        } else if ( ContinueCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ContinueCommand( _element );
        } else if ( IncludeDirective.TAG_NAMES.matches( elementName) ) {
                nodeResult = new IncludeDirective( _element );
        } else if ( MapCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new MapCommand( _element );
        } else if ( CaseCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new CaseCommand( _element );
        } else if ( SelectElement.selectTokens.matches( elementName) ) {
                //handles SELECT node
                nodeResult = new SelectElement( _element );
        } else if ( DefaultCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new DefaultCommand( _element );
        } else if ( RenderCommand.RENDER_NAME.matches( elementName) ) {
                nodeResult = new RenderCommand( _element);
        } else if ( ElseClause.ELSE_KEYWORD.matches( elementName) ) {
                //handles ELSE node
                nodeResult = new ElseClause( _element );
        } else if ( EqualsCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new EqualsCommand( _element );
        } else if ( ExistsCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ExistsCommand( _element );
        } else if ( MatchCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new MatchCommand( _element );
        } else if ( NotEqualsCondition.NOTEQUALS_TYPE.matches( elementName) ) {
                nodeResult = new NotEqualsCondition( _element);
        } else if ( IfTag.tagDescriptor.matches( elementName) ) {
                nodeResult = new IfTag( _element);
        } else if ( ScriptCommand.KEYWORDS.matches( elementName) ) {			
                nodeResult = new ScriptCommand( _element);
        } else if ( FirstCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new FirstCommand( _element );
        } else if ( ScopeElement.SCOPE_TYPE.matches( elementName) ) {
                nodeResult = new ScopeElement( _element);
        } else if ( SplitCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new SplitCommand( _element);
        } else if ( CatchElement.DEFINITION.matches( elementName) ) {
                nodeResult = new CatchElement( _element);
        } else if ( BreakElement.NAMES.matches( elementName) ) {
                nodeResult = new BreakElement( _element);
        } else if ( FeedElement.PUSH_TAG.matches( elementName ) ) {
                // A push tag with any attribute whose name starts with "op" in any case, such as
                // "OpName" or "operation", becomes an op-mode CallElement; with no such attribute,
                // for example only "name" and "value", it becomes a FeedElement.
                boolean hasSimpleInsert = false;
                // Walks the attributes in the order their enumeration returns them; only the
                // presence of a match matters, not which attribute it is.
                for ( Enumeration tokens = _element.attributes.elements(); tokens.hasMoreElements(); ) {
                        Attribute currentAt = (Attribute)tokens.nextElement();
                        //if it's an OP attribute, we'll assume that it is an ACTION
                        if ( currentAt.getName().toLowerCase().startsWith( "op" ) ) {
                            // One matching attribute is enough, so the loop stops at the first
                            // one.
                            hasSimpleInsert = true;
                            break;
                        }
                }
                if ( hasSimpleInsert ) {
                    CallElement operationNode = new CallElement( _element );
                    // Op mode marks this CallElement apart from one built by the ACTION_TYPE
                    // branch, though both share the same class.
                    operationNode.setOpMode( true );
                    nodeResult = operationNode;  
                } else {
                    nodeResult = new FeedElement( _element );
                }
        } else if ( ReturnCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ReturnCommand( _element);
        } else if ( EvalCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new EvalCommand( _element);
        } else if ( CommentCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new CommentCommand( _element);
        } else if ( ImportCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ImportCommand( _element);
        } else if ( ForEachCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new ForEachCommand( _element);
        } else if ( ValidationElement.VALIDATE_TAG.matches( elementName) ) {
                nodeResult = new ValidationElement( _element);
        } else if ( PrintCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new PrintCommand( _element);
        } else if ( FinallyCommand.KEYWORDS.matches( elementName) ) {
                nodeResult = new FinallyCommand( _element);
        } else {
                // Reached only when no built-in matcher accepts the keyword, so a registered
                // operation whose name also matches a built-in keyword is never chosen here; the
                // cache is looked up by the keyword.
                if ( RsbEngine.getCache().containsKey( elementName ) ) {
                        //registered operations are checked last, after all keywords
                        nodeResult = new RegisteredOperationCommand( _element);
                } else {
                        // Unlike the scheme check above, this message quotes the keyword rather
                        // than the element name.
                        throw new ParseException ( "rsb:parse", "Could not recognize the keyword '" + elementName + 
                                        "'. Please verify the keyword name.", _element );
                }
        }
        //save the parsed command on the element
        _element.command = nodeResult;
        // The command is saved on the node first, so the parent's visitor sees the child with its
        // command already set. A root node with no parent, or a parent whose command is null or
        // not a visitor, notifies no one.
        if ( _element.getParent() != null 
                && ( _element.getParent().command instanceof ChildElementVisitor ) ) {
                ( (ChildElementVisitor)_element.getParent().command ).visit( _element);
        }
        // Returns the same object that is now cached on the node, so a later call for this node
        // returns null instead of building it again.
        return nodeResult;
    }
}
