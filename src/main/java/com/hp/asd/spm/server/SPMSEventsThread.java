/*
 * A bounded FIFO of SPMSEvents, fed by SPMSEvents.fromEVM through queueEvent and drained by this
 * thread's runWork, which calls SPMSEvents.dispatch for each event in order. Producers and the
 * consumer coordinate through the list's monitor.
 */
package com.hp.asd.spm.server;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class SPMSEventsThread extends SPMSThread
{
    private Logger m_log;
    private LinkedList m_events;
    /**
     * Maximum number of pending events; taken from configuration, otherwise 500.
     */
    private int m_queueLimit = 0; 
/*DIAG*/
    private volatile long m_events_received = 0;
    /**
     * Diagnostic counters shown by toString: every queueEvent call counts as received, only
     * accepted events count as queued.
     */
    private volatile long m_events_queued = 0;


    public SPMSEventsThread()
    {
        super(SPMSEventsThread.class.getSimpleName(), true);
        m_log = Logger.getLogger(SPMSEventsThread.class);
        m_events = new LinkedList();

        try {
            // A missing property makes Integer.valueOf throw, which is caught and leaves 0. Any
            // value of zero or less then falls back to 500.
            m_queueLimit = Integer.valueOf(
				SPMSConfig.spmsConfig()
			.getProperty("spms.events.events.thread.queue.limit"));
        } catch (Throwable t) {
            m_log.error("Throwable caught", t);
        }
        if (m_queueLimit <= 0) {
            m_queueLimit = 500;
        }
    }

    protected void runWork()
    {
        SPMSEvent event = null;
	// Takes one event per pass while holding the lock and dispatches it after releasing the lock.
	// Producers are therefore not blocked while dispatch builds updates.
	while (noStopRequested()) {
		synchronized(m_events) {
			while (event == null
			    && noStopRequested()) {
				if (m_events.isEmpty()) {
				  m_log.debug("runWork, queue empty, waiting...");
					try {
						// wait releases the list's monitor so queueEvent can add an event and
						// notify. After an interrupt, the loop re-checks noStopRequested before
						// waiting again.
						m_events.wait();
					} catch (InterruptedException ie) {
				  	    m_log.debug("runWork, wait interrupted...", ie);
					}
                        	}
				else {
				m_log.debug("runWork, queue size was " + m_events.size());
				event = (SPMSEvent) m_events.removeFirst();
				m_log.debug("runWork, " + event.toString());
				}
			} // while (event == null ...
		} // synchronized (m_events ...

		if (event != null) {
                SPMSEvents.spmsEvents().dispatch(event);
            	event = null;
        	}
	} // while (noStopRequested())
    }

    protected void runCleanup()
    {
	try {
		// Events still pending at shutdown are discarded, not dispatched.
		m_events.clear();
    	} catch (Throwable t) {
           m_log.error("Throwable caught in runCleanup", t);
        }
    }

    protected void doStop()
    { 
	// stuff to do before THREAD is stopped from stop() 
    }

    public synchronized void queueEvent(SPMSEvent event)
    {
/*DIAG*/
	m_events_received++;

	if (event == null) {
		m_log.warn("queueEvent, ignoring, event null");
		return;
    	}

	// Once a stop is requested, new events are refused so the queue can drain to shutdown.
	if (noStopRequested() == false) {
		m_log.debug("queueEvent, ignoring, stop requested");
		return;
	}

	synchronized(m_events) {
		boolean was_empty = m_events.isEmpty();
		int size = m_events.size();

	    m_log.debug("queueEvent, queue size was: " + size);
            // With the default limit of 500 and 500 events pending, a new event is logged and
            // dropped; older queued events are kept.
            if (size < m_queueLimit) {
/*DIAG*/
		m_events_queued++;
	        m_log.debug("queueEvent, adding: " + event.toString());
                m_events.addLast(event);
	        // Notifying only on the empty-to-nonempty transition is enough, because the single
	        // consumer waits only when it finds the list empty.
	        if (was_empty) {
		    m_log.debug("queueEvent, about to notify ");
		    m_events.notify();
		}
            } else {
			m_log.debug("queueEvent, reached queue size limit of: " + m_queueLimit);
                m_log.warn("queueEvent, no room for: " + event.toString());
            }
	}
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer(super.toString());
 
/*DIAG*/
	s.append(" events_received=").append(m_events_received);
	s.append(" events_queued=").append(m_events_queued);
	s.append(" events_in_queue=").append(m_events.size());

	return (s.toString());
    }
}
