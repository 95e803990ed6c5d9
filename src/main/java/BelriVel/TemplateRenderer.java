/*
 * Renders a query body to text through a QueryWriter, using a copy of the given template engine,
 * or of the default engine when none is given.
 */
package BelriVel;

class TemplateRenderer extends QueryRenderer {

    private TemplateEngine engine;

    public TemplateRenderer (TemplateEngine templateEngine) {
        if (templateEngine == null)
            this.engine = TemplateEngine.DEFAULT.copy();
        else
            this.engine = templateEngine.copy();
    }

    @Override
    public String render (QueryBody query) throws Exception {
        QueryWriter qv = QueryWriter.create(this);
        qv.setEngine (engine);
        qv.setQuery(query);

        return qv.getOutput();
    }

}
