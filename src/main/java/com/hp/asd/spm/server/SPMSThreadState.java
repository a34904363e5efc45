/*
 * Holds a snapshot of one thread's name, priority, group name, liveness and run time, all taken
 * from the constructor's arguments, and turns it into Properties with string values under fixed
 * keys.
 */
package com.hp.asd.spm.server;

import java.util.Properties;

/**
 * spmsThreadState gets static state info on SPM Server
 * thread.
 */
public class SPMSThreadState
{
	private String m_threadName = "unknown";
	private int m_priority = 0;
	private String m_threadGroupName = "unknown";
	private boolean m_isAlive = false;
	private long m_runTime = 0;


	public SPMSThreadState (
		String threadName, int priority,
		String threadGroupName, boolean isAlive, long runTime)
	{
		m_threadName = threadName;
		m_priority = priority;
		m_threadGroupName = threadGroupName;
		m_isAlive = isAlive;
		m_runTime = runTime;
	} // con


	/**
	 * toProperties
	 */
	public Properties toProperties ()
	{
		Properties p = new Properties ();
		// Properties is a Hashtable, so a null name or group name makes setProperty throw
		// NullPointerException.
		p.setProperty ("name", m_threadName);
		p.setProperty ("priority", String.valueOf (m_priority));
		p.setProperty ("group name", m_threadGroupName);
		p.setProperty ("is alive", String.valueOf (m_isAlive));
		p.setProperty ("run time", String.valueOf (m_runTime));
		return p;
	} // toProperties


} // class SPMSThreadState
