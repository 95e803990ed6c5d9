package BelriVel;
public class StopException extends RuntimeException { public StopException(){} }
