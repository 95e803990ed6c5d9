package BelriVel;
import java.io.InputStream; public class FileOpener { public FileOpener(ExecutionContext2 c){} public InputStream open(String p, String mode, boolean b) throws Exception {return null;} }
