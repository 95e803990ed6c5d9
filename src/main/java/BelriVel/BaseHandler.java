package BelriVel;

/** Marker of the handlers (KeyHandler). */
public interface BaseHandler {
}
