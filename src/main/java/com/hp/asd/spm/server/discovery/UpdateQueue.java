package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.Constants;
import com.hp.asd.spm.common.discovery.UpdateConstants;
import com.hp.asd.spm.server.SPMSConfig;
import com.hp.asd.util.common.XMLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class UpdateQueue works like a FIFO data structure. 
 * It allows a client to subscribe to System Map updates. 
 * When an update is added, it stores the update in a slot 
 * and when the client wishes to fetch the updates, it creates 
 * a systemmap update packet and returns that to the client.
 */
public class UpdateQueue implements Constants, UpdateConstants
{
    
    /**
     * This flag makes the queue merge updates for the same element or
     * attribute within a pending packet.
     */
    public static final int MERGE_UPDATES = 1;
    
    /**
     * The registry of every live queue and the lock for registration and broadcasts. A queue
     * receives copies until destroy() is called.
     */
    private static LinkedList m_qlist = new LinkedList();
    /**
     * A single document owns the packets of all queues, and every incoming update is imported into
     * it.
     */
    private static Document m_doc;   
    private static UpdateBuilder m_builder;
    
    // Update types.
    private static final int COMPLETED_TASK = 0;
    /**
     * Each value is that name's index in typeTable, and getType returns the index, so the two
     * lists must stay in the same order.
     */
    private static final int ELEMENT_UPDATE = 1;
    private static final int ELEMENT_DELETE = 2;
    private static final int ATTRIBUTE_UPDATE = 3;
    private static final int ATTRIBUTE_DELETE = 4;
    private static final int EVENT = 5;
    
    private static final String typeTable[] = 
        {   "CompletedTask",
            "ElementUpdate",
            "ElementDelete",
            "AttributeUpdate",
            "AttributeDelete",
            "Event"
        };
    
    private static Logger m_log 
          = Logger.getLogger(UpdateQueue.class);
    
    
    /**
     * the default state (false) of logging updates
     */
    private static boolean m_doLogUpdates = false;
    
    /**
     * path to where to get to Tomcat logs folder 
     */
    private static String  m_tomcatLogsDirectory = null;
    
   /**
    * the file name of the file with data for logging updates 
    */
    private static String  m_filename = null;
    
    /**
     * the extension of the file with data for logging updates 
     */
    private static String  m_filenameExt = null;

    /**
     * the filename and path for logging updates
     */
   private static String  m_filenameLogUpdates = null;


    private static PrintStream m_ps     = null;
    
   
    
    static 
    {    
        // Create the XML document.
        try
        {
            m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .newDocument();
            m_builder = new UpdateBuilder(m_doc);
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        
        
        
        try
        {
            m_doLogUpdates = 
                Boolean.valueOf(SPMSConfig.spmsConfig()
                    .getProperty("spms.log.updates.queue.do"));
            
            m_tomcatLogsDirectory =
                SPMSConfig.spmsConfig()
                .getProperty("runtime.tomcat.logs.directory");
           
            m_filename =
                SPMSConfig.spmsConfig().getProperty(
                    "spms.log.updates.queue.filename");
           
            m_filenameExt =
                SPMSConfig.spmsConfig().getProperty(
                    "spms.log.updates.filename.ext");
            
            // Plain concatenation with no separator added. For example, "logs/" + "updates" +
            // ".xml" gives "logs/updates.xml".
            m_filenameLogUpdates = 
                m_tomcatLogsDirectory +
                m_filename +
                m_filenameExt;
            
            // The file is opened only when both the flag and debug logging are on. Auto-flush
            // writes each logged update out as it is printed.
            if(m_doLogUpdates && m_log.isDebugEnabled())    
            {
                m_ps = new PrintStream(new FileOutputStream(m_filenameLogUpdates), true);
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            m_ps = null;
        }
    }

    /**
     * Symmetric pair of update slots. A client can read a slot, but if once in a 
     * while it does not send an acknowledgement for the update, that update will
     * be lost when a new one tries to overwrite the current slot.
     * 
     * Therefore updates work like "latest is the most important".
     */
    private int m_nextslot = 0;
    /**
     * m_nextslot is both the slot new updates go into and the slot getNext returns. Once returned,
     * a packet stays in place, and later adds go to the other slot until acknowledge() empties
     * this one.
     */
    private Element m_updates[] = new Element[2];

    /**
     * Subscription details, i.e., the types of updates to which the queue wishes 
     * to receive.
     */
    private int m_subscription = 0;

    /**
     * Sequence number for the update packets.
     */
    private long m_seqNo = 0;
    
    /**
     * Flags is a bit vector that specifies how an update should process.
     */
    private int m_flags;
    
    /**
     * The map is used to merge updates. It has one-to-one mapping with m_updates.
     */
    private Map m_map[] = new HashMap[2];
    
    /**
     * Queue slot constructor.
     */
    public UpdateQueue()
    {
        this(MERGE_UPDATES);
    }
    
    /**
     * Queue slot constructor.
     * @param   flags    A bit vector specifying processing options.
     */
    public UpdateQueue(int flags)
    {
        // Registration and field setup share the list lock, so a concurrent broadcast waits until
        // the maps exist.
        synchronized (m_qlist)
        {      
            m_qlist.add(this);

            m_updates[0] = null;
            m_updates[1] = null;
            
            m_map[0] = new HashMap(7);
            m_map[1] = new HashMap(7);
            
            m_flags = flags;
        }
    }
    
    /**
     * Removes this queue from the subscribers list.
     */
    public void destroy()
    {
        synchronized (m_qlist)
        {
            m_qlist.remove(this);
        }
    }
    
    /**
     * Waits for an update for the given amount of time.
     * @param timeout Amount of time t wait, in milliseconds. Set to 0 to return 
     * instantly.
     * @return The next inline update message or null if none are available.
     */   
    public synchronized Element getNext(long timeout)
    {
        Element elem = getNext();
        // Waits at most once. add() notifies, and a timeout, spurious wakeup or interrupt just
        // leads to one more poll that may return null; an interrupt stays set for the caller.
        if(timeout != 0 && elem == null)
        {
            try
            { 
                wait(timeout);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            elem = getNext();
        }
        return elem;
    }
    
    
    /**
     * Removes all updates.
     */
    public synchronized void clear()
    {
        m_updates[0] = null;
        m_updates[1] = null;
        
        m_map[0].clear();
        m_map[1].clear();
    }

    /**
     * Returns the next inline update message from the queue.
     * @return The next message or null if none are available.
     */
    public synchronized Element getNext()
    {
        Element elem = null;
        if (m_updates[m_nextslot] != null)
        {
            elem = m_updates[m_nextslot];
            // Advancing sends new updates to the other slot while this packet waits for
            // acknowledge().
            m_nextslot = (m_nextslot + 1) % 2;
        }
        return elem;
    }

    
    /**
     * Adds an update to all subscribed listeners.
     * @param elem Update element to create.
     * @param cat Category of update.
     */
    public static void addToSubscribed(Element elem, int cat)
    {
        // Each queue imports its own deep copy, so queues never share update nodes.
        synchronized (m_qlist)
        {
            for (Iterator iter = m_qlist.iterator(); iter.hasNext();)
            {
                UpdateQueue observer = (UpdateQueue) iter.next();
                observer.add(elem, cat);
            }
        }
        // Logged once per broadcast, after the lock is released, whether or not any queue accepted
        // it.
        if(m_doLogUpdates)
        {
            if(m_ps != null)
            {
                XMLUtils.printXml(elem,
                    "<!-- Update " + 
                    XMLUtils.getDefaultDateTimeStamp() +
                    "category=" + cat + " " +
                    "-->",
                    null, m_ps);
            }
        }
    }

    /**
     * Method store the number of observers (i.e., m_qlist size).
     * This method is used from components who want to know how 
     * many subscribers they have. 
     * 
     * @return int
     */
    public static int getNumUsers()
    {
        int numUsers = 0;   
       
        synchronized(m_qlist)
        {
            numUsers = m_qlist.size();
        }
            
        return numUsers;
    }
    
    /**
     * Method add. 
     * @param elem Element - object Element that represent the 
     * XML information. 
     * @param cat int
     */
    protected synchronized void add(Element elem, int cat)
    {
        // Every bit of cat must be subscribed. With subscription 0b101, cat 0b100 passes but 0b110
        // is dropped. A cat of 0 always passes.
        if((m_subscription & cat) != cat)
        {
            return;
        }
        
        elem = (Element)m_doc.importNode(elem, true);
        
        if(elem != null)
        {
            if (m_updates[m_nextslot] == null)
            {
                // A new packet takes the next sequence number only when the slot is empty. The
                // first packet is 0.
                m_updates[m_nextslot] = m_builder.updatePacket(m_seqNo++);
            }
            if((m_flags & MERGE_UPDATES) == MERGE_UPDATES)
            {
                // Removes any older pending update with the same key from the packet, and the new
                // one is then appended last, so the latest wins.
                mergeUpdate(m_updates[m_nextslot], m_map[m_nextslot], elem);
            }
            
            m_updates[m_nextslot].appendChild(elem);
            notify();
        }
    }

    /**
     * Method mergeUpdate. 
     * @param packet Element 
     * @param map Map
     * @param elem Element - object Element that represent the 
     * XML information.
     */
    private void mergeUpdate(Element packet, Map map, Element elem)
    {
        String key = null;
        switch(getType(elem))
        {
        // The key is the first child element's ID, or "" if it has none. With no child element,
        // the key stays null and all such updates share it.
        case ELEMENT_UPDATE:
            Node node;
            for(node = elem.getFirstChild();
                node != null && node.getNodeType() != Node.ELEMENT_NODE;
                node = node.getNextSibling());
            if(node != null)
            {
                key = ((Element) node).getAttribute("ID");
            }
            break;
        case ATTRIBUTE_UPDATE:
        case ATTRIBUTE_DELETE:
            String name = elem.getAttribute("name");
            // For example, name "State" with parent "p1" gives "State@p1". Updates and deletes of
            // one attribute share a key, so each replaces the other.
            key = name + "@" + elem.getAttribute(("parentElementID"));
            break;
        case ELEMENT_DELETE:
            key = elem.getAttribute("elementID");
            break;
        case COMPLETED_TASK:
            // Task results are kept in their entirety.
            return;
        case EVENT:
            // Events are kept in their entirety.
            return;
        }
        
        Element old = (Element) map.get(key);
        if(old != null)
        {
            old.getParentNode().removeChild(old);
        }
        map.put(key, elem);
    }
    
    private int getType(Node elem)
    {
        String name = elem.getNodeName();
        int i = 0;
        for(i = 0; i < typeTable.length; i++)
        {
            if(name.equals(typeTable[i]))
            {
                return i;
            }
        }
        // Matching uses the node name, prefix included. An unknown name throws out of add before
        // the element is appended.
        throw new IllegalArgumentException("Illegal update type " + name);
    }
    
    /**
     * Method hasSubcribers. 
     * @param sub int
     * @return boolean - 
     */
    protected static boolean hasSubcribers(int sub)
    {
        synchronized (m_qlist)
        {
            for (Iterator iter = m_qlist.iterator(); iter.hasNext();)
            {
                UpdateQueue qslot = (UpdateQueue) iter.next();
                // Uses the same all-bits rule as add().
                if((qslot.m_subscription & sub) == sub)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells the queue that the client received the update with the
     * given sequence number, so that it can be recycled.
     * @param seqid The package ID string of the last packet received.
     */
    public synchronized void acknowledge(String seqid)
    {
        // Only the packet returned by the latest getNext can be acknowledged, and only when seqid
        // equals its packetID exactly. Anything else is ignored.
        int prevSlot = (m_nextslot + 1) % 2;
        if (m_updates[prevSlot] != null)
        {
            if (seqid.equals(m_updates[prevSlot].getAttribute("packetID")))
            {
                m_updates[prevSlot] = null;
                // Clearing keeps merge keys from pointing at elements of the dropped packet.
                m_map[prevSlot].clear();
            }
        }
    }
    
    
    /**
     * Specifies the given update categories to which the client is
     * interested in receiving events.
     * @param cat a bit map combining all update categories that the
     *  client wishes to get notifications for.
     */
    public synchronized void subscribe(int cat)
    {
        // Bits accumulate across calls. unsubscribe clears only the given bits.
        m_subscription |=  cat;
    }
    
    
    /**
     * Specifies the given update categories to which the client is
     * NOT interested in receiving events.
     * @param cat a bit map combining all update categories that the
     *  client wishes to ignore.
     */
    public synchronized void unsubscribe(int cat)
    {
        m_subscription &= ~cat;
    }
    
    
    /**
     * Returns true if the client is subscribed for the given category of 
     * updates.
     * @param cat A bit map of all update categories.
     */
    public synchronized boolean isSubscribed(int cat)
    {
     return (m_subscription & cat) == cat;
    }
    
}
