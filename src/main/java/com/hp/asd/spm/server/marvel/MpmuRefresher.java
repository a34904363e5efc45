/*
 * Refresher for MPMU-managed platforms, built as a singleton, that reads poll periods and logging
 * options from SPMSConfig and on start launches two workers: an MpmuThread for the model and an
 * MpmuEventsThread for events. addPlatform subscribes a platform's address on both workers and
 * indexes it in a static map, and removePlatform undoes both. When the model thread reports
 * updateDone, the model is passed through MpmuTransform and each top-level element of the result
 * goes to the matching Platform's compareAndUpdate. The static getPlatformID and getPlatformName
 * read the same map to translate addresses and MPMU node names.
 */
package com.hp.asd.spm.server.marvel;

import com.hp.asd.spm.common.discovery.MPMUUtils;
import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.common.discovery.UpdateConstants;
import com.hp.asd.spm.server.SPMSConfig;
import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.RefreshTask;
import com.hp.asd.spm.server.discovery.Refresher;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MpmuRefresher
        implements Refresher, MpmuListener, SystemMapConstants, UpdateConstants
{
    /**
     * Set by the constructor; a second construction throws IllegalStateException.
     */
    private static MpmuRefresher m_instance = null;
    private static Logger m_log = Logger.getLogger(MpmuRefresher.class);

    private MpmuThread m_thread = null;
    private MpmuEventsThread m_eventsthread = null;
    private MpmuTransform m_transform = new MpmuTransform();
    /**
     * Each Platform is stored twice, under its address and under its ID. getPlatformID looks up by
     * address; updateDone and getPlatformName look up by ID. The map is synchronized, and writes
     * also hold its lock so both entries change together.
     */
    private static Map m_platforms = Collections.synchronizedMap(new HashMap());    // Platform ids to Platforms, dual index

    /**
     * Poll periods in milliseconds, handed to the two worker threads in start; zero until read
     * from SPMSConfig.
     */
    private long m_period = 0;
    private long m_period_events = 0;
    private long m_period_idle = 0;
    private long m_period_events_idle = 0;
    /**
     * Boolean.valueOf yields false for any text other than true (ignoring case), including null.
     */
    private boolean m_doLogUpdates = false;
    private boolean m_doLogUpdatesEvents = false;
    private boolean m_doLogModel = false;
    private boolean m_doLogTransformed = false;
    /**
     * Full log file paths, built as logs directory + file name + extension; they stay null if
     * reading the configuration threw before they were built.
     */
    private String m_filenameLogUpdates = null;
    private String m_filenameLogUpdatesEvents = null;

    public MpmuRefresher()
    {
        m_log.debug("constructing...");

        // m_instance is set before the configuration is read, so even a construction whose reads
        // fail counts as the single instance.
        if (m_instance != null)
            throw new IllegalStateException("MpmuRefrehser is a singleton");

        m_instance = this;

        try
        {
            // need critical values, if fail to get these then the system cannot run correctly
            // so assume succeeded/failed together

            m_period = Long.valueOf(SPMSConfig.spmsConfig().getProperty(
                                            "spms.mpmu.refresh.period")).longValue();
            m_period_idle = Long.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                 "spms.mpmu.refresh.period.idle")).longValue();
            m_period_events = Long.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                   "spms.mpmu.refresh.period.events")).longValue();
            m_period_events_idle = Long.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                        "spms.mpmu.refresh.period.events.idle")).longValue();
            m_doLogUpdates = Boolean.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                     "spms.log.updates.mpmu.do")).booleanValue();
            m_doLogUpdatesEvents = Boolean.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                           "spms.log.updates.mpmu.events.do")).booleanValue();
            m_doLogModel = Boolean.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                   "spms.log.model.mpmu.do")).booleanValue();
            m_doLogTransformed = Boolean.valueOf(SPMSConfig.spmsConfig().getProperty(
                                                         "spms.log.transformed.mpmu.do")).booleanValue();

            String filenameBase = SPMSConfig.spmsConfig().getProperty(
                    "runtime.tomcat.logs.directory");
            String filename = SPMSConfig.spmsConfig().getProperty(
                    "spms.log.updates.mpmu.filename");
            String fileEvent = SPMSConfig.spmsConfig().getProperty(
                    "spms.log.updates.mpmu.events.filename");
            String filenameExt = SPMSConfig.spmsConfig().getProperty(
                    "spms.log.updates.filename.ext");
            // StringBuffer.append writes a null property as the text "null", so both paths are
            // non-null whenever this line is reached.
            m_filenameLogUpdates = new StringBuffer().append(filenameBase)
                                       .append(filename).append(filenameExt)
                                       .toString();
            m_filenameLogUpdatesEvents = new StringBuffer().append(filenameBase)
                                             .append(fileEvent).append(filenameExt).toString();
        }
        catch (Throwable e)
        {
            m_log.error("Throwable caught", e);
            // Only the two model periods get defaults; e.g. if the first read fails, m_period
            // becomes 15000 and m_period_idle 60000, while both events periods stay 0 and all log
            // flags stay false.
            if (m_period == 0)
                m_period = 15000;  // 15 seconds
            if (m_period_idle == 0)
                m_period_idle = 60000;  // 1 minute
        }
    }

    // Refresher implementation

    public void init(Element params)
    {
        m_log.debug("init...");
        m_log.debug("exiting init...");
    }

    public void start()
    {
        m_log.debug("start...");
        // A second start while a worker exists only logs, both here and for the events thread
        // below.
        if (m_thread == null)
        {
            m_thread = new MpmuThread(m_period, m_period_idle);
            m_thread.addMpmuListener(this);
            // The model thread gets a log file when any of its three flags is set, but only the
            // updates and model flags are passed on; the transformed flag is checked in updateDone
            // instead.
            if (m_filenameLogUpdates != null &&
                (m_doLogUpdates || m_doLogModel || m_doLogTransformed))
            {
                try
                {
                    m_thread.setLogFile(m_filenameLogUpdates);
                    m_thread.setDoLogUpdates(m_doLogUpdates);
                    m_thread.setDoLogModel(m_doLogModel);
                }
                catch (IOException e)
                {
                    m_log.error("cannot set mpmu updates log file", e);
                }
            }
            m_thread.start();
        }
        else
            m_log.debug("BUGBUG already started...");
        if (m_eventsthread == null)
        {
            m_eventsthread = new MpmuEventsThread(m_period_events, m_period_events_idle);
            // The events thread takes its own file and only the events-updates flag.
            if (m_filenameLogUpdatesEvents != null && m_doLogUpdatesEvents)
            {
                try
                {
                    m_eventsthread.setLogFile(m_filenameLogUpdatesEvents);
                    m_eventsthread.setDoLogUpdates(m_doLogUpdatesEvents);
                }
                catch (IOException e)
                {
                    m_log.error("cannot set mpmu events updates log file", e);
                }
            }
            m_eventsthread.start();
        }
        else
            m_log.debug("BUGBUG already started...");
        m_log.debug("exiting start...");
    }

    public void stop()
    {
        m_log.debug("stop...");
        if (m_thread != null)
        {
            // The listener is detached before the model thread is stopped; clearing both
            // references lets a later start create fresh threads.
            m_thread.removeMpmuListener(this);
            m_thread.stop();
            m_thread = null;
        }
        if (m_eventsthread != null)
        {
            m_eventsthread.stop();
            m_eventsthread = null;
        }
        m_log.debug("exiting stop...");
    }

    /**
     * refresh only asks the model thread for an update and finishes the task without waiting for
     * data.
     */
    public boolean isSynchronous()
    {
        return false;
    }

    public boolean isMarvel()
    {
        return true;
    }

    /**
     * Both threads must be running, otherwise IllegalStateException. The events thread is tried
     * only if the model subscription succeeds, which is undone if the events one fails. The
     * platform is indexed only if both succeed.
     */
    public void addPlatform(Platform platform)
    {
        if (m_thread != null)
        {
            if (m_eventsthread != null)
            {
                String ip = platform.getAddress();
                m_log.debug("addPlatform " + ip);

                boolean subscribed = m_thread.Subscribe(ip);
                if (subscribed && m_eventsthread.Subscribe(ip))
                {
                    synchronized (m_platforms)
                    {
                        m_platforms.put(ip, platform);
                        m_platforms.put(platform.getID(), platform);
                    }
                }
                else if (subscribed)
                {
                    // Rolls back the model subscription so this call does not leave the platform
                    // subscribed on the model worker alone.
                    m_thread.Unsubscribe(ip);
                    m_log.error("MpmuEventsThread knows of no marvel " + ip);
                }
                else
                    m_log.error("MpmuThread knows of no marvel " + ip);
            }
            else
            {
                throw new IllegalStateException("MpmuEventsThread null");
            }
        }
        else
            throw new IllegalStateException("MpmuThread null");
    }

    /**
     * Unsubscribes on whichever workers exist and drops both index entries even when neither
     * worker is running.
     */
    public void removePlatform(Platform platform)
    {
        String ip = platform.getAddress();
        m_log.debug("removePlatform " + ip);
        if (m_thread != null)
        {
            m_thread.Unsubscribe(ip);
        }
        if (m_eventsthread != null)
        {
            m_eventsthread.Unsubscribe(ip);
        }
        synchronized (m_platforms)
        {
            m_platforms.remove(ip);
            m_platforms.remove(platform.getID());
        }
    }

    /**
     * The task is finished in every case, even when no model thread exists to update.
     */
    public void refresh(RefreshTask task)
    {
        String ip = task.getPlatform().getAddress();
        m_log.debug("refresh " + ip);

        if (m_thread != null)
            m_thread.Update(ip);

        task.finish();
    }

    public void cacheModified(Platform platform, Element cache)
    {
        // nothing to do
    }

    // MpmuListener implementation

    public void updateStart()
    {
        // nothing to do
    }

    /**
     * Runs MpmuTransform over the model thread's current document and walks the top-level elements
     * of the result.
     */
    public void updateDone()
    {
        try
        {
            long millis = System.currentTimeMillis();
            if (m_log.isDebugEnabled())
                m_log.debug("UPDATE AT " + millis + " MILLISECONDS");

            m_log.debug("updateDone, transformation...");
            Document doc = m_transform.transform(m_thread.getModelAsDocument());
            m_log.debug("updateDone, transformation done");

            Element root = doc.getDocumentElement();
            if (m_log.isDebugEnabled() && m_doLogTransformed)
                m_thread.logTransformed(root);

            for (Node node = root.getFirstChild(); node != null;
                 node = node.getNextSibling())
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element obj = (Element) node;
                    // The ID attribute is the key into m_platforms, so elements whose ID was never
                    // indexed by addPlatform are skipped.
                    String objId = obj.getAttribute("ID");

                    if (m_log.isDebugEnabled())
                    {
                        m_log.debug("updateDone, processing data for " + objId);
                    }

                    Platform pl = (Platform) m_platforms.get(objId);
                    if (pl != null)
                    {
                        // Each platform is updated in its own try, so a failing compareAndUpdate
                        // is logged and the rest still run; a failure of the transform itself
                        // falls to the outer catch.
                        try
                        {
                            m_log.debug("updateDone, compareAndUpdate...");
                            pl.compareAndUpdate(obj);
                            m_log.debug(
                                    "updateDone, compareAndUpdate completed");
                        }
                        catch (Exception e)
                        {
                            m_log.error("Failed to update platform " + objId +
                                        " for MPMU changes", e);
                        }
                    }
                }
            }
        }
        catch (Exception e1)
        {
            m_log.error("Failed to update SystemMap for MPMU changes", e1);
        }
    }

    // public MpmuTransform methods
    public static String getPlatformID(String ipAddress)
    {
        // Returns null when the address was never indexed by addPlatform or has since been
        // removed.
        String pID = null;
        Platform plf = (Platform) m_platforms.get(ipAddress);
        if (plf != null)
            pID = plf.getID();
        if (m_log.isDebugEnabled())
        {
            m_log.debug("getPlatformId " + ipAddress + " has Id " +
                        ((pID != null) ? pID : "null"));
        }
        return (pID);
    }

    public static String getPlatformName(String mpmuID)
    {
        String pName = null;
        if (mpmuID == null)
            return pName;

        String ipx = null;
        String ip = null;
        int il = -2;
        int i1 = -2;
        int i2 = -2;
        // For mpmu.marvel-0123456789AB-1-XYZW, i1 = 11 and i2 = 24, so ipx is 0123456789AB and
        // MPMUUtils.getPlatformID receives MV-0123456789AB; its result is the key whose Platform
        // name is returned.
        try
        { // mpmu node name is formatted like <classshortname>-<marvelipx><partition>-<storableid>
          // e.g. mpmu.marvel-0123456789AB-1-XYZW
            il = mpmuID.length() - 1;
            i1 = mpmuID.indexOf('-');
            // The first dash must be neither the first nor the last character; otherwise,
            // including when there is no dash at all, null is returned.
            if ( (i1 > 0) && (i1 < il))
            {
                i2 = mpmuID.indexOf('-', i1 + 1);
                // With no second dash the part runs to the end of the string, e.g. a-XYZ gives
                // XYZ.
                if (i2 < 0)
                    i2 = il + 1;
                if ( (i2 > i1) && (i2 <= il + 1))
                {
                    StringBuffer ipbuf = new StringBuffer();
                    ipx = mpmuID.substring(i1 + 1, i2);  // skip dash
                    ipbuf.append("MV-").append(ipx);
                    ip = MPMUUtils.getPlatformID(ipbuf.toString());
                    Platform plf = (Platform) m_platforms.get(ip);
                    if (plf != null)
                    {
                        pName = plf.getName();
                    }
                }
            }

            if (m_log.isDebugEnabled())
            {
                m_log.debug("getPlatformName " + mpmuID + " has name " +
                            ( (pName != null) ? pName : "null"));
            }

        }
        catch (Exception e)
        {
            // Any exception is logged together with the parsed positions, and null is returned.
            m_log.error(" mpmuID: " +
                        mpmuID + " il: " + il + " i1: " + i1 +
                        " i2: " + i2 + " ipx: " + ipx + " ip: " + ip);
            m_log.error("Exception in getPlatformName", e);
        }
        return (pName);
    }
}
