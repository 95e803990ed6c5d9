package BelriVel;

public class PivotParser
{
  /**
   * Parses the source expression used as the 'FOR' clause of the PIVOT query.
   *
   * @param query The current select query.
   * @param reader The input stream reader.
   * @return The parsed list of column sets.
   * @throws Exception if an error occurs during parsing.
   */
  private static ExprList<ColumnSet> parseForSource(SelectQuery query, ExchangeStreamReader reader)
      throws Exception
  {
    // The start position is kept so the raw SQL can be re-sliced if the list runs past FOR.
    int start = reader.getPosition();
    ExprList<ColumnSet> sources = ParserHelper.parseList(reader, query);

    // When the list swallowed the FOR keyword, re-parse only the text in front of it.
    if (StringUtil.equalsIgnoreCase(sources.get(sources.size() - 1).getName(), "FOR"))
    {
      int end = reader.getPosition();

      String fromClause = reader.getSql().substring(start, end).trim();

      // The reader already sits past FOR, so after re-parsing the trimmed slice no expect is
      // needed. For example, "SUM(x) FOR" is re-parsed as "SUM(x) ".
      fromClause = fromClause.substring(0, fromClause.length() - "FOR".length());
      sources = ParserHelper.parseList(new ExchangeStreamReader(fromClause), query);
    }
    else
      reader.expect("FOR");

    return sources;
  }

  /**
   * Parsers the list of column names following the FOR clause the PIVOT query.
   *
   * @param reader The inout stream reader.
   * @param context The parser context.
   * @return The parsed list of column names.
   * @throws Exception if an error occurs during parsing.
   */
  private static ExprList<ColumnSet> parseColumnList(ExchangeStreamReader reader, ParserContext context)
      throws Exception
  {
    ExprList<ColumnSet> names = new ExprList<ColumnSet>();
    boolean parens = false;

    // If the next token is an open parenthesis, gobble it up.
    if (reader.peekItem().matches(Token.LPAREN.text))
    {
      reader.nextItem();
      parens = true;
    }

    // Names are read until a right parenthesis or IN follows one. A non-comma token keeps the loop
    // going, so "FOR a b IN" also yields [a, b].
    while (!reader.isAtEnd())
    {
      Token alias = reader.nextItem();

      names.add(new Literal(context.parseName(alias)));

      Token comma = reader.peekItem();

      // If the next token is a comma, just skip it and continue.
      if (comma.matches(","))
      {
        reader.nextItem();
        continue;
      }

      // If the next token is a right parenthesis or the IN keyword assume we are done.
      if (comma.matches(Token.RPAREN.text) || comma.matches("IN"))
        break;
    }

    if (parens)
      reader.expect(Token.RPAREN.text);

    return names;
  }

  /**
   * Parses a multiple value list statement. Format: {@code IN ( ('M','F'), ('Male','Female') ) }.
   * Value lists define the data to filter the pivoted values by, as well as the column names for the
   * result set.
   *
   * @param query The current query.
   * @param reader The input stream reader.
   * @param aliases Filled with column names as parsed.
   * @param cx The parser context.
   * @return The parsed value lists.
   * @throws Exception if an error occurs during parsing.
   */
  private ExprList<DataSource[]> parseInValueLists(SelectQuery query, ExchangeStreamReader reader, ExprList<String> aliases, ParserContext cx)
      throws Exception
  {
    // Format IN ((v1, v2) [AS] name, ...): one value array and one alias per tuple, kept in the
    // same order.
    reader.expect("IN");
    reader.expect(Token.LPAREN.text);

    ExprList<DataSource[]> lists = new ExprList<DataSource[]>();

    while (!reader.isAtEnd())
    {
      boolean parens = false;

      // If the next token is an open parenthesis, gobble it up.
      if (reader.peekItem().matches(Token.LPAREN.text))
      {
        reader.nextItem();
        parens = true;
      }

      ExprList<DataSource> list = new ExprList<DataSource>();
      ExprList<Token> tokens = new ExprList<Token>();

      while (!reader.isAtEnd())
      {
        // Only the first token of each value is kept, for building a default alias.
        tokens.add(reader.peekItem());

        // Parse the expression itself.
        DataSource exp = ParserContext.parseExpression(reader, query);

        if (exp == null)
          throw ExceptionFactory.create(new ErrorInfo(ErrorCategory.STMT, "Invalid expression."));

        // Add the expression to the current list.
        list.add(exp);

        Token comma = reader.peekItem();

        // If the next token is a comma, just skip it and continue.
        if (comma.matches(","))
        {
          reader.nextItem();
          continue;
        }

        break;
      }

      if (parens)
        reader.expect(Token.RPAREN.text);

      // Convert the list of data sources to an array.
      lists.add(list.toArray(new DataSource[list.size()]));

      {
        String alias = "";

        // Check to see if an alias statement exists for the current list.
        Token alias_exists = reader.peekItem();

        // An alias may follow a tuple with or without AS; without one, the default joins the first
        // tokens, so M and F give M_F.
        if (!alias_exists.matches(",") && !alias_exists.matches(Token.RPAREN.text))
        {
          if (alias_exists.matches("AS"))
            reader.nextItem();

          Token nextToken = reader.nextItem();
          alias = cx.parseName(nextToken);
        }
        else
          alias = joinNames(tokens);

        aliases.add(alias);
      }

      Token comma = reader.peekItem();

      // If the next token is a comma, just skip it and continue.
      if (comma.matches(","))
      {
        reader.nextItem();
        continue;
      }

      break;
    }

    reader.expect(Token.RPAREN.text);
    return lists;
  }

  /**
   * Parses a single value list statement. Format: {@code IN ( 'Male','Female' ) }.
   * Value lists define the data to filter the pivoted values by, as well as the column names for the
   * result set.
   *
   * @param query The current query.
   * @param reader The input stream reader.
   * @param aliases Filled with column names as parsed.
   * @param cx The parser context.
   * @return The parsed lists of values.
   * @throws Exception if an error occurs during parsing.
   */
  private ExprList<DataSource[]> parseInValueList(SelectQuery query, ExchangeStreamReader reader, ExprList<String> aliases, ParserContext cx)
      throws Exception
  {
    reader.expect("IN");
    reader.expect(Token.LPAREN.text);

    ExprList<DataSource[]> list = new ExprList<DataSource[]>();
    // All values go into one array, and the method returns a single-element list.
    ExprList<DataSource> inner = new ExprList<DataSource>();

    while (!reader.isAtEnd())
    {
      Token token = reader.peekItem();

      // Parse the expression itself.
      DataSource exp = ParserContext.parseExpression(reader, query);

      if (exp == null)
        throw ExceptionFactory.create(new ErrorInfo(ErrorCategory.STMT, "Invalid expression."));

      // Add the expression to the current list.
      inner.add(exp);

      String alias = "";

      // Check to see if an alias statement exists for the current value.
      Token alias_exists = reader.peekItem();

      if (!alias_exists.matches(",") && !alias_exists.matches(Token.RPAREN.text))
      {
        if (alias_exists.matches("AS"))
          reader.nextItem();

        Token nextToken = reader.nextItem();
        alias = cx.parseName(nextToken);
      }
      else
        alias = token.text;

      aliases.add(alias);

      Token comma = reader.peekItem();

      // If the next token is a comma, just skip it and continue.
      if (comma.matches(","))
      {
        reader.nextItem();
        continue;
      }

      break;
    }

    list.add(inner.toArray(new DataSource[inner.size()]));
    reader.expect(Token.RPAREN.text);

    return list;
  }


  /**
   * Called internally to parse the PIVOT/UNPIVOT clause.
   *
   * @param query The query the clause belongs to.
   * @param parent The enclosing select query.
   * @param reader The input stream reader.
   * @param cx To parser context.
   * @return The parsed table definition.
   * @throws Exception If an error occurs during parsing.
   */
  public Query parsePivot(Query query, SelectQuery parent, ExchangeStreamReader reader, ParserContext cx)
      throws Exception
  {
    // Any first token other than PIVOT is treated as UNPIVOT.
    PivotKind type = reader.nextItem().matches("PIVOT") ? PivotKind.PIVOT : PivotKind.UNPIVOT;
    
    // Read in left parenthesis.
    reader.expect(Token.LPAREN.text);

    // Parse source aggregate columns.
    ExprList<ColumnSet> aggregates = parseForSource(parent, reader);
    
    // Parse in-value columns.
    ExprList<ColumnSet> columns = parseColumnList(reader, cx);
    
    ExprList<String> values = new ExprList<String>();
    ExprList<DataSource[]> valueList = null;
    
    // More than one pivot column means tuple value lists; a single column means a flat list.
    if (columns.size() > 1)
      valueList = parseInValueLists(parent, reader, values, cx);
    else
      valueList = parseInValueList(parent, reader, values, cx);

    // Read in right parenthesis.
    reader.expect(Token.RPAREN.text);

    // Empty for a derived table, and the source name otherwise.
    final String src = getTableName(query);
    String alias = parseAlias(reader, cx);

    PivotClause clause = new PivotClause(type, aggregates, columns, valueList, values, src, alias);
    
    // The query is rebuilt with the pivot attached; join and scope are cleared, and the rest is
    // copied.
    return Query.builder(query.getTableName(), query.getSchema(), query.getName())
      .join(null)
      .alias(alias)
      .parentQuery(query.getParentQuery())
      .nestedQuery(query.getNestedQuery())
      .source(query.getSource())
      .scope(null)
      .pivot(clause)
      .build();
  }

  /**
   * Retrieves the name of the source table, or an empty string for a derived table.
   *
   * @param query The query to get the table name from.
   * @return The source table name for the given query instance.
   */
  protected String getTableName(Query query)
  {
    return StringUtil.matchesKey(query.getName(), "NESTED_QUERY", true) ? "" : query.getName();
  }

  /**
   * Attempts to parse an the AS, or aliases (non-standard extension). Options include the following in order.
   *
   * <p>{AS z}. <br/>
   * {b}. </p>
   *
   * @param reader The expression stream reader.
   * @param cx The parser context.
   * @return The parsed alias, or null when there is none.
   */
  protected String parseAlias(ExchangeStreamReader reader, ParserContext cx)
      throws Exception
  {
    Token token = reader.peekItem();
    String alias = null;

    // AS is optional. If AS is consumed but no alias follows, null is returned with AS already
    // read.
    if (token.matches("AS"))
    {
      reader.nextItem();
      token = reader.peekItem();
    }
    if (SqlParser.isAlias(token))
    {
      reader.nextItem();
      alias = cx.parseName(token);
    }

    return alias;
  }

  /**
   * Combines the provided list of tokens into a single string, separated by an '_' character. This method
   * is used to generate column names for the produced pivoted result set.
   *
   * @param token_list The list to combine into a single name.
   * @return The combined name for the provided list.
   */
  protected String joinNames(ExprList<Token> token_list)
  {
    boolean underscore = false;
    // Separators go only between items: tokens a, b, c give "a_b_c", and an empty list gives "".
    StringBuilder builder = new StringBuilder();

    for (Token token : token_list)
    {
      if (underscore)
        builder.append("_");

      builder.append(getTokenText(token));
      underscore = true;
    } // for (...)

    return builder.toString();
  }

  /**
   * Retrieve the text value for the given token. The default implementation simply returns the raw token
   * text.
   *
   * @param token The token to retrieve the text value for.
   * @return The text value for the given token.
   */
  protected String getTokenText(Token token)
  {
    return token.text;
  }

  /**
   * Represents the PIVOT clause and it's inner details.
   */
  static class PivotClause extends PivotDefinition
  {

    private final ExprList<ColumnSet> aggregateColumns;
    private final ExprList<ColumnSet> pivotColumns;
    private final ExprList<DataSource[]> valueLists;
    private final ExprList<String> valueNames;
    private final String alias;

    /**
     * Creates a new definition instance.
     *
     * @param type The type of definition, which is either PIVOT or UNPIVOT.
     * @param aggregates The parsed aggregate columns.
     * @param columns The pivot columns (FOR col_name IN (values)).
     * @param valueLists The parsed value lists.
     * @param valueNames The column names for the values.
     * @param src_alias The name of the source table.
     * @param alias The alias of the pivoted result.
     */
    public PivotClause(PivotKind type, ExprList<ColumnSet> aggregates, ExprList<ColumnSet> columns, 
        ExprList<DataSource[]> valueLists, ExprList<String> valueNames, String src_alias, String alias)
    {
      // The base definition gets only the first aggregate, column and value array; the full lists
      // are kept below.
      super(type, aggregates.get(0), columns.get(0), valueLists.get(0), src_alias);
      this.aggregateColumns = aggregates;
      this.pivotColumns = columns;
      this.valueLists = convertLiteralValues(valueLists);

      this.valueNames = valueNames;
      this.alias = alias;
    }

    public ExprList<String> getValueNames()
    {
      return valueNames;
    }

    private ExprList<DataSource[]> convertLiteralValues(ExprList<DataSource[]> lists)
    {
      // Arrays are changed in place: each Literal becomes a string value expression of its name,
      // null arrays are skipped, and the same list is returned.
      for (int listCount = 0; listCount < lists.size(); listCount++)
      {
        DataSource[] list = lists.get(listCount);
        
        if (list != null)
        {
          for (int itemCount = 0; itemCount < list.length; itemCount++)
          {
            if (list[itemCount] instanceof Literal)
              list[itemCount] = new ValueExpression(new ExprNode(DataType.STRING, ((Literal) list[itemCount]).getName()));
          }
        }
      }
      
      return lists;
    }
  }
}
