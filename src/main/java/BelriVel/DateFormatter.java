package BelriVel;
public class DateFormatter { public String format(String pattern){return null;} }
