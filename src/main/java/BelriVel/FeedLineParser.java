package BelriVel;
public class FeedLineParser { public FeedLineParser(ExecutionContext2 c){} public void parseLine(String l) throws ExceptionUtils {} public String getErrorCode(){return null;} public String getErrorMessage(){return null;} }
