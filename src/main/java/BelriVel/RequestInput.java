package BelriVel;
public class RequestInput { }
