package com.hp.asd.spm.server.marvel;

import com.hp.asd.mpmu.server.Session;
import com.hp.asd.mpmu.update.processor.DocumentUpdateProcessorFactory;
import com.hp.asd.mpmu.update.processor.UpdateProcessor;
import com.hp.asd.spm.common.discovery.MPMUUtils;
import com.hp.asd.spm.common.discovery.UpdateConstants;
import com.hp.asd.spm.server.SPMSThread;
import com.hp.asd.spm.server.discovery.UpdateQueue;
import com.hp.asd.util.common.DOMUtils;
import com.hp.asd.util.common.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Polls the MPMU session for update packets, applies each one to a single in-memory DOM model, and
 * keeps the set of marvel ids this server has subscribed to. Locks are taken in the order m_model,
 * then m_listeners, then m_marvels (processUpdate takes all three that way), so new code should
 * keep that order.
 */
public class MpmuThread extends SPMSThread implements UpdateConstants
{
  private HashSet m_marvels = new HashSet();
  private Document m_doc;
  private Element m_model;
  private LinkedList m_listeners = new LinkedList();
  private Session m_Session;

  // period for pulling updates when there are SPM users
  private long m_period;

  // period for pulling updates when there are no SPM users
  private long m_period_idle;

  /**
   * Volatile so toString on another thread sees current values. Only runWork and processUpdate,
   * both on this thread, increment them, so the non-atomic ++ has no competing writer.
   */
  private volatile long update_cnt;
  private volatile long packet_cnt;

  private PrintStream m_ps;
  private boolean m_doLogUpdates = false;
  private boolean m_doLogModel = false;

  private DocumentUpdateProcessorFactory m_amufactory;

  //-- methods
  public MpmuThread(long period, long period_idle)
  {
    super("MpmuThread", true);
    m_log = Logger.getLogger(MpmuThread.class);

    DocumentBuilderFactory docbuilderFactory;
    DocumentBuilder        docbuilder;

    docbuilderFactory = DocumentBuilderFactory.newInstance();
    docbuilderFactory.setNamespaceAware(true);
    docbuilderFactory.setValidating(false);
    try {
      docbuilder = docbuilderFactory.newDocumentBuilder();
      m_doc = docbuilder.parse(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Marvels xmlns=\"http://schemas.amsd.com/mpmu/marvel/general\" id=\"MVS\" />".getBytes()));
    } catch (Exception e) {
      // no choice but to punt if this doesn't work!!
      m_log.error("Unable to create root marvel document", e);
    } // try

    // Create AMU factory just once
    m_amufactory = new DocumentUpdateProcessorFactory(m_doc);

    // bring in a temporary IdentityMaintenance to get the list registered
    // with the document
    new IdentityMaintenance(m_doc);

    //
    // lets just register all id attributes now only need to do this as the model
    // grows, but don't have easy way to hook that so just register all ids upfront.
    //
    DOMUtils.registerAllIds(m_doc, "id");

    //
    // just get the root element here once on assumption it won't change and 
    // use as synchronization object
    //
    m_model = m_doc.getDocumentElement();

    m_period      = period;
    m_period_idle = period_idle;

    m_Session = new Session();
    // The session is logged on here, before runWork issues any request, and logged off only in
    // runCleanup.
    m_Session.TrustedLogon();

  }

  public void runWork()
  {
    // The counters start from zero each time runWork begins, not at construction.
    update_cnt = 0;
    packet_cnt = 0;

    while (noStopRequested()) {
      try {
     // The lock covers fetch, apply and acknowledge of one packet. The sleep below is outside it,
     // so the monitor is free between polls.
     synchronized (this) {
          m_log.debug("runWork synchronized block entered");

          m_log.debug("ask MPMU IsUpdatePacketAvailable()");
          boolean upd = m_Session.IsUpdatePacketAvailable();
          m_log.debug("ask MPMU IsUpdatePacketAvailable() done");

          if (upd) {
            m_log.debug("ask MPMU GetUpdatePacket()");
            Element doc = m_Session.GetUpdatePacket();
            m_log.debug("ask MPMU GetUpdatePacket() done");

            if (doc != null) {
              packet_cnt++;

              // The packet is applied to the model before it is acknowledged, so an acknowledged
              // packet has already been processed.
              processUpdate(doc);

              m_log.debug("tell MPMU AcknowledgeUpdatePacket()");
              m_Session.AcknowledgeUpdatePacket(doc.getAttribute("packetID"));
              m_log.debug("tell MPMU AcknowledgeUpdatePacket() done");

            } else {
              m_log.debug("got null UpdatePacket");
            } //if doc != null
          } // if upd

          m_log.debug("runWork synchronized block exiting");
     }

        // If there are users currently watching MPMU status we wait m_period
        // between update requests, otherwise the longer m_period_idle.
        if (UpdateQueue.getNumUsers() > 0)
          Thread.sleep(m_period);
        else
          Thread.sleep(m_period_idle);
      } catch (InterruptedException e) {
        // An interrupt only cuts the current sleep short. The loop re-checks noStopRequested and
        // either polls again at once or exits.
        m_log.debug("interrupted..."); 
      }
    }
  }

  protected void runCleanup()
  {
    // Each id is dropped through the iterator and then __unsubscribe is called directly.
    // _unsubscribe would call m_marvels.remove during the iteration and break it. Logoff comes
    // only after every marvel is unsubscribed.
    synchronized (m_marvels) {
      m_log.debug("runCleanup synchronized on m_marvels block entered");
      Iterator iter = m_marvels.iterator();
      while (iter.hasNext()) {
        String mid = (String)iter.next();
        iter.remove();
        __unsubscribe(mid);
      }

      m_log.debug("tell MPMU Logoff()");
      m_Session.Logoff();
      m_log.debug("tell MPMU Logoff() done");
      m_log.debug("runCleanup synchronized on m_marvels block exiting");
    }
    if (m_ps != null)
      m_ps.close();
  }

  protected void doStop()
  {
  }

  public String toString()
  {
    // Reads the set size and counters without locking, so the figures are only a snapshot.
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(" marvels=").append(m_marvels.size());
    sb.append(" packets=").append(packet_cnt);
    sb.append(" updates=").append(update_cnt);
    return sb.toString();
  }

  private void processUpdate(Element doc)
  {
    if (m_log.isDebugEnabled()) {
      m_log.debug("processing update "+doc.getAttribute("packetID"));
      if (m_doLogUpdates)
        logUpdate(doc);
    }

    synchronized (m_model) {
      m_log.debug("processUpdate synchronized on m_model block entered");

      // let the listeners know that updates are about to start
      synchronized (m_listeners) {
        Iterator iter = m_listeners.iterator();
        while (iter.hasNext())
          ((MpmuListener)iter.next()).updateStart();
      }

      //
      // iterate over update packet elements and 
      // explicitly call into AMU
      //
      Node      child;
      // Only element children are dispatched. Text such as whitespace between elements is skipped.
      // update_cnt counts elements even when no processor matches.
      Node top = doc.getFirstChild();
      while (top != null) {

        if (top.getNodeType() == Node.ELEMENT_NODE) {
          update_cnt++;

          // get the update processor that corresponds to the tag name
          // and feed it the update packet.
          Element e = (Element)top;
          UpdateProcessor processor = m_amufactory.getAppropriateProcessor(e);
          if (processor != null) {
            // we've got a processor.  just make the call and feed it the packet
            processor.process();
          }
          else {
            // don't know who to dispatch to, log it and skip the element.
            String tag = e.getTagName();
            m_log.debug("processUpdate unknown tag name "+tag);
          }
        }

        top = top.getNextSibling();
      } // while top

      if (m_log.isDebugEnabled() && m_doLogModel)
        logModel();

      //
      // make 2nd pass over all the marvels
      // looking for marvels those flagged w/ 'removed' 
      // state and unsubscribing.
      //
      child = m_model.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          if (child.getNodeName().equals("Marvel")) {
            Element marvel = (Element)child;
            // Removed marvels are only unsubscribed here and stay in the model. _unsubscribe
            // ignores ids not in m_marvels, so later packets that still show "removed" cause no
            // second session call.
            if ("removed".equals(marvel.getAttribute("state"))) {
              // marvel node has state of 'removed'.  let's unsubscribe.
              _unsubscribe(marvel.getAttribute("id"));
            }
          }
        }
        child = child.getNextSibling();
      }

      // let the listeners know that updates are done
      synchronized (m_listeners) {
        Iterator iter = m_listeners.iterator();
        while (iter.hasNext())
          ((MpmuListener)iter.next()).updateDone();
      }

      m_log.debug("processUpdate synchronized on m_model block exiting");
    }

  } //processUpdate


  protected Document getModelAsDocument()
  {
    return m_doc;
  }

  public void addMpmuListener(MpmuListener listener)
  {
    if (m_log.isDebugEnabled())
      m_log.debug("addMpmuListener "+listener.getClass().getName());

    synchronized (m_listeners) {
      m_listeners.add(listener);
    }
  }

  public void removeMpmuListener(MpmuListener listener)
  {
    if (m_log.isDebugEnabled())
      m_log.debug("removeMpmuListener "+listener.getClass().getName());

    synchronized (m_listeners) {
      m_listeners.remove(listener);
    }
  }

  /**
   * Returns false when the address matches no Marvel in the session's current list. Each call
   * queries the session afresh.
   */
  public boolean Subscribe(String addr)
  {
    m_log.debug("Subscribe "+addr);

    String marvelId = getMarvelID(addr);

    if (marvelId == null) {
      m_log.debug("marvelId null");
      return false;
    }

    _subscribe(marvelId);
    return true;
  }

  private void _subscribe(String mid)
  {
    synchronized (m_marvels) {
      m_log.debug("_subscribe synchronized on m_marvels block entered");

      // A second Subscribe for the same id changes nothing. A new id is subscribed to all three
      // views: physical, environment and logical.
      if (!m_marvels.contains(mid)) {
        m_log.debug("adding "+mid);
        m_marvels.add(mid);

        m_log.debug("ask MPMU Subscribe() physical");
        m_Session.Subscribe(mid, "physical");
        m_log.debug("ask MPMU Subscribe() environment");
        m_Session.Subscribe(mid, "environment");
        m_log.debug("ask MPMU Subscribe() logical");
        m_Session.Subscribe(mid, "logical");
        m_log.debug("ask MPMU Subscribe() done");

      } else
        m_log.debug("NOT adding "+mid);

      m_log.debug("Subscribe synchronized on m_marvels block exiting");
    }
  }

  private String getMarvelID(String addr)
  {
    Element marvelsDoc;
    Node    child;

    m_log.debug("getMarvelID "+addr);

    m_log.debug("ask MPMU GetMarvelList()");
    marvelsDoc = m_Session.GetMarvelList();
    m_log.debug("ask MPMU GetMarvelList() done");

    // Only direct Marvel children of the list are checked, and the first one with an equal
    // pmuAddress wins.
    child = marvelsDoc.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals("Marvel")) {
          Element marvel = (Element)child;
          if (addr.equals(marvel.getAttribute("pmuAddress")))
            return marvel.getAttribute("id");
        }
      } // else get some whitespace in between elements...
      child = child.getNextSibling();
    }

    return null;
  }

  public boolean Unsubscribe(String addr)
  {
    m_log.debug("Unsubscribe "+addr);

    // Here the id comes from MPMUUtils, not from the session's marvel list, and the method returns
    // true whatever happens.
    String marvelId = MPMUUtils.getMarvelID(addr);

    _unsubscribe(marvelId);

    //
    // remove the marvel subtree from the MPMU doc; if we have "removed" it
    // with our unsubscribe, then "getElementById" for marvelId should not
    // return anything.
    //
    Element marvelEle = m_doc.getElementById(marvelId);
    if (marvelEle != null) {
      marvelEle.getParentNode().removeChild(marvelEle);
    }
    DOMUtils.unregisterAllIds(marvelEle, "id");

    return true;
  }

  private void _unsubscribe(String mid)
  {
    synchronized (m_marvels) {
      m_log.debug("_unsubscribe synchronized on m_marvels block entered");

      // An id that is not subscribed is only logged. No session call is made.
      if (m_marvels.contains(mid)) {
        m_log.debug("removing "+mid);
        m_marvels.remove(mid);
        __unsubscribe(mid);
      } else
        m_log.debug("NOT removing "+mid);

      m_log.debug("_unsubscribe synchronized on m_marvels block exiting");
    }
  }

  private void __unsubscribe(String mid)
  {
    m_log.debug("ask MPMU Unsubscribe() physical");
    m_Session.Unsubscribe(mid, "physical");
    m_log.debug("ask MPMU Unsubscribe() environment");
    m_Session.Unsubscribe(mid, "environment");
    m_log.debug("ask MPMU Unsubscribe() logical");
    m_Session.Unsubscribe(mid, "logical");
    m_log.debug("ask MPMU Unsubscribe() done");
  }

  public boolean Update(String addr)
  {
    m_log.debug("Update "+addr);

    String marvelId = getMarvelID(addr);

    if (marvelId == null) {
      m_log.debug("marvelId null");
      return false;
    }

    _update(marvelId);
    return true;
  }

  private void _update(String mid)
  {
    synchronized (m_marvels) {
      m_log.debug("_update synchronized on m_marvels block entered");

      // Only marvels already in m_marvels are refreshed, again across all three views.
      if (m_marvels.contains(mid)) {

        m_log.debug("ask MPMU Update() physical");
        m_Session.Update(mid, "physical");
        m_log.debug("ask MPMU Update() environment");
        m_Session.Update(mid, "environment");
        m_log.debug("ask MPMU Update() logical");
        m_Session.Update(mid, "logical");
        m_log.debug("ask MPMU Update() done");

      } else
        m_log.debug("NOT in m_marvels "+mid);

      m_log.debug("_update synchronized on m_marvels block exiting");
    }
  }

  public void setLogFile(String f) throws IOException
  {
    m_log.debug("setLogFile entered");
    try {
      // if the logger level is above DEBUG it doesn't matter
      // if we're set, we're not going to log anything
      if (m_ps != null) {
        m_ps.close();
        m_ps = null;
      }
      if (m_log.isDebugEnabled())
        m_ps = new PrintStream(new FileOutputStream(f), true);
    } catch (Exception e) {
      m_log.error("Exception caught in setLogFile");
      // With m_ps null, logUpdate, logModel and logTransformed write nothing.
      m_ps = null;
    }
    m_log.debug("setLogFile exiting");
  }

  public void setDoLogUpdates(boolean state)
  {
    m_doLogUpdates = state;
  }

  public void setDoLogModel(boolean state)
  {
    m_doLogModel = state;
  }

  private void logUpdate(Element doc)
  {
    m_log.debug("logUpdate entered");
    if (m_ps != null) {
      XMLUtils.printXml(doc, "<!-- UpdatePacket "+XMLUtils.getDefaultDateTimeStamp()+"-->", null, m_ps);
    }
    m_log.debug("logUpdate exiting");
  }

  private void removePollution(Element doc)
  {
    doc.removeAttribute("xmlns");
    doc.removeAttribute("xmlns:xsi");

    Node child = doc.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        removePollution((Element)child);
      child = child.getNextSibling();
    }
  }
  private void logModel()
  {
    m_log.debug("logModel entered");
    if (m_ps != null) {
      // Called from inside processUpdate, which already holds m_model. Java monitors are
      // reentrant, so taking it again here does not block.
      synchronized (m_model) {
        XMLUtils.printXml(m_model, "<!-- Model "+XMLUtils.getDefaultDateTimeStamp()+"-->", null, m_ps);
      }
    }
    m_log.debug("logModel exiting");
  }

  public void logTransformed(Element doc)
  {
    m_log.debug("logTransformed entered");
    if (m_ps != null) {
      XMLUtils.printXml(doc, "<!-- Transformed "+XMLUtils.getDefaultDateTimeStamp()+"-->", null, m_ps);
    }
    m_log.debug("logTransformed exiting");
  }

}
