package com.hp.asd.spm.server;

import com.compaq.tru64unix.evm.Evm;
import com.compaq.tru64unix.evm.EvmEvent;
import com.compaq.tru64unix.evm.EvmStatus;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Single consumer that drains a FIFO of SPMSEvent objects and posts each one to EVM. Other threads
 * add events through queueEvent. The queue never holds more than m_queueLimit entries.
 */
public class SPMSEvmPostThread extends SPMSThread {
  private Logger m_log;

  private SPMSEvmConn evmConn = null;

  private int m_queueLimit = 0;

  private volatile long m_events_received = 0;

  private volatile long m_events_queued = 0;

  private volatile long m_events_posted = 0;

  private LinkedList m_events;

  public SPMSEvmPostThread() {
    super("SPMSEvmPostThread", true);
    m_log = Logger.getLogger(SPMSEvmPostThread.class);
    // the evm connection is not created here, runWork connects on start
    
    m_log.debug("TODO - WARN - What to do if we fail to create evm connection for posting ...");

    // initialize our event queue
    m_events = new LinkedList();
    
    // pick up our properties
    try {
      // get our limit on the number of events we will queue
      // if we get any errors, just log them and use our default
      String strQueueLimit = SPMSConfig.spmsConfig().getProperty("spms.events.evm.post.thread.queue.limit");
      // A missing or non-numeric value throws and is caught below. The limit then stays 0 and
      // becomes the default of 500.
      m_queueLimit = Integer.valueOf(strQueueLimit).intValue();
    }
    catch (Throwable t) {
      m_log.error("Throwable caught", t);
    }

    // handle any defaults
    if (m_queueLimit <= 0) {
      // default to 500 posts in the queue 
      m_queueLimit = 500;
    }
  }

  protected void runWork() {
    // connect the first time
    EvmStatus post_status = connect("");

    SPMSEvent thisEvent = null;

    while (noStopRequested()) {

      EvmEvent thisEvmEvent = null;

      synchronized (m_events) {
        // Leaves only with an event in hand or once a stop is requested. wait releases the
        // m_events lock so queueEvent can add meanwhile.
        while (thisEvent == null && noStopRequested()) {
          if (m_events.isEmpty()) {
            // since our queue is empty, wait on it
            m_log.debug("runWork, queue empty, waiting...");
            try {
              // Woken by queueEvent, which notifies only when the queue goes from empty to
              // non-empty. This loop waits only on an empty queue.
              m_events.wait();
            } catch (InterruptedException ie) {
              // just log it and check the queue again
              m_log.debug("runWork, wait interrupted...", ie);
            } 
          } else {
            // queue is not empty, take the first event
            int nQueueSize = m_events.size();
            m_log.debug("runWork, queue size was " + nQueueSize);
            thisEvent = (SPMSEvent)m_events.removeFirst();
            m_log.debug("runWork, " + thisEvent.toString());
          }
        } // while we don't have work
      } // scope of synchronization block

      if (thisEvent != null) {
        
        // we have work to do, go ahead and post the event
        // create an application EVM Event from the SPMSEvent
        thisEvmEvent = new EvmEvent();
        // Conversion and posting happen outside the lock, so producers are not blocked while EVM
        // is slow.
        SPMSEvents.spmsEvents().eventToEvmEvent(thisEvent, thisEvmEvent);
        
          // check to see if we are connected
        if (!post_status.equals(Evm.ERROR_NONE)){
           // The status carries over from the previous event. A failed connect or post causes one
           // reconnect attempt when the next event arrives.
           post_status = connect("re-");
        }
        
        // See if we can post the event
        if (post_status.equals(Evm.ERROR_NONE)) {
          // => We are connected ok.
          // Note... no extra post retries;
          post_status = thisEvmEvent.post(evmConn);
          if (!post_status.equals(Evm.ERROR_NONE)) {
           // We connected OK, but the post failed.
           m_log.warn("evm post eventstatus [" + post_status.text() + "]...");
          } else {
              // Increment number posted
              m_events_posted++;
          } // check of post
        }// if connected ok, try to post
        
        // Covers both a failed reconnect and a failed post. The event is logged and dropped, never
        // requeued.
        if (!post_status.equals(Evm.ERROR_NONE)) {
          m_log.warn("error posting event to evm: " + thisEvent.toString());
          }

        // Cleared so the inner loop fetches a new event instead of reposting this one.
        thisEvent = null;
      }
    } // while (noStopRequested())
  } //runWork()

  /**
   * Always discards any existing connection first, even if finalizing it throws. The result is
   * Evm.status() read just after construction, compared by callers to ERROR_NONE.
   */
  private EvmStatus connect(String prefix) {
    EvmStatus thisStatus = null;
      
    if (prefix == null) {
      prefix = "";
    }
      
    // disconnect first
    if (evmConn != null) {
      try {
        evmConn.publicFinalize();
        evmConn = null;
      }
      catch (Throwable t) {
        m_log.error("Throwable caught in " + prefix + "connect", t);
        evmConn = null;
      }
    }
      
    // now connect
    evmConn = new SPMSEvmConn(Evm.CONNECTION_POST,Evm.RESPONSE_WAIT);
    thisStatus = Evm.status();
    if (!thisStatus.equals(Evm.ERROR_NONE)){
      m_log.warn( prefix + "create evm conn " + "status [" + thisStatus.text() + "]... ");
    }
    return(thisStatus);

  } // connect()

  /**
   * Events still queued at shutdown are discarded, not posted.
   */
  protected void runCleanup() {
    try {
      m_events.clear();
    } catch (Throwable t) {
      m_log.error("Throwable caught in runCleanup_A", t);
    }

    // clean up the evm connection
    try {
      if (evmConn != null) {
        evmConn.publicFinalize();
        evmConn = null;
      }
    }
    catch(Throwable t) {
      m_log.error("Throwable caught in runCleanup_B", t);
      evmConn = null;
    } 
  } //runCleanup()

  protected void doStop() {
    // nothing to do here
  }

  // queue the event for posting,
  // called from another thread
  public synchronized void queueEvent(SPMSEvent e) {
    // Counted before validation, so received includes null events, events after a stop request,
    // and events rejected for lack of room.
    m_events_received++;
    // check validity of the parameters
    if (e == null) {
      m_log.warn("queueEvent, ignoring, event null");
      return;
    } else if (!noStopRequested()) {
      m_log.debug("queueEvent, ignoring, stop requested");
      return;
    }

    // Producers lock this and then m_events. runWork locks only m_events, so the two never take
    // the locks in opposite order.
    synchronized (m_events) {
      boolean wasEmpty = m_events.isEmpty();
      int nQueueSize = m_events.size();
      m_log.debug("queueEvent, queue size was: " + nQueueSize);
      // With the default limit of 500, an event arriving while 500 are pending is dropped with a
      // warning.
      if (nQueueSize < m_queueLimit) {
        m_events_queued++;
        m_log.debug("queueEvent, adding: " + e.toString());
        m_events.addLast(e);
        if (wasEmpty) {
          // we added the first item,
          // wake up the poster waiting on the queue
          m_log.debug("queueEvent, about to notify ");
          m_events.notify();
        }        
      } else {
        m_log.debug("queueEvent, reached queue size limit of: " + m_queueLimit);
        m_log.warn("queueEvent, no room for: " + e.toString());
      }
    } // synchronization block
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append(" events_received=").append(m_events_received);
    buf.append(" events_queued=").append(m_events_queued);
    // caution: not synchronized, may not be exact...
    buf.append(" events_in_queue=").append(m_events.size());
    buf.append(" events_posted=").append(m_events_posted);
    return buf.toString();
  }

}
