/*
 * Models an HTTP/3 GOAWAY frame whose payload is one variable-length integer. beforeWrite encodes
 * pushId into it, and onPayloadSet decodes it back.
 */
package BelriVel;

class GoawayFrame extends TypedPacket{

	/**
	 * Stays -1 until a payload is decoded or set.
	 */
	private long pushId = -1;

	public GoawayFrame()
	{
		// HTTP/3 GOAWAY frame type
		this.type = 7L;
	}

	@Override
	protected void beforeWrite()
	{
		ProtocolStream w = new ProtocolStream();
		w.writeVarint(pushId);
		setPayloadInternal(w.toBytes());
	}

	@Override
	protected void onPayloadSet()
	{
		ProtocolStream r = new ProtocolStream(payload);
		pushId = r.readVarint();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[Http3.Goaway] Length(" + payload.length + "), " + "PushId/StreamId(" + pushId + ")");
		return sb.toString();
	}

}
