package BelriVel;

public interface ResultHandler {
}
