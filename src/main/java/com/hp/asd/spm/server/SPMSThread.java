package com.hp.asd.spm.server;

import org.apache.log4j.Logger;

/**
 * SPMSThread represents an SPM Server thread.
 */
public abstract class SPMSThread
{
	protected String m_name					= null;
	protected Thread m_Thread				= null;
	/**
	 * Calling spmsThreads here creates the shared group on first use, before any SPMSThread
	 * exists.
	 */
	private String m_groupName				= SPMSThreads.spmsThreads ().getName ();
	/**
	 * volatile because these are written by one thread and read by others, such as the run thread
	 * and callers of timeRun.
	 */
	private volatile boolean m_neverStarted		= true;
	private volatile boolean m_noStopRequested	= true;
	/**
	 * 0 means run has not been entered or exited yet; timeRun relies on this.
	 */
	private volatile long m_timeEnteredRun		= 0;
	private volatile long m_timeExitedRun		= 0;


	/**
	 * constructor: SPMSThread
	 *
	 * @param name the thread name
	 * @param daemon true if should be daemon thread
	 * @exception IllegalArgumentException if name is invalid
	 */
	public SPMSThread (String name, boolean daemon)
	throws IllegalArgumentException
	{

		// A null or empty name is rejected before any thread is created or registered.
		if ((name == null) || (name.equals ("")))
		{
			m_log.error ("cannot construct, invalid name");
			throw new IllegalArgumentException ("null or empty name invalid");
		}

		m_log.debug ("constructing "+name+"...");
		m_name = name;

		Runnable runnable = new Runnable ()
		{
			// runCleanup runs even when runWork throws. A Throwable from either is logged and not
			// passed on.
			public void run ()
			{
				m_timeEnteredRun = System.currentTimeMillis ();

				try
				{
					m_log.debug ("runWork...");
					runWork ();
				}

				catch (Throwable t)
				{
					m_log.error ("Throwable caught in runWork()",t);
				}


				try
				{
					m_log.debug ("runCleanup...");
					runCleanup ();
				}

				catch (Throwable t)
				{
					m_log.error ("Throwable caught in runCleanup()",t);
				}

				// Deregistration comes after cleanup, so the roster still lists the thread while
				// cleanup runs.
				SPMSThreads.spmsThreads ().removeSPMSThread (SPMSThread.this);

				// Set last, so timeRun keeps counting from the clock until deregistration is done.
				m_timeExitedRun = System.currentTimeMillis ();

				m_log.debug ("exiting run...");
			} // run
		}; // Runnable
			

		/* Thread shall be part of common servlet thread group
		 */
		m_Thread = new Thread (SPMSThreads.spmsThreads (),
				runnable, name);
			

		/* a non-daemon thread keeps the JVM alive until it ends
		 */
		m_Thread.setDaemon (daemon);

		/* add thread BEFORE RUNNING!
		 */
		SPMSThreads.spmsThreads ().addSPMSThread (this, m_Thread);

	} // constructor


	/**
	 * start
	 */
	public void start ()
	{
		m_log.debug ("start...");
		// start works only once; a second call throws IllegalThreadStateException, just as
		// Thread.start does.
		if (m_neverStarted)
		{
			m_neverStarted = false;
			m_Thread.start ();
		}
		else
		{
			m_log.error ("was started before");
			throw new IllegalThreadStateException ();
		}
		
		m_log.debug ("exiting start...");

	} // start


	/**
	 * stop - Calls the doStop () and interrupts this thread
	 */
	public void stop ()
	{
		m_log.debug ("stop...");
		// The flag is cleared even when the thread never started, so noStopRequested returns false
		// from here on.
		m_noStopRequested = false;

		if ((m_Thread != null) && (m_neverStarted == false))
		{
			m_log.debug ("about to interrupt...");
			// The interrupt comes first to wake blocking calls in runWork; then doStop lets the
			// subclass release anything else.
			m_Thread.interrupt ();

			m_log.debug ("about to doStop...");
			doStop ();
		}
		else
			m_log.debug ("was never started");

		m_log.debug ("exiting stop...");
	} // stop

	
	/**
	 * noStopRequested
	 * @return true if stop has not been requested yet
	 */
	public boolean noStopRequested ()
	{
		// Reads a volatile flag, so a change made by stop on another thread is seen here.
		return m_noStopRequested;
	} // noStopRequested


	/**
	 * isAlive
	 * @return true if thread is alive
	 * no syncronization needed, as arguably can just be approximate
	 */
	public boolean isAlive ()
	{
		return ((m_Thread != null) && m_Thread.isAlive ());
	} // isAlive


	/**
	 * runWork
	 *
	 * runs the SPMServer thread's work, part of abstract implementation on
	 * the extended class
	 */
	protected abstract void runWork ();


	/**
	 * runCleanup
	 */
	protected abstract void runCleanup ();


	/**
	 * doStop
	 */
	protected abstract void doStop ();


	/**
	 * timeRun
	 *
	 * @return the elapsed time in milliseconds
	 */
	public long timeRun ()
	{
		long tr = 0;

		// 0 before run starts. While running, the value grows with the clock; after exit it stays
		// fixed. For example, entered at 1000 and exited at 4500 gives 3500.
		if (m_timeEnteredRun != 0)
			if (m_timeExitedRun != 0)
				tr = m_timeExitedRun - m_timeEnteredRun;
			else
				tr = System.currentTimeMillis () - m_timeEnteredRun;
			
		return tr;
	} // timeRun


	/**
	 * toString
	 */
	public String toString ()
	{
		StringBuffer sb = new StringBuffer (m_Thread.toString ());
		sb.append (" isDaemon=").append (String.valueOf (m_Thread.isDaemon ()));
		sb.append (" isAlive=").append (String.valueOf (isAlive ()));
		sb.append (" timeRun=").append (timeRunHMS (timeRun ()));
		return sb.toString ();
	} // toString
	

	/**
	 * timeRunHMS
	 *
	 * @param msec is a poisitve integer millisecond time
	 * @return a string formatted as HMSms (h=hours, m=minutes,
	 * s=seconds, ms=milliseconds)
	 */
	public String timeRunHMS (long msec)
	{
		// Splits milliseconds into parts and leaves out zero parts. 3723004 gives 1h2m3s4ms; 0
		// gives an empty string.
		long hr, mn, sc, ms;

		StringBuffer sb = new StringBuffer ();

		hr = (msec / (60 * 60 * 1000));
		mn = (msec - hr*1000*60*60) / (60 * 1000);
		sc = (msec - hr*1000*60*60 - mn*1000*60) / 1000;
		ms = msec - hr*1000*60*60 - mn*1000*60 - sc*1000;

		if (hr > 0)
			sb.append (String.valueOf (hr)).append ("h");
		if (mn > 0)
			sb.append (String.valueOf (mn)).append ("m");
		if (sc > 0)
			sb.append (String.valueOf (sc)).append ("s");
		if (ms > 0)
			sb.append (String.valueOf (ms)).append ("ms");
		return sb.toString ();
	} // timeRunHMS


	/**
	 * getThreadState
	 */	
	public SPMSThreadState getThreadState ()
	{
		// A snapshot taken at call time; it does not follow later changes.
		return new SPMSThreadState (m_name, m_Thread.getPriority (),
			 m_groupName, isAlive (), timeRun ());
	} // getThreadState


	protected Logger m_log = Logger.getLogger (SPMSThread.class);

}
