/*
 * Checks how RestrictionXmlBuilder turns a parsed SQL statement over a fixed Inbox schema into
 * restriction, sort-order and select-list XML, and which conditions it leaves out. Each case
 * parses SQL with NativeQuery, pairs the statement with the schema from inbox(), and compares the
 * builder's output with strings built by cmp and contains. An empty string means that no part of
 * the condition was turned into XML. Other tests call ColumnMapper, the pushdown visitors, node
 * copies and MissingFieldCollector directly. The datetime test changes the JVM default time zone
 * and restores it in a finally block, because the expected times depend on that zone.
 */
package BelriVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Hashtable;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The Restriction and SortOrder XML that SELECT * FROM Inbox WHERE ... sends to EWS (spec 1.6, 7). */
public class RestrictionXmlTest {
    /**
     * The six ordinary comparison operators shared by the ordered columns; Subject and Size append
     * LIKE or IN to this list.
     */
    private static final String D = "=,!=,<,<=,>,>=";

    /**
     * Every test reads this schema. Only ItemId is marked as a key. Categories and Body get a null
     * operator list, so they carry no filterable or supported-operator attributes; the tests use
     * them as the columns that cannot be pushed. Importance allows only =, != and IN and lists its
     * enum values, so 'high' comes out as High and a > comparison on it is refused.
     */
    private static TableSchema inbox() {
        TableSchema t = new TableSchema();
        t.addColumn(column("ItemId", Types.VARCHAR, true, "item:ItemId", "=,!=,IN"));
        t.addColumn(column("Subject", Types.VARCHAR, false, "item:Subject", D + ",LIKE,IN"));
        t.addColumn(column("DateTimeReceived", Types.TIMESTAMP, false, "item:DateTimeReceived", D));
        t.addColumn(column("Size", Types.INTEGER, false, "item:Size", D + ",IN"));
        t.addColumn(column("Importance", Types.VARCHAR, false, "item:Importance", "=,!=,IN"));
        t.getColumn("Importance").getAttributes().put("other:enumvalues", "Low,Normal,High");
        t.addColumn(column("IsRead", Types.BOOLEAN, false, "message:IsRead", "=,!="));
        t.addColumn(column("Categories", Types.VARCHAR, false, "item:Categories", null));
        t.addColumn(column("Body", Types.VARCHAR, false, "item:Body", null));
        return t;
    }

    /**
     * Every column gets a field URI and the ewsFindItem operation attribute. The filterable flag
     * and the operator list are set only when ops is non-null. The remaining constructor arguments
     * are the same for every column apart from name, type and key.
     */
    private static ColumnInfo column(String name, int type, boolean key, String uri, String ops) {
        Hashtable attrs = new Hashtable();
        attrs.put("other:fielduri", uri);
        attrs.put("other:operation", "ewsFindItem");
        if (ops != null) {
            attrs.put("other:filterable", "true");
            attrs.put("other:supportedoperators", ops);
        }
        return new ColumnInfo(0, "", "", "Inbox", name, type, 0, 0, 0, 0, false, true, false, true, false, key, false, "", attrs, null);
    }

    /**
     * Builds for a SELECT; the trailing true is the same for every builder made in these tests,
     * including the INSERT and UPDATE ones.
     */
    private static RestrictionXmlBuilder builder(String sql) throws Exception {
        return new RestrictionXmlBuilder(NativeQuery.parse(sql).getStatement(), inbox(), StatementKind.SELECT, true);
    }

    /**
     * Passes no parameter record, so only the returned XML is checked; singleRowFetchAndKeyValues
     * passes a record to see what the builder writes into it.
     */
    private static String restriction(String where) throws Exception {
        return builder("SELECT * FROM Inbox WHERE " + where).getRestrictionXml(null);
    }

    /**
     * Expected XML for one binary comparison: the operator element wraps a field URI and a
     * constant. For example, cmp("IsLessThan", "item:Size", "100") wraps item:Size and Value="100"
     * in t:IsLessThan.
     */
    private static String cmp(String op, String uri, String value) {
        return "<t:" + op + "><t:FieldURI FieldURI=\"" + uri + "\" /><t:FieldURIOrConstant><t:Constant Value=\"" + value
                + "\" /></t:FieldURIOrConstant></t:" + op + ">";
    }

    /**
     * Expected XML for a LIKE on Subject. The comparison is always IgnoreCase and only the mode
     * and the constant vary; the space before the first closing bracket must match the builder's
     * output exactly.
     */
    private static String contains(String mode, String value) {
        return "<t:Contains ContainmentMode=\"" + mode + "\" ContainmentComparison=\"IgnoreCase\" ><t:FieldURI FieldURI=\"item:Subject\" />"
                + "<t:Constant Value=\"" + value + "\" /></t:Contains>";
    }

    /**
     * Both <> and != map to IsNotEqualTo, TRUE is written in lower case, and Size constants appear
     * without quotes.
     */
    @Test
    public void eachOperator() throws Exception {
        assertEquals(cmp("IsEqualTo", "item:Subject", "Hello"), restriction("Subject = 'Hello'"));
        assertEquals(cmp("IsNotEqualTo", "item:Subject", "Hello"), restriction("Subject <> 'Hello'"));
        assertEquals(cmp("IsNotEqualTo", "item:Subject", "Hello"), restriction("Subject != 'Hello'"));
        assertEquals(cmp("IsLessThan", "item:Size", "100"), restriction("Size < 100"));
        assertEquals(cmp("IsLessThanOrEqualTo", "item:Size", "100"), restriction("Size <= 100"));
        assertEquals(cmp("IsGreaterThan", "item:Size", "100"), restriction("Size > 100"));
        assertEquals(cmp("IsGreaterThanOrEqualTo", "item:Size", "100"), restriction("Size >= 100"));
        assertEquals(cmp("IsEqualTo", "message:IsRead", "true"), restriction("IsRead = TRUE"));
        assertEquals(cmp("IsEqualTo", "item:Importance", "High"), restriction("Importance = 'high'"));
        // The constant is XML-escaped: & becomes &amp;, < becomes &lt; and > becomes &gt; inside
        // the Value attribute.
        assertEquals(cmp("IsEqualTo", "item:Subject", "a &amp; &lt;b&gt;"), restriction("Subject = 'a & <b>'"));
    }

    /**
     * Each case gives empty output: > is not in Importance's list, Categories has no operators, a
     * column is compared with a column, the constant is on the left, IS NULL is used, or the
     * column is wrapped in a function call.
     */
    @Test
    public void unsupportedOperatorColumnOrValueIsNotPushed() throws Exception {
        assertEquals("", restriction("Importance > 'Low'"));
        assertEquals("", restriction("Categories = 'Red'"));
        assertEquals("", restriction("Subject = Body"));
        assertEquals("", restriction("'Hello' = Subject"));
        assertEquals("", restriction("Subject IS NULL"));
        assertEquals("", restriction("UPPER(Subject) = 'A'"));
    }

    /**
     * Each side of an AND is pushed on its own. When one side cannot be pushed it is left out, and
     * the single remaining comparison appears without an And wrapper.
     */
    @Test
    public void andPushesWhatItCan() throws Exception {
        assertEquals("<t:And>" + cmp("IsGreaterThan", "item:Size", "100") + contains("Prefixed", "Re") + "</t:And>",
                restriction("Size > 100 AND Subject LIKE 'Re%'"));
        assertEquals(cmp("IsGreaterThan", "item:Size", "100"), restriction("Size > 100 AND Categories = 'Red'"));
    }

    /**
     * IN expands into nested binary Or elements, holding the first value and then an Or of the
     * rest: three values give Or(1, Or(2, 3)), and a one-item list gives a bare IsEqualTo. ItemId
     * lists IN yet gives nothing here, and a subquery or NOT IN gives nothing either.
     */
    @Test
    public void in() throws Exception {
        assertEquals("<t:Or>" + cmp("IsEqualTo", "item:Importance", "High") + cmp("IsEqualTo", "item:Importance", "Low") + "</t:Or>",
                restriction("Importance IN ('High', 'Low')"));
        assertEquals("<t:Or>" + cmp("IsEqualTo", "item:Size", "1") + "<t:Or>" + cmp("IsEqualTo", "item:Size", "2")
                + cmp("IsEqualTo", "item:Size", "3") + "</t:Or></t:Or>", restriction("Size IN (1, 2, 3)"));
        assertEquals(cmp("IsEqualTo", "item:Size", "1"), restriction("Size IN (1)"));
        assertEquals("", restriction("ItemId IN ('a', 'b')"));
        assertEquals("", restriction("Subject IN (SELECT Subject FROM Drafts)"));
        assertEquals("", restriction("Size NOT IN (1, 2)"));
    }

    /**
     * Only three patterns map: a trailing % gives Prefixed, % at both ends gives Substring, and no
     * wildcard gives FullString. A leading % alone, any _ wildcard, a % in the middle, or NOT LIKE
     * gives nothing.
     */
    @Test
    public void likeModes() throws Exception {
        assertEquals(contains("Prefixed", "Re"), restriction("Subject LIKE 'Re%'"));
        assertEquals(contains("Substring", "report"), restriction("Subject LIKE '%report%'"));
        assertEquals(contains("FullString", "Hello"), restriction("Subject LIKE 'Hello'"));
        assertEquals("", restriction("Subject LIKE '%report'"));
        assertEquals("", restriction("Subject LIKE 'R_:%'"));
        assertEquals("", restriction("Subject LIKE 'a%b%'"));
        assertEquals("", restriction("Subject LIKE 'Hell_'"));
        assertEquals("", restriction("Subject NOT LIKE 'Re%'"));
    }

    /**
     * NOT wraps a single pushable comparison or LIKE in t:Not. NOT over an AND, over a date-only
     * equality (which expands into a range), or over an unpushable column gives nothing.
     */
    @Test
    public void not() throws Exception {
        assertEquals("<t:Not>" + cmp("IsEqualTo", "item:Subject", "Hello") + "</t:Not>", restriction("NOT (Subject = 'Hello')"));
        assertEquals("<t:Not>" + contains("Prefixed", "Re") + "</t:Not>", restriction("NOT Subject LIKE 'Re%'"));
        assertEquals("", restriction("NOT (Size > 1 AND Size < 5)"));
        assertEquals("", restriction("NOT (DateTimeReceived = '2024-03-01')"));
        assertEquals("", restriction("NOT (Categories = 'Red')"));
    }

    /**
     * An OR is pushed only when both sides can be pushed whole, including sides that are
     * themselves ANDs. The last case shows an unpushable OR dropped from an AND while the other
     * conjunct is still written.
     */
    @Test
    public void orWithAnUnpushableSideIsNotPushed() throws Exception {
        assertEquals("<t:Or>" + cmp("IsEqualTo", "item:Subject", "a") + cmp("IsGreaterThan", "item:Size", "5") + "</t:Or>",
                restriction("Subject = 'a' OR Size > 5"));
        assertEquals("", restriction("Subject = 'a' OR Categories = 'Red'"));
        assertEquals("", restriction("Subject LIKE '%x' OR Size > 5"));
        assertEquals("", restriction("(Size > 1 AND Categories = 'Red') OR Size > 5"));
        assertEquals("", restriction("DateTimeReceived = '2024-03-01' OR Size > 5"));
        assertEquals(cmp("IsGreaterThan", "item:Size", "1"), restriction("Size > 1 AND (Subject = 'a' OR Categories = 'Red')"));
    }

    /**
     * A date-only equality becomes an inclusive range from that midnight to the next. Times are
     * read in the default zone and written in UTC. The z suffix comes from DateFormatter, so the
     * expected strings hold whichever of its forms it writes.
     */
    @Test
    public void datetime() throws Exception {
        // DateFormatter writes the pattern's Z as Z or +0000 (both are EWS forms)
        String z = DateFormatter.parse("2024-03-01T00:00:00Z").format("Z");
        // The current default zone is saved so that the finally block can put it back for later
        // tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("<t:And>" + cmp("IsGreaterThanOrEqualTo", "item:DateTimeReceived", "2024-03-01T00:00:00" + z)
                    + cmp("IsLessThanOrEqualTo", "item:DateTimeReceived", "2024-03-02T00:00:00" + z) + "</t:And>",
                    restriction("DateTimeReceived = '2024-03-01'"));
            assertEquals(cmp("IsGreaterThan", "item:DateTimeReceived", "2024-03-01T09:15:00" + z),
                    restriction("DateTimeReceived > '2024-03-01T09:15:00'"));
            assertEquals(cmp("IsLessThanOrEqualTo", "item:DateTimeReceived", "2024-03-02T09:15:00" + z),
                    restriction("DateTimeReceived <= '2024-03-01 09:15:00'"));
            // A value with fractional seconds is not pushed at all.
            assertEquals("", restriction("DateTimeReceived < '2024-03-01 09:15:00.5'"));
            // With the default zone at GMT+02:00, local 09:15 is written as 07:15 UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            assertEquals(cmp("IsGreaterThan", "item:DateTimeReceived", "2024-03-01T07:15:00" + z),
                    restriction("DateTimeReceived > '2024-03-01 09:15:00'"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * A lone equality on the key column sets IsSingleRowFetch to true in the parameter record and
     * records the key under the lower-case name itemid. An OR of keys sets the flag to false and
     * records no key. A NOT records no key and does not set the flag to true.
     */
    @Test
    public void singleRowFetchAndKeyValues() throws Exception {
        RecordSet params = new RsbItem(new DataMap(), true);
        RestrictionXmlBuilder b = builder("SELECT * FROM Inbox WHERE ItemId = 'AAMk-1'");
        assertEquals(cmp("IsEqualTo", "item:ItemId", "AAMk-1"), b.getRestrictionXml(params));
        assertEquals("true", params.getValue("IsSingleRowFetch"));
        assertEquals("AAMk-1", b.getKeyValues().get("itemid"));

        params = new RsbItem(new DataMap(), true);
        b = builder("SELECT * FROM Inbox WHERE ItemId = 'a' OR ItemId = 'b'");
        b.getRestrictionXml(params);
        assertEquals("false", params.getValue("IsSingleRowFetch"));
        assertNull(b.getKeyValues().get("itemid"));

        params = new RsbItem(new DataMap(), true);
        b = builder("SELECT * FROM Inbox WHERE NOT (ItemId = 'a')");
        b.getRestrictionXml(params);
        assertFalse("true".equals(params.getValue("IsSingleRowFetch")));
        assertNull(b.getKeyValues().get("itemid"));

        // the key of an UPDATE of each row selected by an OR is the row's, not a value under the OR
        RecordSource update = NativeQuery.parse("UPDATE Inbox SET Subject = 'x' WHERE ItemId = 'k' AND (ItemId = 'a' OR ItemId = 'b')").getStatement();
        b = new RestrictionXmlBuilder(update, inbox(), StatementKind.UPDATE, true);
        // For an UPDATE the WHERE clause is handed to the builder through setWhere before the key
        // values are read.
        b.setWhere(update.getWhere());
        assertEquals("k", b.getKeyValues().get("itemid"));
    }

    /**
     * Only the first ORDER BY item is written: DESC gives Descending, no direction gives
     * Ascending, and an alias prefix such as i.Size resolves to its column. An expression, an
     * unknown column or no ORDER BY gives an empty string.
     */
    @Test
    public void sortOrder() throws Exception {
        assertEquals("<m:SortOrder><t:FieldOrder Order=\"Descending\"><t:FieldURI FieldURI=\"item:DateTimeReceived\" /></t:FieldOrder></m:SortOrder>",
                builder("SELECT * FROM Inbox ORDER BY DateTimeReceived DESC, Subject").getSortOrderXml());
        assertEquals("<m:SortOrder><t:FieldOrder Order=\"Ascending\"><t:FieldURI FieldURI=\"item:Size\" /></t:FieldOrder></m:SortOrder>",
                builder("SELECT * FROM Inbox i ORDER BY i.Size").getSortOrderXml());
        assertEquals("", builder("SELECT * FROM Inbox").getSortOrderXml());
        assertEquals("", builder("SELECT * FROM Inbox ORDER BY Size + 1").getSortOrderXml());
        assertEquals("", builder("SELECT * FROM Inbox ORDER BY Nothing").getSortOrderXml());
    }

    /**
     * An asterisk stays as is, and named columns are joined by commas without spaces.
     */
    @Test
    public void selectList() throws Exception {
        assertEquals("*", builder("SELECT * FROM Inbox ORDER BY Size").getSelectList());
        assertEquals("Subject,Size", builder("SELECT Subject, Size FROM Inbox ORDER BY Size").getSelectList());
    }

    /**
     * Operator lists are split on commas and accept spaces and lower case, so <> matches NOT_EQUAL
     * and like matches LIKE. A null list supports no operator.
     */
    @Test
    public void operatorLists() {
        assertTrue(ColumnMapper.isOperatorSupported("=, <>, LIKE", ComparisonOperator.NOT_EQUAL));
        assertTrue(ColumnMapper.allowsOperator("= ,like", ComparisonOperator.LIKE));
        assertFalse(ColumnMapper.isOperatorSupported(">=,<=", ComparisonOperator.EQUAL));
        assertFalse(ColumnMapper.isOperatorSupported(null, ComparisonOperator.EQUAL));
    }

    /**
     * A value is found only from an equality inside the top-level AND chain, and the name is
     * matched regardless of case, so itemid finds ItemId = 'x'. Subject under the OR and Size with
     * > both give null.
     */
    @Test
    public void lookupValue() throws Exception {
        DataSource where = NativeQuery.parse("SELECT * FROM Inbox WHERE Size > 1 AND ItemId = 'x' AND (Subject = 'a' OR Subject = 'b')").getStatement().getWhere();
        assertEquals("x", ColumnMapper.lookupValue(where, "itemid"));
        assertNull(ColumnMapper.lookupValue(where, "Subject"));
        assertNull(ColumnMapper.lookupValue(where, "Size"));
    }

    /**
     * Casts the WHERE clause to ComparisonNode, so this helper only suits a condition that is a
     * single comparison.
     */
    private static ComparisonNode condition(String where) throws Exception {
        return (ComparisonNode) NativeQuery.parse("SELECT * FROM Inbox WHERE " + where).getStatement().getWhere();
    }

    /**
     * On success, l gets the column name in its schema case (size becomes Size) and r gets the
     * constant's text. A column on both sides returns false but still fills r with the right-hand
     * column's info. An unknown column throws ExecuteException, and a constant on the left returns
     * false.
     */
    @Test
    public void resolveComparison() throws Exception {
        MatchResult l = new MatchResult(), r = new MatchResult();
        assertTrue(ColumnMapper.resolveComparison(condition("size = 1"), l, r, inbox(), ComparisonOperator.EQUAL, "other:internalname"));
        assertEquals("Size", l.name);
        assertEquals("1", r.name);
        l = new MatchResult();
        r = new MatchResult();
        assertFalse(ColumnMapper.resolveComparison(condition("Size = Subject"), l, r, inbox(), ComparisonOperator.EQUAL, ""));
        assertEquals("Subject", r.getColumnInfo().getName());
        assertThrows(ExecuteException.class, () -> ColumnMapper.resolveComparison(condition("Nope = 1"), new MatchResult(), new MatchResult(),
                inbox(), ComparisonOperator.EQUAL, ""));
        assertFalse(ColumnMapper.resolveComparison(condition("1 = Size"), new MatchResult(), new MatchResult(), inbox(), ComparisonOperator.EQUAL, ""));
    }

    /**
     * With a null argument and a table missing from the schema, both conditions of the AND remain
     * as post-filters.
     */
    @Test
    public void filterPushdownVisitorKeepsConditionsOfAnUnknownTableLocal() throws Exception {
        PrepareResult r = new FilterPushdownVisitor(null).prepare(new PrepareContext(NativeQuery.parse("SELECT * FROM NoSuchTable WHERE a = 1 AND b IN (1, 2)")));
        assertEquals(2, r.postFilters.size());
    }

    /**
     * The subclass accepts every equality comparison and passes all other nodes to the base visit.
     * The mixed WHERE leaves two post-filters and an incomplete result, while a WHERE holding only
     * an equality is complete.
     */
    @Test
    public void basePushdownVisitor() throws Exception {
        BasePushdownVisitor v = new BasePushdownVisitor(null) {
            @Override
            protected boolean visit(DataSource node, VisitState state) {
                if (node instanceof ComparisonNode && ((ComparisonNode) node).getOperator() == ComparisonOperator.EQUAL)
                    return true;
                return super.visit(node, state);
            }
        };
        PrepareResult r = v.prepare(new PrepareContext(NativeQuery.parse("SELECT * FROM Inbox WHERE Size = 1 AND (Size > 2 OR NOT (Size = 3))")));
        assertEquals(2, r.postFilters.size());
        assertFalse(r.complete);
        assertTrue(v.prepare(new PrepareContext(NativeQuery.parse("SELECT * FROM Inbox WHERE Size = 1"))).complete);
    }

    /**
     * The builder gives a new query named Drafts while inbox keeps its own name; clone keeps the
     * compound flag, and withName keeps the suffix.
     */
    @Test
    public void copiesOfParsedNodesKeepTheirPartsAndTheOriginal() throws Exception {
        Query inbox = Query.create("CData", "EWS", "Inbox");
        assertEquals("CData.EWS.Drafts", Query.builder(inbox).name("Drafts").build().toSqlString());
        assertEquals("CData.EWS.Inbox", inbox.toSqlString());
        ParameterReference ref = new ParameterReference("@p1", true, null, "x");
        assertTrue(((ParameterReference) ref.clone()).isCompound());
        assertEquals("x", ref.withName("@p2").getSuffix());
        // a query made without a select list is visited all the same
        new SelectQuery((QueryBatch) null).accept(new AstVisitor() {
        });
    }

    /**
     * With NULL among the inserted values, getFolderId returns an empty string.
     */
    @Test
    public void insertWithANullValueNamesNoParentFolder() throws Exception {
        RecordSource insert = NativeQuery.parse("INSERT INTO Inbox (Subject, Body) VALUES ('Hello', NULL)").getStatement();
        assertEquals("", new RestrictionXmlBuilder(insert, inbox(), StatementKind.INSERT, true).getFolderId());
    }

    /**
     * Columns set to NULL by an UPDATE are returned by collectMissingFields; Size, set to 5, is
     * not.
     */
    @Test
    public void updateColumnsSetToNullAreMissing() throws Exception {
        RecordSource update = NativeQuery.parse("UPDATE Inbox SET Subject = NULL, Size = 5 WHERE ItemId = 'x'").getStatement();
        assertEquals("Subject", new MissingFieldCollector().collectMissingFields(update));
    }
}
