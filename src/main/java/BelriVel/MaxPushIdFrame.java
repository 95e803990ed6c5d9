/*
 * Frame of type 0x0d whose payload is one variable-length integer push ID: beforeWrite encodes the
 * field into the payload, and onPayloadSet decodes it back.
 */
package BelriVel;

class MaxPushIdFrame extends TypedPacket {

    /**
     * Stays -1 until set or decoded from a payload.
     */
    private long pushId = -1;

    public MaxPushIdFrame(){
         type = 0x0d;
    }

    public void setPushId(long newValue){
         pushId = newValue;
    }

    @Override
    protected void beforeWrite(){
         ProtocolStream stream = new ProtocolStream();
         stream.writeVarLong(pushId);
         setPayloadInternal(stream.toByteArray());
    }

    @Override
    protected void onPayloadSet(){
         pushId = new ProtocolStream(payload).readVarLong();
    }

    @Override
    public String toString() {
         return new StringBuilder()
          .append("[Http3.MaxPushId] Length(").append(payload.length)
          .append("), PushId(").append(pushId).append(")").toString();
    }
}
