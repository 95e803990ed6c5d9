package BelriVel;
import java.math.BigDecimal; public class DecimalValues { public static BigDecimal parseBigDecimal(String s, BigDecimal d) throws CommandException {return d;} public static String formatBigDecimal(BigDecimal b){return null;} }
