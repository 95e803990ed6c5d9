/*
 * Mutable per-request state on top of BaseBinary: request and response QueryParams, a read cursor,
 * timing and byte counters, pending and completed item lists, a closed flag, a retry limit and I/O
 * buffers. All fields are public and are read and written directly.
 */
package BelriVel;

import java.util.Vector;

class ResultState extends BaseBinary {

   public QueryParams requestQuery;
   public QueryParams responseOptions;
   public ReadCursor cursor;
   public long lastReadTime;
   public long lastWriteTime;
   public long bytesIn;
   public long bytesOut;
   public Vector pendingItems;
   public Vector completedItems;
   public boolean closed;
   public int retryLimit;
   public byte[] inputBuffer;
   public byte[] outputBuffer;

   public ResultState() {
      requestQuery = new QueryParams();
      responseOptions = new QueryParams();
      cursor = new ReadCursor();
      lastReadTime = 0;
      lastWriteTime = 0;
      bytesIn = 0;
      bytesOut = 0;
      pendingItems = new Vector();
      completedItems = new Vector();
      closed = false;
      retryLimit = 0;
      // Both buffers start out referring to the same DEFAULT_BUFFER array.
      inputBuffer = DEFAULT_BUFFER;
      outputBuffer = DEFAULT_BUFFER;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
