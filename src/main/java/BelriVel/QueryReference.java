/*
 * Record source naming a stored query. It is read from the token stream after one skipped token,
 * as either QUERY name or a bare name. accept visits nothing, and clone copies the name into a
 * fresh instance built with a null context.
 */
package BelriVel;

public class QueryReference extends RecordSource {

    /**
     * @return the queryName
     */
    public String getQueryName() {
        return queryName;
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {

    }
    private String queryName;

    public QueryReference(ParserContext context) {
        super(context);
    }

    public QueryReference(ExchangeStreamReader stream, ParserContext context)
            throws Exception {
        super(context);

        // The first token is discarded unread.
        stream.nextItem();
        Token token = stream.nextItem();

        if (token.isKeyword("QUERY")) {
            this.queryName = stream.nextItem().text;
        } else {
            this.queryName = token.text;
        }


    }

    @Override
    public Object clone() {
        QueryReference results = new QueryReference(null);
        results.copyFrom(this);
        return results;
    }

    @Override
    protected void copyFrom(RecordSource src) {
        super.copyFrom(src);
        this.queryName = ((QueryReference) src).queryName;
    }
}
