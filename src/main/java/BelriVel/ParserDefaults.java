package BelriVel;
public class ParserDefaults { public static String defaultEncoding="UTF-8"; }
