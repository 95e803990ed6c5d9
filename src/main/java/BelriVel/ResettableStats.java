/*
 * Keeps nine text buffers and an int counter. reset clears every buffer and sets the counter to
 * zero, so one instance can be reused between runs.
 */
package BelriVel;

// Holds text buffers and a counter that are reset together
public class ResettableStats implements Cloneable {
	private TextBuilder bufferA = new TextBuilder();
	private TextBuilder bufferB = new TextBuilder();
	private TextBuilder bufferC = new TextBuilder();
	private TextBuilder bufferD = new TextBuilder();
	private int count = 0;
	private TextBuilder bufferF = new TextBuilder();
	private TextBuilder bufferG = new TextBuilder();
	private TextBuilder bufferH = new TextBuilder();
	private TextBuilder bufferI = new TextBuilder();
	private TextBuilder bufferJ = new TextBuilder();

	public void reset() {
		bufferA.clear();
		bufferB.clear();
		bufferC.clear();
		bufferD.clear();
		count = 0;
		bufferF.clear();
		bufferG.clear();
		bufferH.clear();
		bufferI.clear();
		bufferJ.clear();
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares its buffers with the original, and a
	 * reset on either one clears both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
