package BelriVel;
public class Utf8Codec { public static String decode(byte[] b){return null;} public static byte[] convert(byte[] b, int off, int len){return b;} }
