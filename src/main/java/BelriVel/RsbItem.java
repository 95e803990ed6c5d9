package BelriVel;
public class RsbItem extends RecordItem { public RsbItem(DataMap d){super(d);} public RsbItem(DataMap d, boolean w){super(d,w);} }
