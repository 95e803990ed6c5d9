package BelriVel;

public interface EventSink3 {

    void report(int category, String item);

    void reportWarning(int category, String item);

    void reportDetail(int detailLevel, String category, String item);

}
