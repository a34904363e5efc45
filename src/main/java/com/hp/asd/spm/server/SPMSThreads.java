package com.hp.asd.spm.server;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * SPMSThreads is responsible to pool the various
 * SPMSThreads running in the SPM Server.  SPMSThreads
 * is a singleton object. Some of the work deals with garbage
 * collection.
 */
public class SPMSThreads
	extends ThreadGroup
{
	private static final String SPMS_THREADGROUP_NAME = "SPMSThreads";

	/**
	 * Created lazily by spmsThreads on first call.
	 */
	private static SPMSThreads m_SPMSThreads = null; // singleton

	/**
	 * addSPMSThread, removeSPMSThread, the stop loop of doCleanup and the listings lock on this
	 * map. Keys compare by identity, since SPMSThread does not override equals.
	 */
	private HashMap m_aliveSPMSThreads = new HashMap ();
		// maps each SPMSThread to its java Thread

	private static SPMSSureStop m_SPMSSureStop = null; // singleton


	private SPMSThreads (String threadgroupName)
	{
		super (threadgroupName);
	} // traditional


	private SPMSThreads (ThreadGroup parent, String threadGroupName)
	{
		super (parent, threadGroupName);
	} // parented version


	/**
	 * spmsThreads - static gets the
	 * singleton SPMSThreads object.
	 */
	public static synchronized SPMSThreads spmsThreads ()
	{
		/*
		 * synchronized, so concurrent first callers get the one
		 * group and roster.
		 */
		if (m_SPMSThreads == null)
		{
			m_log.debug ("initializing...");


			/* The thread group is created under the current
			 * thread's group.
			 */
			Thread currentThread = Thread.currentThread ();
			m_log.debug ("current Thread: "+currentThread.getName ());

			ThreadGroup currentThreadGroup =
				currentThread.getThreadGroup ();
			m_log.debug ("current ThreadGroup: "+
				(currentThreadGroup != null ?
					currentThreadGroup.getName () : "null"));


			// The parent is the first caller's group, so that caller decides where the group sits;
			// later callers get the same instance.
			m_SPMSThreads = new SPMSThreads (currentThreadGroup,
					SPMS_THREADGROUP_NAME);

			// The stopper is created together with the group, so doCleanup always has one to use.
			m_SPMSSureStop = SPMSSureStop.spmsSureStop ();

			m_log.debug ("initialized");
		}
		return m_SPMSThreads;
	} // spmsThreads


	/**
	 * isInitialized: static does it exist yet?
	 * @return true if threads been initialized
	 */
	public static boolean isInitialized ()
	{
		return (m_SPMSThreads != null);
	} // isInitialized

	
	/**
	 * doCleanup
	 *
	 * <p><b>Description</b></p>
	 * <ul>
	 * <li>It will request a stop of every SPMSThread still registered
	 * and remove it from the roster.</li>
	 * <li>It will id non-daemon threads in this group and try to
	 * stop them.</li>
	 * <li>Between stops it sleeps for the configured
	 * spms.threads.sleep.in.cleanup.loops.for milliseconds.</li>
	 * </ul>
	 */
	public void doCleanup ()
	{
		m_log.debug ("cleaning...");

		// Default pause is 7000 ms, overridden by config. A non-numeric value makes new Long throw
		// NumberFormatException.
		long ms = 7000;
		String configuredMs = SPMSConfig.spmsConfig ().getProperty (
			"spms.threads.sleep.in.cleanup.loops.for",
			String.valueOf (ms));

		ms = new Long (configuredMs).longValue ();

		/* Threads still registered here are stopped and removed
		 * from the m_aliveSPMSThreads roster.
		 */
		if (!m_aliveSPMSThreads.isEmpty ())
		{
			m_log.error ("some SPMSThreads might be alive");
			// Each leftover thread is passed to ensureStop, removed from the roster, then followed
			// by a pause. Three leftovers at 7000 ms take about 21 seconds.
			// The roster stays locked meanwhile, so threads that end deregister only afterwards.
			synchronized (m_aliveSPMSThreads)
			{
				Iterator it = m_aliveSPMSThreads.values ().iterator ();
				while (it.hasNext ())
				{
					Thread t = (Thread)it.next ();

					m_log.debug ("requesting to zap "+t.getName ()+" now");
					m_SPMSSureStop.ensureStop (t, 0);

					m_log.debug ("removing "+t.getName ());
					it.remove ();
					try
					{
						m_log.debug ("sleeping for "+String.valueOf (ms)+" ms...");
						Thread.sleep (ms);
					}
					catch (InterruptedException ie)
					{
						/* dont really care what happens here
						 */
					}
				} // while
			}
		}

		// Seven spare slots allow for threads started between activeCount and enumerate; enumerate
		// drops any that do not fit.
		Thread tArray[] = new Thread[7 + activeCount ()];
		int count = enumerate (tArray);

		for (int i=0; i < count; i++)
		{
			// Daemon threads are only logged, since they do not keep the JVM alive.
			if (tArray[i].isDaemon ())
				m_log.debug (tArray[i].toString ()+" is daemon");
			else
			{
				m_log.debug ("requesting to zap non-daemon "+
					tArray[i].toString ()+" now");
				m_SPMSSureStop.ensureStop (tArray[i], 0);

				/* wait between thread stops
				 */
				try
				{
					m_log.debug ("sleeping for "+String.valueOf (ms)+" ms...");
					Thread.sleep (ms);
				}
				catch (InterruptedException ie)
				{
					/* dont really care what happens here
					 */
				}
			} // if
		} // for
	}	// doCleanup

 

	/**
	 * addSPMSThread
	 *
	 * @param spmsThread is an SPMSThread to add
	 * @param javaThread is its java thread
	 */
	void addSPMSThread (SPMSThread spmsThread, Thread javaThread)
	{
		synchronized (m_aliveSPMSThreads)
		{
			m_aliveSPMSThreads.put (spmsThread, javaThread);
		}
	}


	/**
	 * removeSPMSThread
	 *
	 * @param spmsThread is an SPMSThread to remove
	 */
	void removeSPMSThread (SPMSThread spmsThread)
	{
		synchronized (m_aliveSPMSThreads)
		{
			m_aliveSPMSThreads.remove (spmsThread);
		}
	}


	/**
	 * iterator in lite-read mode, over a copy of the roster
	 */
	Iterator iterator ()
	{
		synchronized (m_aliveSPMSThreads)
		{
			return new ArrayList (m_aliveSPMSThreads.keySet ()).iterator ();
		}
	} // iterator


	/**
	 * listSPMS
	 *
	 * @param pw is the print writer
	 */
	public void listSPMS (PrintWriter pw)
	{
		listSPMS (pw, 0);
	} // listSPMS


	/**
	 * list
	 *
	 * @param pw is the print writer
	 */
	public void list (PrintWriter pw)
	{
		list (pw, 0);
	} // list


	/**
	 * listAll
	 *
	 * @param pw is the print writer
	 */
	public void listAll (PrintWriter pw)
	{
		listAll (pw, 0);
	} // listAll


	/**
	 * listSPMS - package private list
	 *
	 * @param pw is the print writer
	 * @param indent indents the list
	 */
	void listSPMS (PrintWriter pw, int indent)
	{
		Set s = m_aliveSPMSThreads.keySet ();
		SPMSThread tArray[];
		synchronized (m_aliveSPMSThreads)
		{
			tArray = (SPMSThread[]) s.toArray (new SPMSThread[0]);
		}
		list (pw, indent, SPMSThreads.this, tArray.length, tArray);
	}


	/**
	 * list - package private
	 *
	 * @param pw is the print writer
	 * @param indent is the indentation
	 */
	void list (PrintWriter pw, int indent)
	{
		// Same spare-slot padding as in doCleanup. enumerate also counts threads in subgroups.
		Thread tArray[] = new Thread[7 + activeCount ()];
		int count = this.enumerate (tArray);
		list (pw, indent, SPMSThreads.this, count, tArray);
	} // list


	/**
	 * listAll - package private
	 */
	void listAll (PrintWriter pw, int indent)
	{
		// The parent is the group of the first caller of spmsThreads, so this listing also
		// includes this group's threads.
		ThreadGroup tg = getParent ();
		Thread tArray[] = new Thread[7 + tg.activeCount ()];
		int count = tg.enumerate (tArray);
		list (pw, indent, tg, count, tArray);
	} // listAll


	/**
	 * list
	 *
	 * @param pw is the print writer
	 * @param indent is the indentation
	 * @param tgroup is the thread group
	 * @param count is the thread count
	 * @param tArray is the array of threads
	 */ 
	void list (PrintWriter pw,
			int indent, ThreadGroup tgroup, int count, Object[] tArray)
	{
		// Writes HTML: one paragraph per group and one line per element. Browsers collapse the
		// plain-space indent, so it shows only in the source.
		pw.print ("<p>");

		for (int i=0; i < indent; i++)
			pw.print (" ");
		pw.println (tgroup+"<br />");

		// Members are indented four spaces deeper than the group line.
		indent += 4;

		for (int i=0; i < count; i++)
		{
			for (int j=0; j < indent; j++)
				pw.print (" ");
			pw.println (tArray[i]+"<br />");
		}
		pw.print ("</p>");
	} // list


	private static Logger m_log = Logger.getLogger (SPMSThreads.class);

} // class SPMSThreads
