/*
 * Polls an MPMU session on its own thread for update packets and hands every Event element in each
 * packet to SPMSEvents, acknowledging the packet by its packetID once all its events are
 * dispatched. Subscribe and Unsubscribe, called from other threads, map a platform address to a
 * marvel ID and add or drop the session's "events" subscription, with the set of subscribed IDs
 * guarded by its own lock. The session is logged on in the constructor and logged off in
 * runCleanup after every remaining subscription is dropped. Polling runs faster while UpdateQueue
 * reports connected users, and each packet can optionally be copied to a log file.
 */
package com.hp.asd.spm.server.marvel;

import com.hp.asd.mpmu.server.Session;
import com.hp.asd.spm.common.discovery.MPMUUtils;
import com.hp.asd.spm.common.discovery.UpdateConstants;
import com.hp.asd.spm.server.SPMSEvents;
import com.hp.asd.spm.server.SPMSThread;
import com.hp.asd.spm.server.discovery.UpdateQueue;
import com.hp.asd.util.common.XMLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MpmuEventsThread
    extends SPMSThread
    implements UpdateConstants
{
	/**
	 * IDs of marvels currently subscribed for "events"; every read and write synchronizes on the
	 * set itself, including the drain in runCleanup.
	 */
	private HashSet m_marvels = new HashSet();
	private Session m_Session;
	private long 	m_period;
	private long 	m_period_idle;
	/**
	 * Both counters are reset at the start of runWork and incremented only by the polling thread;
	 * volatile so toString on another thread sees recent values.
	 */
	private volatile long packet_cnt;
	private volatile long events_cnt;
	
    /**
     * period and period_idle are the sleep times in milliseconds between polls, used while users
     * are connected and while none are.
     */
    public MpmuEventsThread(long period, long period_idle)
    {
    	super("MpmuEventsThread", true);
        m_log= Logger.getLogger(MpmuEventsThread.class);

        m_period= period;
        m_period_idle= period_idle;

        // logon to MPMU
        
        m_Session= new Session();
        // The session is logged on at construction and stays logged on until runCleanup calls
        // Logoff.
        m_Session.TrustedLogon();

    } // constructor

    public void runWork()
    {
    	packet_cnt= 0;
    	events_cnt= 0;

    	// Each pass polls once, then sleeps; a stop request is noticed only at the top of a pass.
    	while (noStopRequested())
    	{
    		try
    		{
    			// This object's monitor is held only for the poll, the processing and the
    			// acknowledgement, not for the sleep below.
    			synchronized ( this )
    			{
    				m_log.debug("runWork synchronized block entered");
    				m_log.debug("ask MPMU IsUpdatePacketAvailable()");
    				boolean updatePacketAvail= m_Session.IsUpdatePacketAvailable();
    				m_log.debug("ask MPMU IsUpdatePacketAvailable() done");

    				if (updatePacketAvail)
    				{
    					m_log.debug("ask MPMU GetUpdatePacket()");
    					Element xml= m_Session.GetUpdatePacket();
    					m_log.debug("ask MPMU GetUpdatePacket() done");

    					if (xml != null)
    					{
    						packet_cnt++;
    						// Every Event is dispatched before the acknowledgement below, so a
    						// runtime exception while processing skips the acknowledgement and,
    						// since only InterruptedException is caught, ends the loop.
    						processUpdate(xml);

    						// acknowledge that update packet has been received
    						m_log.debug("tell MPMU AcknowledgeUpdatePacket()");
    						m_Session.AcknowledgeUpdatePacket(xml.getAttribute("packetID"));
    						m_log.debug("tell MPMU AcknowledgeUpdatePacket() done");
    					}
    					else
    					{
    						m_log.debug("got null UpdatePacket");
    					}
    				}
    				m_log.debug("runWork synchronized block exiting");
    			}

    			// sleep between polls, longer while no users are connected
    			if (UpdateQueue.getNumUsers() > 0)
    			{
    				// For example, with users connected the pass waits m_period ms, otherwise
    				// m_period_idle ms.
    				Thread.sleep(m_period);
    			}
    			else
    			{
    				Thread.sleep(m_period_idle);
    			}
    		}
    		catch (InterruptedException e)
    		{
    			// An interrupt only cuts the current wait short; the loop goes on and rechecks
    			// noStopRequested.
    			m_log.debug("interrupted...");
    		}
		}
    } // run

    protected void runCleanup()
    {
		// The lock is held across the drain and the logoff, so no _subscribe or _unsubscribe can
		// run between them.
		synchronized ( m_marvels )
		{
			m_log.debug("runCleanup synchronized on m_marvels block entered");
			for (Iterator iter= m_marvels.iterator(); iter.hasNext(); )
			{
				String marvel= (String) iter.next();
				// Removing through the iterator lets the set be emptied while iterating without a
				// ConcurrentModificationException.
				iter.remove();
				__unsubscribe(marvel);

			} // loop

	        // logoff of Session
			m_log.debug("tell MPMU Logoff()");
	        m_Session.Logoff();
			m_log.debug("tell MPMU Logoff() done");

	         m_log.debug("runCleanup synchronized on m_marvels block exiting");
		}
		// Closes the update log stream, if setLogFile opened one.
		if (m_ps != null)
		{
			m_ps.close();
		}
    }

    protected void doStop()
    {
    }

    public String toString()
    {
    	// Produces a snapshot such as "... marvels=2 packets=10 events=37" from the current
    	// counts.
    	StringBuffer buf= new StringBuffer(super.toString());
		buf.append(" marvels=").append(m_marvels.size());
		buf.append(" packets=").append(packet_cnt);
		buf.append(" events=").append(events_cnt);
		return buf.toString();
    }

    private void processUpdate(Element parent)
    {
		if (m_log.isDebugEnabled())
		{
			m_log.debug("processing update "+parent.getAttribute("packetID"));
			if (m_doLogUpdates)
			{
				logUpdate(parent);
			}
		}

    	// getElementsByTagName returns every descendant named Event in document order, not just
    	// direct children.
    	NodeList events= parent.getElementsByTagName("Event");
    	// The condition sets no upper bound; the loop ends when item(i) returns null, which
    	// happens once i reaches the list length, e.g. at i == 3 after three events.
    	for (int i= 0; i > -1; i++)
    	{
        	Node event= events.item(i);
        	if (event != null)
        	{
            	events_cnt++;
        		SPMSEvents.spmsEvents().fromAMU((Element) event);
        	}
        	else
        	{
        		break;
        	}
    	}
    }

    /**
     * Returns false only when the address matches no Marvel; an already subscribed marvel still
     * yields true without a second session call.
     */
    public boolean Subscribe(String ip)
    {
    	boolean success= false;
    	
    	m_log.debug("Subscribe "+ip);
    	String marvel= getMarvelID(ip);
    	if ( marvel != null )
    	{
    		_subscribe(marvel);
    		success= true;
    	}
        else
        	m_log.debug("marvelId null");
    	
    	return success;
    }
    
    private void _subscribe(String marvel)
    {
		synchronized ( m_marvels )
		{
			m_log.debug("_subscribe synchronized on m_marvels block entered");
	    	// The membership check keeps the session from being asked to subscribe the same marvel
	    	// twice.
	    	if ( !m_marvels.contains(marvel) )
	    	{
		        // subscribe to events for marvel
	    		m_log.debug("adding "+marvel);
		        m_marvels.add(marvel);
	    		m_log.debug("ask MPMU Subscribe() events");
		        m_Session.Subscribe(marvel, "events");
	    		m_log.debug("ask MPMU Subscribe() done");
	    	}
	    	else
	    	{
	    		m_log.debug("NOT adding "+marvel);
	    	}
	    	m_log.debug("Subscribe synchronized on m_marvels block exiting");
		}
    }

    /**
     * Fetches the full marvel list from the session on every call and returns the id of the first
     * direct-child Marvel element whose pmuAddress equals ip, or null if none matches.
     */
    private String getMarvelID(String ip)
    {
    	m_log.debug("getMarvelID "+ip);
        // get marvel id from ip
        String marvel= null;
		m_log.debug("ask MPMU GetMarvelList()");
        Element marvels= m_Session.GetMarvelList();
		m_log.debug("ask MPMU GetMarvelList() done");
        for (Node node= marvels.getFirstChild(); node != null;
            node= node.getNextSibling() )
        {
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equals("Marvel"))
            {
                Element marvel_node= (Element) node;
                if (ip.equals(marvel_node.getAttribute("pmuAddress")))
                {
                    marvel= marvel_node.getAttribute("id");
                    break;
                }
            }
        }
        return marvel;
    }

    /**
     * Resolves the address through MPMUUtils.getMarvelID rather than the session's marvel list,
     * and returns true whatever the outcome.
     */
    public boolean Unsubscribe(String ip)
    {
        boolean success = false;

        m_log.debug("Unsubscribe " + ip);
        String marvel = MPMUUtils.getMarvelID(ip);
       _unsubscribe(marvel);
        success = true;

        return success;
    }

	private void _unsubscribe(String marvel)
	{
		synchronized (m_marvels)
		{
			m_log.debug("_unsubscribe synchronized on m_marvels block entered");
			// A marvel not in the set is only logged, so the session is asked to unsubscribe only
			// IDs this thread subscribed.
			if (m_marvels.contains(marvel))
			{
				m_log.debug("removing " + marvel);
				m_marvels.remove(marvel);
				__unsubscribe(marvel);
			}
			else
			{
				m_log.debug("NOT removing " + marvel);
			}
			m_log.debug("_unsubscribe synchronized on m_marvels block exiting");
		}
	}
	
    /**
     * Both callers invoke this while holding the m_marvels lock and after removing the ID from the
     * set.
     */
    private void __unsubscribe(String marvel)
    {
    	m_log.debug("ask MPMU Unsubscribe() events");
        m_Session.Unsubscribe(marvel, "events");
    	m_log.debug("ask MPMU Unsubscribe() done");
    }
    
    //
	//
    // Logging Support ----------------------------------------------
    //
	//
	
	// file output for mpmu update stream
	private PrintStream m_ps;
	/**
	 * A packet is logged only when this flag is set, debug logging is enabled and m_ps is open;
	 * see processUpdate and logUpdate.
	 */
	private boolean m_doLogUpdates= false;
	
    public void setLogFile(String filename)
	throws IOException
	{
		m_log.debug("setLogFile entered");
		try
		{
			// A file opened by an earlier call is closed first. The file is opened only if debug
			// logging is on at this moment. Otherwise m_ps stays null and logUpdate writes nothing.
			// If opening fails, the error is logged and m_ps is left null instead of throwing.
			if (m_ps != null)
			{
				m_ps.close();
				m_ps= null;
			}
			if (m_log.isDebugEnabled())
			{
				m_ps= new PrintStream(new FileOutputStream(filename), true);
			}
		}
		catch (Exception e)
		{
			m_log.error("Exception caught in setLogFile");
			m_ps= null;
		}
		m_log.debug("setLogFile exiting");
	}
	    
	/**
	 * Read on the polling thread in processUpdate.
	 */
	public void setDoLogUpdates(boolean doLogUpdates)
	{
		m_doLogUpdates= doLogUpdates;
	}
	    
	/**
	 * Writes the whole packet to m_ps after a header built as an XML comment holding the current
	 * timestamp; does nothing when no file is open.
	 */
	private void logUpdate(Element xml)
    {
    	m_log.debug("logUpdate entered");
    	if (m_ps != null)
    	{
    		StringBuffer buf= new StringBuffer();
    		buf.append("<!-- UpdatePacket ")
    		   .append(XMLUtils.getDefaultDateTimeStamp())
    		   .append("-->");
    		XMLUtils.printXml(xml, buf.toString(), null, m_ps);
    	}
    	m_log.debug("logUpdate exiting");
    }
}
