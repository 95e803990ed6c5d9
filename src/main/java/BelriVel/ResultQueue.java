/*
 * Runs a call on a background worker thread and buffers what it produces for a consumer on another
 * thread. The call is a named call, a command object or a script, run against a copy of the
 * connection's execution context whose result listener is this queue. Each tuple therefore arrives
 * through onResult and goes into a bounded queue. The consumer polls with hasNext and nextRow, and
 * errors travel through the same queue as CodedException entries, thrown to the consumer in order.
 * One lock guards the queue, state and timeout start; the worker starts lazily on the first wait,
 * and a timeout counted from the last drain or start aborts the producer.
 */
package BelriVel;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Result tuple queue class. The call runs on a worker thread and its tuples are buffered here.
 */
public class ResultQueue implements ResultListener {
  private LinkedList    queue = new LinkedList();
  private Thread        worker = null;
  private final Object  lock = new Object();
  /**
   * Moves from 0 to 1 when the worker starts, to 2 on abort, and to 3 when the worker ends or the
   * abort completes.
   */
  private int state = 0; // 0:idle, 1:running, 2:abort requested, 3:finished
  private CodedException error = null;
  /**
   * Zero disables the timeout check. It is reset whenever the consumer drains items, so the limit
   * applies to the time since the last read.
   */
  private long timeoutStart = 0;
  private CancellationToken canceller;

  private ScriptExecutionContext  command = null;
  private String        aCallName = null;   // type=0
  private CommandInterface iCmd = null;    // type=1
  private ScriptParser script = null;          // type=2
  private RecordSet     inputRecord= null;
  private DataMap      aItem = null;
  private int           type = 0; // 0:simple call name, 1:object, 2:script
  private int           queueSize=5000; // The max. records cached in the queue.
  /**
   * Policy 0 drops tuples when the queue is full; policy 1 blocks the producer until space frees
   * up.
   */
  private int           overflowPolicy=1;
  /**
   * The default is 120000 ms, two minutes; zero or below disables the timeout.
   */
  private int           timeoutMillis=120000;
  private ResultListener        feedback=null;
  private StateListener        opListener=null;
  private Dispatcher            dispatcher=null;

  /**
   * Worker body that dispatches on type, then always sets state 3 so waiting consumers stop.
   */
  private class Producer implements Runnable {
    @Override
    public void run() {
      try (LogUtils logService=LogUtils.open()) {
        try {
          QueueUtils.currentThread().setName("Acme op iterator caller");
          // An abort requested before the worker ran skips the call entirely.
          if (state==2) {
            return;
          }
          if (type==0) {
            command.call(aCallName, aItem, null, null, null);
          } else if (type==1) {
            command.invoke(iCmd, aItem, null, null, null);
          } else if (type==2) {
            try {
              // The input item is made available to the script only for the visit, and is removed
              // again even on failure.
              if (aItem!=null) {
                command.materialize(aItem);
              }
              script.visit(command);
            } finally {
              if (aItem!=null) {
                command.dematerialize();
              }
            }
          } else {
            throw new CodedException("rsb:iterator", "Unknown call type: "+type +".");
          }
        } catch (CodedException e) {
          // The error thrown by onResult after an abort equals the stored error, so it is not
          // queued again. Any other failure becomes a queue entry for the consumer.
          if (!e.equals(error)) {
            enqueue(e);
          }
        } finally {
          setState(3);
        }
      }
    }
  }
  
  private ResultQueue(ConnectionContext iConn, String aCallName, RecordSet inputRecord) throws CodedException {
    canceller=new CancellationToken();
    // Each constructor runs against a copied context that reports to this queue and carries a
    // fresh cancellation token, which abort cancels.
    command = copyCall(iConn.getCommand(), this, canceller);
    this.type = 0;
    this.aCallName=aCallName;
    this.inputRecord=inputRecord;
  }
  
  private ResultQueue(ConnectionContext iConn, CommandInterface cmd, RecordSet inputRecord) throws CodedException {
    canceller=new CancellationToken();
    command = copyCall(iConn.getCommand(), this, canceller);
    this.type = 1;
    this.iCmd = cmd;
    this.inputRecord=inputRecord;
  }
  
  private ResultQueue(ConnectionContext iConn, ScriptParser script, RecordSet inputRecord) throws CodedException {
    canceller=new CancellationToken();
    command = copyCall(iConn.getCommand(), this, canceller);
    this.type = 2;
    this.script = script;
    this.inputRecord=inputRecord;
  }

  private void setProperties(Hashtable aProperties) throws CodedException {
    if (aProperties!=null) {
      RsbEngine.applyProperties(command, aProperties);
    }
  }

  private void setListener(ResultListener feedback) {
    this.feedback=feedback;
  }

  public void setQueueSize(int size) throws CodedException {
    // Rejects zero or negative sizes. A change wakes a producer blocked on a full queue, so it
    // re-checks against the new limit.
    if (size<=0) {
      throw new CodedException("rsb:iterator", "Invalid queue size."); 
    }
    if (queueSize==size) return;
    synchronized (lock) {
      queueSize=size;
      QueueUtils.signal(lock);
    }
  }
  
  public void setOverflowPolicy(int aPolicyType) throws CodedException {
    if (aPolicyType!=0 && aPolicyType!=1) {
      throw new CodedException("rsb:iterator", "Unknown overflow policy."); 
    }
    if (overflowPolicy==aPolicyType) return;
    synchronized (lock) {
      overflowPolicy=aPolicyType;
      QueueUtils.signal(lock);
    }
  }
  
  public void setTimeoutSeconds(int aTimeoutSeconds) {
    if (timeoutMillis==aTimeoutSeconds*1000) {
      return;
    }
    synchronized (lock) {
      timeoutMillis=aTimeoutSeconds*1000;
    }
  }
  
  public void startTimeout() {
    synchronized(lock) {
      // Stores 0 when timeouts are off, which skips every check.
      this.timeoutStart=(timeoutMillis>0)?System.currentTimeMillis():0;
    }
  }
  
  public boolean isFinished() {
    // The queue is finished only when the worker has ended and every buffered entry has been
    // consumed.
    return (state==3) && (queue.size()<=0);
  }
  
  public void setStateListener(StateListener aListener) {
    opListener=aListener;
  }

  public boolean hasNext(int aTimeout) throws CodedException {
    checkTimeout(false);
    // aTimeout is in milliseconds: 0 only starts the worker, and a negative value waits with no
    // deadline. A true result may also mean an error entry is next, which nextRow then throws.
    awaitResults(aTimeout);
    return queue.size()>0;
  }

  public RecordSet nextRow() throws CodedException {
    DataMap   items[] = new DataMap[1];
    drainItems(items, 0, 1);
    // The single drained tuple is wrapped so the consumer gets a writable record.
    RecordItem aRecordItem = new RecordItem(items[0]);
    aRecordItem.setWritable(true);
    return aRecordItem;
  }

  /**
   * Abort the result iterator.
   * 
   * @param aError the error that caused the abort.
   */
  public void abort(CodedException aError) {
    // Only a running queue can be aborted; calls before start or after finish are ignored.
    if (state!=1) {
      return; // Not running.
    }
    canceller.cancel();
    setError(aError);
    setState(2);
    synchronized(lock) {
      // The worker may have finished on its own in the meantime, in which case its thread is not
      // interrupted.
      if (state==3) {
        return;
      }
      worker.interrupt();
      worker=null;
      setState(3);
    }
  }

  /**
   * Callback invoked by the producer for each tuple; the tuple is put into the queue.
   * 
   * @param   iCmd the caller.
   * @param   aTuple the tuple produced by the op.
   * @exception CodedException
   */
  @Override
  public void onResult(ScriptExecutionContext iCmd, DataMap aTuple) throws CodedException {
    // The external listener sees every tuple before it is buffered, in its original form.
    if (feedback!=null) {
      feedback.onResult(iCmd, aTuple);
    }
    DataMap  feedbackTuple=null;

    // With select-all settings and flag 40 on, the contents are transferred into a new map and "*"
    // is removed from the original. With the flag off, the same tuple object is buffered;
    // otherwise a copy is buffered.
    if (iCmd.settings!=null && iCmd.settings.selectAll) {
      if (FeatureFlags.isEnabled(40)) {
        feedbackTuple=DataMap.transfer(aTuple, false);
        aTuple.removeAttribute("*");
      } else {
        feedbackTuple=aTuple;
      }
    } else {
      feedbackTuple=DataMap.copy(aTuple, false);
    }
    enqueue(feedbackTuple);
    // State 2 means an abort was requested while the producer was running.
    if (state==2) {
      if (error==null) {
        error=new AbortException(null);
      }
      // Throwing the stored error unwinds the producer's call, and Producer recognises it by
      // equality so it is not queued.
      throw error;
    }
  }

  private void checkTimeout(boolean returnOnError) throws CodedException {
    // With a 120000 ms limit and a drain at time t, this check throws once more than 120000 ms
    // pass without another drain.
    if ((timeoutStart>0) && timeoutMillis>0 && (System.currentTimeMillis()-timeoutStart)>timeoutMillis) {
      // When returnOnError is false, a queued error is thrown instead of the timeout, so the
      // consumer sees the earlier failure.
      if (!returnOnError) {
        synchronized (lock) {
          for (Object entry : queue) {
            if (entry instanceof CodedException) {
              throw (CodedException) entry;
            }
          }
        }
      }
      throw new CodedException("rsb:iterator","Timeout.");
    }
  }
  
  private int drainItems(DataMap[] aItems, int aOffset, int aLimit) throws CodedException{
    if (aItems==null || aItems.length<=0 || aLimit<=0) {
      return 0;
    }
    int idx = 0;
    // Clamps the count to the space left in the array: length 1 with offset 0 and limit 5 reads at
    // most 1.
    if (aOffset+aLimit>aItems.length) {
      aLimit=aItems.length-aOffset;
    }
    if (aLimit<=0) return 0;
    checkTimeout(false);
    awaitResults(-1);
    CodedException nextError = null;
    synchronized (lock) {
      // An empty queue after waiting means the worker finished without producing anything more.
      if (queue.size()<=0) {
        throw new CodedException("rsb:iterator","No available item.");
      }
      Object obj = null;
      while ((queue.size()>0) && (aLimit>idx) && (nextError==null)) {
        obj=queue.peek();
        // An error entry is consumed and thrown only when it is at the head before any rows were
        // taken. Otherwise the rows are returned and the error waits for the next call.
        if (obj instanceof DataMap || idx==0) {
          if (obj instanceof DataMap) {
            aItems[aOffset+idx++] = (DataMap)obj;
          } else if (obj instanceof CodedException) {
            nextError = (CodedException)obj;
          } else {
            nextError = new CodedException("rsb:iterator","Unknown object.  Should not happen. " + obj);
          }
          queue.poll();
        } else { // Rows were already taken; the next entry is left for the following call.
          break;
        }
      }
      // Restarts the timeout and wakes a producer that was waiting for room.
      startTimeout();
      QueueUtils.signal(lock);
    }
    if (nextError!=null) {
      throw nextError;
    }
    return idx;
  }


  private void enqueue(Object aFeedback) {
    try {
      checkTimeout(true);
      synchronized(lock) {
        // Errors are accepted even when the queue is at capacity.
        if ((queue.size()<queueSize) || aFeedback instanceof CodedException) {
          queue.add(aFeedback);
          QueueUtils.signal(lock);
        } else {
          switch (this.overflowPolicy) {
            case 0: // Queue full: the entry is dropped.
              break;
            case 1: // Queue full: wait until there is room.
              // Waits in 20 ms slices until room appears or an abort is requested; after an abort
              // request the entry is added even past capacity. A timeout during the wait throws
              // and ends in the handler below.
              while (queue.size()>=queueSize && state!=2) {
                QueueUtils.await(lock, 20);
                checkTimeout(true);
              }
              queue.add(aFeedback);
              QueueUtils.signal(lock);
              break;
            default:
              throw new CodedException("rsb:iterator","Unknown overflow policy.");
          }
        }
      }
    } catch (CodedException e) {
      // When the entry being added was itself an error, that error is queued instead of the
      // timeout or other failure.
      if (aFeedback instanceof CodedException) {
        enqueueError((CodedException)aFeedback);
      } else {
        enqueueError(e);
      }
      abort(e);
      // The error is in the queue and the producer is aborted, so it is not thrown here.
    }
  }
  
  private void enqueueError(CodedException ee) {
    // Adds without a capacity check, so errors are never dropped or blocked.
    if (ee==null) return;
    try {
      synchronized(lock) {
        queue.add(ee);
        QueueUtils.signal(lock);
      }
    } catch (Exception e) {
      // Ignored.
    }
  }
  
  private void awaitResults(int waitTime) throws CodedException {
    // A non-empty queue returns at once, without taking the lock or starting anything.
    if (queue.size()>0) {
      return;
    }
    synchronized(lock) {
      // The worker is started at most once, on the first wait. The subset of the input record's
      // attributes is taken before the thread starts.
      if (worker==null && state==0) {
        if (inputRecord!=null) {
          aItem=((RecordItem) inputRecord).getItem().subset("*", true);
        }
        worker=Threads.factory.newThread(new Producer());
        // As a daemon thread, the worker does not keep the JVM alive on its own.
        worker.setDaemon(true);
        setState(1);
        startTimeout();
        worker.start();
      }
      // A waitTime of 0 only starts the producer without waiting.
      if (waitTime==0) {
        return;
      }
      long endTime = 0;
      if (waitTime>0) {
        endTime=System.currentTimeMillis()+waitTime;
      }
      // Otherwise wait until either the worker thread finishes or the first entry is in the queue.
      while (true) {
        if (queue.size()>0) {
          break;
        }
        // Stops waiting once the worker has ended, even with nothing queued, and leaves the empty
        // case to the caller.
        if (state==3) {
          break;
        }
        if (endTime>0 && endTime<=System.currentTimeMillis()) {
          break;
        }
        checkTimeout(false);
        QueueUtils.await(lock, 20);
      }
    }
  }

  private void setError(CodedException aError) {
    synchronized(lock) {
      error=aError;
    }
  }

  private void setState(int aState) {
    synchronized(lock) {
      state=aState;
      QueueUtils.signal(lock);
      // The listener is notified while the lock is held, with the new state value.
      if (opListener!=null) {
        opListener.stateChanged(state);
      }
    }
  }
  
  private static ScriptExecutionContext copyCall(ScriptExecutionContext aCall, ResultListener newFeedback, CancellationToken aCanceller) throws CodedException{
    if (aCall==null) {
      return null;
    }
    DataMap aItems=null;
    // When flag 8 is set, the caller's input is not passed to the copy.
    if (!aCall.hasFlag(8)) {
      aItems = aCall.getInput();
    }
    ScriptExecutionContext newCall = aCall.copy(newFeedback, aCall.target, aCall.arguments, aItems);
    newCall.settings=FeatureFlags.copySettings(aCall.settings);
    newCall.owner=aCall.owner;
    // Copies the resources attached to the call.
    for (int i = 0; i < newCall.settings.resourceNames.size(); i++) {
      String key = (String)aCall.settings.resourceNames.get(i);
      if (aCall.resources.get(key)!=null) {
        newCall.resources.put(key, aCall.resources.get(key));
      }
    }
    // Attaches the token that abort cancels.
    newCall.setResource("cancellation", aCanceller);
    return newCall;
  }
  
  public static ResultQueue create(ConnectionContext iConn, Object aCallNameOrScript, RecordSet inputRecord, Hashtable  aProperties, ResultListener aFeedback, boolean wait) throws CodedException {
    if (iConn==null) {
      throw new CodedException("rsb:iterator", "The context must be set.  Shouldn't happen!");
    }
    ResultQueue oQueue=null;
    // Null or a String selects a named call, a command object or a script selects the other kinds,
    // and anything else is rejected.
    if ((aCallNameOrScript!=null) && !(aCallNameOrScript instanceof String)) {
      if (aCallNameOrScript instanceof CommandInterface) {
        oQueue=new ResultQueue(iConn, (CommandInterface) aCallNameOrScript, inputRecord);
      } else if (aCallNameOrScript instanceof ScriptParser) {
        oQueue=new ResultQueue(iConn, (ScriptParser) aCallNameOrScript, inputRecord);
      } else {
        throw new CodedException("rsb:iterator", "Unknown call type.  Shouldn't happen!");
      }
    } else {
      oQueue=new ResultQueue(iConn, (String) aCallNameOrScript, inputRecord);
    }
    if (aProperties!=null) {
      oQueue.setProperties(aProperties);
    }
    if (aFeedback!=null) {
      oQueue.setListener(aFeedback);
    }
    // When wait is true, awaitResults(0) only starts the worker, without blocking for results.
    if (wait) {
      oQueue.awaitResults(0);
    }
    return oQueue;
  }

}
