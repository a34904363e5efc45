package com.hp.asd.spm.server;

import com.compaq.tru64unix.evm.Evm;
import com.compaq.tru64unix.evm.EvmCallback;
import com.compaq.tru64unix.evm.EvmCallbackData;
import com.compaq.tru64unix.evm.EvmCallbackReason;
import com.compaq.tru64unix.evm.EvmConn;
import com.compaq.tru64unix.evm.EvmEvent;
import com.compaq.tru64unix.evm.EvmStatus;
import com.hp.asd.spm.server.discovery.UpdateQueue;

import org.apache.log4j.Logger;

public class SPMSEvmListenThread extends SPMSThread
{
    private Logger m_log;
    private SPMSEvmConn evmConn = null;
    private EvmCallback myEvmCallback = null;

/*DIAG*/
    private long m_period = 0;
    /**
     * Sleep intervals in milliseconds between polls. The shorter one is used while UpdateQueue has
     * users, and the idle one otherwise.
     */
    private long m_period_idle = 0;
    /**
     * Diagnostic counts of callbacks and delivered events, updated from MyEvmCallback and shown by
     * toString.
     */
    private volatile long m_callbacks = 0;
    private volatile long m_events = 0;

    public SPMSEvmListenThread()
    {
        super(SPMSEvmListenThread.class.getSimpleName(), true);
        m_log = Logger.getLogger(SPMSEvmListenThread.class);

m_log.debug("TODO - WARN - handle missed events in MyEvmCallback.invoke() ...");
m_log.debug("TODO - for now we always return true in MyEvmCallback, what happens is we return false?");
        myEvmCallback = new MyEvmCallback(this);

        try {
            // An absent property makes Long.valueOf throw, which is caught. Values of zero or less
            // then fall back to 5000 and 15000 ms.
            m_period = Long.valueOf(
				SPMSConfig.spmsConfig()
			.getProperty("spms.events.evm.listen.period"));
        } catch (Throwable t) {
            m_log.error("Throwable caught", t);
        }
        try {
            m_period_idle = Long.valueOf(
				SPMSConfig.spmsConfig()
			.getProperty("spms.events.evm.listen.period.idle"));
        } catch (Throwable t) {
            m_log.error("Throwable caught", t);
        }
        if (m_period <= 0) {
            m_period = 5000;	// MSECS
        }
        if (m_period_idle <= 0) {
            m_period_idle = 15000;	// MSECS
        }
    } // constructor

    protected void runWork()
    {
        // Connects once before the loop; a non-success status is retried at the top of each pass.
        EvmStatus evmStatus = connect("");

	while (noStopRequested()) {
	    boolean evmDoDispatch = false;

	    // Any failed status from the previous pass, whether from connect, check or dispatch,
	    // replaces the connection with a new one.
	    if (!evmStatus.equals(Evm.ERROR_NONE)) {
		evmStatus = connect("re-");
	    }

	    if (evmStatus.equals(Evm.ERROR_NONE)) {
		m_log.debug("calling evmConn.check()");
		// check reports whether events are waiting. Its status is read back from Evm.status(), and
		// a failure cancels the dispatch.
		evmDoDispatch = evmConn.check();
	    	evmStatus = Evm.status();
	    	if (!evmStatus.equals(Evm.ERROR_NONE)) {
		    m_log.warn("re-check status [" + evmStatus.text() +"]...");
		    evmDoDispatch = false;
	    	}
	    }

    	    if (evmDoDispatch) {
		m_log.debug("calling evmConn.dispatch()");
		// dispatch runs MyEvmCallback.invoke on this thread. The continue that follows re-checks
		// at once without sleeping, so a backlog is drained before the thread idles.
		evmStatus = evmConn.dispatch();
		if (!evmStatus.equals(Evm.ERROR_NONE)) {
		    m_log.warn("dispatch status [" + evmStatus.text() +"]...");
		}
	        continue;
	    }

	    // sleep if you must...
            try {
                // For example, with defaults and at least one UpdateQueue user the thread polls
                // every 5 s, and with none every 15 s.
                if (UpdateQueue.getNumUsers() > 0) {
			Thread.sleep(m_period);
		} else {
			Thread.sleep(m_period_idle);
                }
            } catch (InterruptedException ie) {
                m_log.debug("interrupted...zzz...");
            }
        } // while (noStopRequested())
    } // runWork

    /**
     * Closes any existing connection, opens a listen connection with callback responses and
     * subscribes to events named under "ams". It returns the last status, which the caller treats
     * as a request to reconnect unless it equals ERROR_NONE.
     */
    private EvmStatus connect(String prefix)
    {
	if (prefix == null)
		prefix = "";

	m_log.debug(prefix +"connect to Evm");

	EvmStatus evmStatus = null;

	// close previous Evm connection
	if (evmConn != null) {
	    // The old connection is released and cleared even if finalising throws, so a new one
	    // always replaces it.
	    try {
		evmConn.publicFinalize();
		evmConn = null;
	    } catch (Throwable t) {
           	m_log.error("Throwable caught in "+ prefix +"connect", t);
		evmConn = null;
	    } // catch
	} // if (evmConn != null)

	// open new Evm connection
        evmConn = new SPMSEvmConn(
	    Evm.CONNECTION_LISTEN, Evm.RESPONSE_CALLBACK,
	    null, myEvmCallback, null
        );

	// Construction reports failure only through Evm.status(), so subscribing is skipped when
	// creation failed.
	evmStatus = Evm.status();
	if (!evmStatus.equals(Evm.ERROR_NONE)) {
		m_log.warn(prefix +"create "
		 + "status [" + evmStatus.text() +"]... ");
	} else {
	    // subscribe to the "ams" events
	    m_log.debug("calling evmConn.subscribe()");
	    evmStatus = evmConn.subscribe("[name ams]");
	    if (!evmStatus.equals(Evm.ERROR_NONE)) {
		m_log.warn("subscribe status [" + evmStatus.text() +"]...");
	    }
	}

	return(evmStatus);
    } // connect

    protected void runCleanup()
    {
	try {
		// Releases the connection when the thread ends; evmConn is cleared even if release throws.
		if (evmConn != null) {
		    evmConn.publicFinalize();
		    evmConn = null;
		}
	} catch (Throwable t) {
           m_log.error("Throwable caught in runCleanup", t);
	   evmConn = null;
        }
    }

    protected void doStop()
    { 
	// stuff to do before THREAD is stopped from stop() 
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer(super.toString());
 
/*DIAG*/
	s.append(" callbacks=").append(m_callbacks);
	s.append(" events=").append(m_events);

	return (s.toString());
    }

    /**
     * Callback given to each connection. It receives delivered events during evmConn.dispatch()
     * and forwards them through the SPMSEvents singleton.
     */
    private static class MyEvmCallback extends EvmCallback {

        private final SPMSEvmListenThread listenThread;

        private MyEvmCallback(SPMSEvmListenThread listenThread) {
             this.listenThread = listenThread;
        }

    	/**
    	 * Counts every callback. Delivered events are passed to SPMSEvents.fromEVM, missed-event
    	 * notices take no action, and invalid reasons are logged. It returns true in every case.
    	 */
    	public boolean invoke(EvmConn evmConn, Object userData,
					EvmCallbackData evmCbData)
	{
		listenThread.m_callbacks++;
		boolean returnValue = true;
		EvmCallbackReason evmReason = null;

		evmReason = evmCbData.reason();
		if (evmReason.isValid()) {
		    listenThread.m_log.debug("MyEvmCallback.invoke()...: "
			+ "reason: "+ evmReason.toString());
	            if (evmReason.equals(Evm.REASON_EVENT_DELIVERED)) {
			EvmEvent evmEvent;

			evmEvent = evmCbData.event();
                	if (evmEvent != null) {
				listenThread.m_events++;
				SPMSEvents.spmsEvents().fromEVM(evmEvent);
                	} else {
               	  		listenThread.m_log.warn("evmEvent null");
                	}

		} else if (evmReason.equals(Evm.REASON_EVENTS_MISSED)) {
// TODO - WARN - handle missed events ...
		}
       		} else {
			listenThread.m_log.warn("reason NOT valid");
	    	} // if (EvmCallbackReason)

		return(returnValue);
    	} // invoke
    } // class MyEvmCallback
}
