package BelriVel;
public interface Dispatcher { }
