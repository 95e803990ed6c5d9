package BelriVel;

import java.util.ArrayList;
import java.util.List;

/** What a query translator decided: the conditions that go to the server, and those the driver applies. */
public class TranslationResult {
    public final List<SqlExpression> delegated = new ArrayList<SqlExpression>();
    public final List<SqlExpression> unsupported = new ArrayList<SqlExpression>();
}
