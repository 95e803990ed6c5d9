/*
 * Callback for reporting items by category, as warnings, or at a detail level.
 */
package BelriVel;

public interface ReportSink {

    void report(int category, String item);

    void reportWarning(int category, String item);

    void reportDetail(int detailLevel, String category, String item);

}
