/*
 * Walks a query tree and collects table references into a list the caller supplies, asking a
 * TableFilter whether to keep each reference and whether to descend into nested queries or parent
 * joins. Nested parts reached from a Query are collected by a fresh collector into a sublist that
 * is appended as a block. Subqueries inside WrappedQueryExpression and ExistsNode nodes are
 * visited by this same collector. AliasNode rewrites entries already collected, so it only affects
 * references visited before it.
 */
package BelriVel;

final class TableNameCollector implements AstVisitor {
  /**
   * Owned by the caller; entries are appended during visits and replaced when an alias node
   * renames them.
   */
  private final ExprList<Query> collected;
  private final TableFilter filter;

  public TableNameCollector(final ExprList<Query> collectedNames, final TableFilter filter) {
    this.collected = collectedNames;
    this.filter = filter;
  }

  @Override
  public void visit(final Query ref) throws ServiceException {
    if(ref.hasNestedQuery()) {
      if(filter.accepts(ref, TableKind.NestedQuery)) {
        collected.add(filter.extract(ref, TableKind.NestedQuery));
      }

      if(filter.shouldRecurse(ref, TableKind.NestedQuery)) {
        QueryBody qb = ref.getNestedQuery();
        // A separate sublist keeps the nested results together, appended after this reference's
        // own entry.
        final ExprList<Query> sublist = new ExprList<Query>();
        TableNameCollector nc = new TableNameCollector(sublist, filter);
        try {
          qb.accept(nc);
        }
        catch(final Exception ex) {
          throw ErrorMessageBuilder.create(ex,
              new MessageBuilder(ErrorCategory.SQL, OsUtils.describe(ex)));
        }

        collected.addAll(sublist);
      }
    }
    else if(ref.hasParent()) {
      if(filter.accepts(ref, TableKind.NestedJoin)) {
        collected.add(filter.extract(ref, TableKind.NestedJoin));
      }

      if(filter.shouldRecurse(ref, TableKind.NestedJoin)) {
        Query parent = ref.getParentQuery();
        final ExprList<Query> sublist = new ExprList<Query>();
        TableNameCollector nc = new TableNameCollector(sublist, filter);
        try {
          parent.accept(nc);
        }
        catch(final Exception ex) {
          throw ErrorMessageBuilder.create(ex,
              new MessageBuilder(ErrorCategory.SQL, OsUtils.describe(ex)));
        }

        collected.addAll(sublist);
      }
    }
    else {
      if(!ref.hasSource()) {
        if(filter.accepts(ref, TableKind.SimpleTable)) {
          collected.add(filter.extract(ref, TableKind.SimpleTable));
        }
      }

      if(ref.hasSource()) {
        if(filter.accepts(ref, TableKind.TVF)) {
          collected.add(filter.extract(ref, TableKind.TVF));
        }
      }
    }

    if(ref.hasJoin()) {
      JoinClause join = ref.getJoin();
      // Recursing into the joined table walks the whole chain; for A join B join C, each table is
      // visited in turn.
      visit(join.getTable());
    }

    if(ref.getPivot() != null) {
      // A pivot is reported as a query that carries only this reference's alias.
      final Query tref = Query.withAlias(ref.getAlias());
      if(filter.accepts(tref, TableKind.Pivot)) {
        collected.add(filter.extract(tref, TableKind.Pivot));
      }
    }

    // Walks the scope chain outward through getParent, offering each enclosing table as a
    // SimpleTable.
    for(TableLink f = ref.getScope(); f != null; f = f.getParent()) {
      Query tf = f.getTable();
      if(filter.accepts(tf, TableKind.SimpleTable)) {
        collected.add(filter.extract(tf, TableKind.SimpleTable));
      }
    }
  }

  @Override
  public void visit(final RecordSource source) throws ServiceException {
  }

  @Override
  public void visit(final ColumnSet column) throws ServiceException {
  }

  @Override
  public void visit(final FunctionNode node) throws ServiceException {
    if(node instanceof WrappedQueryExpression) {
      QueryBody qb = ((WrappedQueryExpression) node).getQuery();
      if(filter.shouldRecurse(Query.of(qb).build(), TableKind.NestedQuery)) {
        try {
          // This collector is reused, so subquery tables go straight into collected instead of a
          // sublist.
          qb.accept(this);
        }
        catch(final Exception ex) {
          throw ErrorMessageBuilder.create(ex,
              new MessageBuilder(ErrorCategory.SQL, OsUtils.describe(ex)));
        }
      }
    }
    else if(node instanceof ExistsNode) {
      QueryBody qb = ((ExistsNode) node).getQuery();
      if(filter.shouldRecurse(Query.of(qb).build(), TableKind.NestedQuery)) {
        try {
          qb.accept(this);
        }
        catch(final Exception ex) {
          throw ErrorMessageBuilder.create(ex,
              new MessageBuilder(ErrorCategory.SQL, OsUtils.describe(ex)));
        }
      }
    }
  }

  @Override
  public void visit(final AliasNode an) throws ServiceException {
    String old = an.getOldName();

    // Iterating from the end keeps indexes valid after removeAt, and replacements appended at the
    // end are not revisited.
    for(int i = collected.size() - 1; i >= 0; i--) {
      Query r = collected.get(i);
      String name = r.getName();
      if(OsUtils.equalsIgnoreCase(name, old)) {
        collected.removeAt(i);
        // The replacement keeps the old alias and carries the new name, and is matched
        // case-insensitively against the old name.
        collected.add(Query.withName(r.getName()).name(an.getNewName()).alias(r.getAlias()).build());
      }
    }
  }
}
