/*
 * Turns a command string into an executable statement object. The command-type overload first lets
 * a factory stored on the connection answer, then may double backslashes, and parses the text into
 * one or more queries. Each query gets a statement through buildStatement, with several wrapped in
 * a MultiStatement; command type 4 builds a stored procedure call instead. buildStatement picks a
 * class by which part of the parsed query is present, in a fixed priority order. It then attaches
 * the connection and query and prepares the statement unless its flags defer that. Both paths
 * throw when no class fits.
 */
package BelriVel;

/**
 * Default implementation of {@link StatementFactory} used to create appropriate
 * Statement classes for the current request command.
 */
public class SqlStatementFactory implements StatementFactory {

    /**
     * Create appropriate Statement class for the passed command type.
     *
     * @param con - connection.
     * @param cmdType - Type of command to execute: 1 for SQL statements, 4 for stored procedure calls.
     * @param sql - SQL command to parse and create a statement for.
     * @return appropriate instance of {@link BaseStatement}
     * to execute the passed command.
     * @exception Exception if any exception occurred during statement creation.
     */
	@Override
	public BaseStatement createStatement(EngineConnection con, int cmdType, String sql) throws Exception {
		BaseStatement statement = null;
		// A factory stored on the connection takes precedence. The built-in selection below runs
		// only when there is none or it returns null.
		StatementFactory externalFactory = (StatementFactory) con.getProperty(ResolutionMode.StatementFactory);
		if (externalFactory != null) {
			statement = externalFactory.createStatement(con, cmdType, sql);
			if (statement != null)
				return statement;
		}
		// Read here to decide further down whether a deferred parse error is thrown.
		boolean fedOrAG = con.isAgMode();
		// With EscapedSQL off, each backslash is doubled, so one backslash becomes two. With it
		// on, which is the default, the text passes unchanged.
		if (!con.getBooleanOption("EscapedSQL", true) && sql != null) {
			// double every backslash
			StringBuilder escapedSql = new StringBuilder();
			for (int i = 0; i < sql.length(); i++) {
				if (sql.charAt(i) == '\\')
					escapedSql.append('\\');
				escapedSql.append(sql.charAt(i));
			}
			sql = escapedSql.toString();
		}

		NativeQuery originalQuery = null;

		ParserContext ctx = con.getParserContext();
		if (cmdType == 1) {
			NativeQuery[] origQueries = null;
			// if unparsed mode, then don't parse sql
			if (con.isUnparsedMode() && !con.getBoolean(ResolutionMode.ParseSql, true)) {
				origQueries = new NativeQuery[] { new NativeQuery(sql, null, StatementKind.UNPARSED) };
			} else {
				origQueries = NativeQuery.parseAll(sql, ctx);
			}

			// An empty parse result leaves statement null, which the check below turns into an
			// error.
			if (origQueries.length == 1) {
				originalQuery = origQueries[0];
				statement = createStatement(con, origQueries[0]);

				// The statement's own query is used instead, because buildStatement can reparse
				// the query for this class.
				if (statement instanceof KnownTableStatement) {
					originalQuery = statement.getQuery();
				}
			} else if (origQueries.length > 1) {
				// Several queries run as one unparsed text only when multistatements is enabled
				// and the connection is in unparsed mode. Otherwise each query gets its own
				// statement inside a MultiStatement, and the first query stands as the overall
				// query.
				if (con.isOptionEnabled("multistatements") && con.isUnparsedMode()) {
					originalQuery = new NativeQuery(sql, null, StatementKind.UNPARSED);
					statement = createStatement(con, originalQuery);
				} else {
					originalQuery = origQueries[0];
					BaseStatement statements[] = new BaseStatement[origQueries.length];
					for (int i = 0; i < statements.length; i++) {
						statements[i] = createStatement(con, origQueries[i]);
					}
					statement = new MultiStatement(con, statements);
				}
			}
		} else if (cmdType == 4) {
			// Text that is not wrapped in braces, or is at most two characters after trimming, is
			// kept whole as an SP query. For example, {call p(1)} is parsed as call p(1).
			statement = new StoredProcedureStatement();
			if (sql == null || sql.trim().length() <= 2 || !sql.trim().startsWith("{") || !sql.trim().endsWith("}"))
				originalQuery = new NativeQuery(sql, null, StatementKind.SP);
			else
				originalQuery = NativeQuery.parseCall(sql.trim().substring(1, sql.trim().length() - 1).trim(), ctx);
		}
		// Also reached for any command type other than 1 and 4, since neither path sets a
		// statement then.
		if (statement == null)
			throw ErrorFactory.create(ErrorCategory.STMT, "Invalid statement for the command type specified. " + sql);

		// Throw a deferred parse error, except in AG mode, in unparsed mode and for stored procedure calls
		if (!fedOrAG && !con.isUnparsedMode() && !(originalQuery.getStatement() instanceof UnparsedNode)) {
			if (originalQuery != null && originalQuery.getDeferredError() != null && originalQuery.getOperation() != StatementKind.SP)
				throw originalQuery.getDeferredError();
		}
		// Applied to every statement returned here, including the stored procedure statement,
		// which never passes through buildStatement.
		statement.setConnection(con);
		statement.query = originalQuery;
		statement.commandType = cmdType;
		return statement;
	}

    /**
     * Create a Statement class for the passed NativeQuery object.
     * @see NativeQuery
	 * @param con Connection
	 * @param originalQuery NativeQuery
	 * @return BaseStatement
	 * @throws Exception
	 */
	@Override
	public BaseStatement createStatement(EngineConnection con, NativeQuery originalQuery) throws Exception {
		return buildStatement(con, originalQuery, false);
	}

    /**
     * Create a Statement class for the passed NativeQuery object.
     * @see NativeQuery
	 * @param con Connection
	 * @param originalQuery NativeQuery
	 * @param forceShow create a {@link ShowCommandStatement} instead of looking at the statement type
	 * @return BaseStatement 
	 * @throws Exception
	 */
	public BaseStatement buildStatement(EngineConnection con, NativeQuery originalQuery, boolean forceShow) throws Exception {
		BaseStatement statement = null;

		boolean fedOrAG = con.isAgMode();
		// Updategram handling stays off unless allowupdategrams is set.
		boolean allowUpdategrams = con.getBooleanOption("allowupdategrams", false);
		int OLSyntaxCnt = 0;

		StatementFactory externalFactory = (StatementFactory) con.getProperty(ResolutionMode.StatementFactory);
		if (externalFactory != null) {
			statement = externalFactory.createStatement(con, originalQuery);
			if (statement != null) {
				statement.setCommandType(1);
				// Prepares now when the connection prepares eagerly or the 2 bit of the
				// statement's flags is clear. Otherwise prepare is left for later.
				if (con.isEagerPrepare() || (statement.getFlags() & 2) == 0)
					statement.prepare();
				return statement;
			}
		}

		// The first branch whose query part is present wins. For example, a query with an
		// updategram becomes an UpdategramStatement when updategrams are allowed, whatever else it
		// holds.
		if (allowUpdategrams && originalQuery.getUpdategram() != null) {
			statement = new UpdategramStatement();
		} else if (originalQuery.getBeginTransaction() != null && !con.getBoolean(ResolutionMode.SupportTransaction, false)) {
			statement = new QueryExecutor();
		}

		else if (originalQuery.getEndTransaction() != null && !con.getBoolean(ResolutionMode.SupportTransaction, false)) {
			statement = new EndTransactionStatement();
		}

		else if (originalQuery.getCacheCommand() != null) {
			statement = new CacheStatement();
		} else if (originalQuery.getReplicateCommand() != null) {
			statement = new ReplicateStatement();
		} else if (originalQuery.getCheckCacheCommand() != null) {
			statement = new CheckCacheStatement();
		} else if (originalQuery.getRefreshCommand() != null) {
			statement = new RefreshStatement();
		} else if (originalQuery.getResetCommand() != null) {
			statement = new ResetStatement();
		} else if (originalQuery.getKillCommand() != null) {
			statement = new KillStatement();
		} else if (originalQuery.getSetCommand() != null) {
			statement = new SetStatement();
		} else if (isKnownTableStatement(con, originalQuery)) {
			// Known tables are checked before AG mode, so they get this class even in AG mode.
			statement = new KnownTableStatement();

			// With a parser context present, the query is reparsed from its SQL without that
			// context, and the reparsed copy is what setQuery receives.
			if (con.getParserContext() != null) {
				originalQuery = NativeQuery.parse(originalQuery.getSql());
			}
		}

		// if AG mode enabled, create a limited parser statement
		else if (fedOrAG) {
			// In AG mode every remaining query gets this class, so the checks below run only
			// outside AG mode.
			statement = new LimitedParserStatement();
		} else if (OLSyntaxCnt == 0) {
			if (isMetaCommand(originalQuery)) {
				statement = new MetaCommandStatement();
			} else if (isShowCommand(originalQuery) || forceShow) {
				// forceShow applies only after the meta-command check fails, so a meta command
				// stays a MetaCommandStatement even when forced.
				statement = new ShowCommandStatement();
			} else if (originalQuery.getLocalQuery() != null) {
				statement = new LocalQueryStatement();
			} else if (originalQuery.getDescribeCommand() != null) {
				statement = new DescribeStatement();
			} else if (originalQuery.getSelect() != null) {
				// A union is checked first, then scope identity, then the dual table when
				// IncludeDualTable is on. Any other select goes to SelectBuilder.
				if (originalQuery.getSelect().isUnion())
					statement = new UnionStatement();
				else if (QueryClassifier.isScopeIdentity(originalQuery))
					statement = new ScopeIdentityStatement();
				else if (con.getBooleanOption("IncludeDualTable", false) && TableRegistry.isDualTable(null, null, originalQuery.getSelect().getName()))
					statement = new DualTableStatement();
				else
					statement = new SelectBuilder();

			}

			else if (originalQuery.getInsert() != null) {
				statement = new InsertStatement();
			} else if (originalQuery.getUpdate() != null) {
				// An UPDATE with a FROM part gets its own class.
				if (originalQuery.getUpdate().getFrom() != null)
					statement = new UpdateFromStatement();
				else
					statement = new UpdateExecStatement();
			} else if (originalQuery.getDelete() != null) {
				statement = new DeleteStatement();
			} else if (originalQuery.getBulkUpsert() != null) {
				statement = new BulkUpsertTask();
			} else if (originalQuery.getUpsert() != null) {
				statement = new UpsertTask();
			} else if (originalQuery.getMerge() != null) {
				statement = new MergeStatement();
			} else if (originalQuery.getCoreQuery() != null) {
				statement = new CoreQuery();

			} else if (originalQuery.getCreateTable() != null) {
				statement = new CreateTableStatement();

			} else if (originalQuery.getDropTable() != null) {
				statement = new DropTableStatement();

			} else if (originalQuery.getAlterTable() != null) {
				statement = new AlterTableStatement();
			} else if (originalQuery.getCreateView() != null) {
				// Views of kind LOCAL VIEW go to LocalViewCommand, and other kinds create a
				// regular view.
				if (StringUtil.isEqual(originalQuery.getCreateView().getKind(), "LOCAL VIEW")) {
					statement = new LocalViewCommand();
				} else {
					statement = new CreateViewStatement();
				}
			} else if (originalQuery.getTruncate() != null) {
				statement = new TruncateStatement();
			} else if (originalQuery.getDropView() != null) {
				statement = new DropViewStatement();
			}

			else if (con.getBooleanOption("autocache", false)) {
				// With autocache on, any query that matched none of the parts above becomes a
				// local query. This check comes ahead of procedure calls, local views, batches,
				// unparsed text and expressions.
				statement = new LocalQueryStatement();

			} else if (originalQuery.isProcedureCall()) {
				statement = new StoredProcedureStatement();
			}

			else if (originalQuery.getLocalView() != null) {
				statement = new LocalViewCommand();
			}

			else if (originalQuery.getDropLocalView() != null) {
				statement = new LocalViewCommand();
			}

			else if (originalQuery.getBatch() != null) {
				statement = new BatchStatement();
			}

			else if (con.isUnparsedMode() || originalQuery.getStatement() instanceof UnparsedNode) { // execute unparsed statement
				// Checked this late, so any query part found earlier still picks its typed class
				// even in unparsed mode.
				statement = new UnparsedStatement();

			}

			else if (originalQuery.getExpression() != null) {
				statement = new ExpressionStatement();
			}

		}

		// A parse error kept on the query is thrown in preference to the generic message.
		if (statement == null) {
			if (originalQuery.parseError != null)
				throw originalQuery.parseError;
			else
				throw ErrorFactory.create(ErrorCategory.STMT, "Invalid statement for the command type specified. " + originalQuery.getSql());
		}

		statement.setConnection(con);
		statement.setQuery(originalQuery);
		statement.setCommandType(1);
		if (con.isEagerPrepare() || (statement.getFlags() & 2) == 0)
			statement.prepare();
		return statement;
	}

	/**
	 * Utility method to check if the passed query is a known table query
	 */
	private static boolean isKnownTableStatement(EngineConnection con, NativeQuery originalQuery) {
		// Only selects qualify. The root query's name must be non-empty and must be registered in
		// TableRegistry, together with its getTableName value and schema.
		if (originalQuery.getSelect() != null) {
			Query query = originalQuery.getSelect().getQuery();
			if (query != null) {
				Query root = query.getRoot();
				String tableName = root.getName();
				if (!StringUtil.isNullOrEmpty(tableName)) {
					String catalog = root.getTableName();
					String schema = root.getSchema();
					return TableRegistry.isKnownTable(catalog, schema, tableName);
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when the query has no statement node or the node has no name. isShowCommand
	 * works the same way.
	 */
	private static boolean isMetaCommand(NativeQuery originalQuery) {
		if (originalQuery.getStatement() == null)
			return false;
		String name = originalQuery.getStatement().getName();
		return name != null && QueryClassifier.isMetaCommand(name);
	}

	private static boolean isShowCommand(NativeQuery originalQuery) {
		if (originalQuery.getStatement() == null)
			return false;
		String name = originalQuery.getStatement().getName();
		return name != null && QueryClassifier.isShowCommand(name);
	}
}
