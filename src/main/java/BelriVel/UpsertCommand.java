/*
 * Represents an UPSERT command; both constructors set the command name after the base constructor
 * runs.
 */
package BelriVel;

public class UpsertCommand extends BaseCommand {

  public UpsertCommand(ParserContext ctx) {
    super(ctx);
    this.commandName = "UPSERT";
  }

  public UpsertCommand(ExchangeStreamReader reader, ParserContext ctx) throws Exception {
    super(reader, ctx);
    this.commandName = "UPSERT";
  }

  @Override
  public Object clone() {
    // The copy starts from a null parser context and takes its state from this command through
    // copyFrom.
    UpsertCommand copy = new UpsertCommand((ParserContext) null);
    copy.copyFrom(this);
    return copy;
  }
}
