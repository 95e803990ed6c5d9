package BelriVel;
public class CancellationToken { public void cancel(){} public boolean isCancelled(){return false;} }
