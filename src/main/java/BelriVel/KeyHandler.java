/*
 * Marker interface that extends BaseHandler and adds no members.
 */
package BelriVel;

public interface KeyHandler extends BaseHandler {
}
