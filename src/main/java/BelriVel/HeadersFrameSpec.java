/*
 * Declares no members beyond those inherited from FrameSpec.
 */
package BelriVel;

public interface HeadersFrameSpec extends FrameSpec {

}
