/*
 * Worker that drains a shared queue of script events and runs each one in its own engine context.
 * It only polls while the engine has a caller and feature flag 55 is on, and otherwise sleeps 500
 * ms per loop. It ends when stopped is set, after 20 consecutive empty polls, or if that sleep
 * throws. Every use of the queue is synchronized on it, and a failing event produces a new error
 * event on the same queue.
 */
package BelriVel;

import java.util.ArrayList;

class EventDispatcher implements Runnable
{
  private RsbEngine engine;
  private ArrayList<ScriptEvent> queue = null;
  public volatile boolean stopped = false;

  public EventDispatcher(RsbEngine engine, ArrayList<ScriptEvent> queue)
  {
    this.engine = engine;
    this.queue = queue;
  }

  @Override
  public void run()
  {
    int timer = 0;
    // timer counts consecutive empty polls and is reset to 0 whenever an event is taken.
    while ((!this.stopped) && (timer < 20)) {
      ScriptEvent evt = null;
      if ((this.engine.getCaller() != null) && (FeatureFlags.isEnabled(55))) {
        synchronized (this.queue) {
          if (this.queue.size() > 0) {
            evt = this.queue.get(0);
            this.queue.remove(0);
          } else {
            ++timer;
            QueueUtils.await(this.queue, 100);
          }
          // Signalled on both paths so that other threads waiting on the queue wake up.
          QueueUtils.signal(this.queue);
        }

        if (evt == null) {
          continue;
        }
        timer = 0;
        dispatch(evt);
      }
      else
      {
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
          LogUtils.log(e);
          break;
        }
      }
    }
  }

  public void dispatch(ScriptEvent evt)
  {
    try {
      this.engine.createContext(null, null, null, evt.target, 8).execute(evt.name, evt.params == null ? null : new RsbItem(evt.params), evt.flags, evt.headers == null ? null : new RsbItem(evt.headers), evt.fields == null ? null : new RsbItem(evt.fields));
    }
    catch (Throwable err)
    {
      // report the failure to the error script, unless the failing event is the error script itself
      if ((!StringUtil.isBlank(RsbEngine.errorScript)) && (!evt.name.toLowerCase().equals(RsbEngine.errorScript.toLowerCase())))
      {
        DataMap evtData = new DataMap();
        evtData.putValue("message", "Exception caused when trying to execute the event " + evt.name + ".\n" + ExceptionUtils.toStackTrace(err));
        evtData.putValue("script", evt.name);
        evtData.putValue("type", "error");
        evtData.putValue("timestamp", ExchangeLogger.currentTimestamp());
        ScriptEvent errorEvt = new ScriptEvent(RsbEngine.errorScript, evtData, null, null, null);
        synchronized (this.queue) {
          this.queue.add(errorEvt);
          QueueUtils.signal(this.queue);
        }
      }
    }
  }
}
