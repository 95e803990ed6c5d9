package BelriVel;

/** An EWS operation that reads the rows of a table. */
public interface ExchangeTable extends CommandInterface {
}
