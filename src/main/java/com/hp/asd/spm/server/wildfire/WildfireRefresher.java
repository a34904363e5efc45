/*
 * Runs one background worker thread that keeps each registered platform's XML description current
 * by driving discovery through one WildfireModelService per platform. addPlatform, removePlatform
 * and refresh only queue a per-platform Wildfire entry on a shared dirty list. runWork pops
 * entries one at a time and either releases the service of a deleted entry or calls
 * internalRefresh. internalRefresh deep-copies the platform element and runs a cache-driven or
 * full discovery. It turns server events and component statuses into Reason children and an
 * overall State, rebuilds Partition and SubPartition elements, and hands the copy to
 * Platform.compareAndUpdate. The platform map and the dirty list are shared between caller threads
 * and the worker, and the list's monitor also carries the wake-up signal.
 */
package com.hp.asd.spm.server.wildfire;

import com.hp.asd.apw.model.AssignmentManager;
import com.hp.asd.apw.model.PComponent;
import com.hp.asd.apw.model.PConstants;
import com.hp.asd.apw.model.PGraphical;
import com.hp.asd.apw.model.PHardware;
import com.hp.asd.apw.model.PPartition;
import com.hp.asd.apw.model.PPartitionMap;
import com.hp.asd.apw.model.ServerEvent;
import com.hp.asd.apw.model.ServerEventCodes;
import com.hp.asd.apw.server.SessionFactoryImpl;
import com.hp.asd.apw.server.WildfireCache;
import com.hp.asd.apw.server.WildfireModelService;
import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.spm.server.SPMSThread;
import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.PropertyMap;
import com.hp.asd.spm.server.discovery.RefreshTask;
import com.hp.asd.spm.server.discovery.Refresher;
import com.hp.asd.util.common.DOMUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Only one instance may be constructed. runWork is the worker loop and repeats while
 * noStopRequested() is true.
 */
public class WildfireRefresher extends SPMSThread implements Refresher,
        SystemMapConstants, PConstants, PropertyConstants, ServerEventCodes {

    /**
     * Set by the constructor and never cleared, so a second construction in the same class loader
     * throws IllegalArgumentException.
     */
    static WildfireRefresher _instance = null;

    static Logger m_log = Logger.getLogger(WildfireRefresher.class);

    /**
     * Platform ID to Wildfire entry; a synchronized map.
     */
    Map m_platforms;

    /**
     * FIFO of Wildfire entries waiting for discovery. pushDirty and popDirty touch it only inside
     * synchronized (m_dirtyList), and that same monitor carries the wait/notify between them.
     */
    LinkedList m_dirtyList;

    /**
     * Per-platform entry stored in m_platforms and queued on m_dirtyList. Its fields are read and
     * written by both caller threads and the worker thread.
     */
    final class Wildfire {
        public Wildfire(Platform platform) {
            this.platform = platform;
            this.name = platform.getName();
            this.cache = platform.getCache();
            this.dirty = false;
            this.deleted = false;
            // One service is acquired per entry at construction. It is released and nulled when
            // the worker processes a deleted entry, or in runCleanup.
            this.apwService = SessionFactoryImpl.getSpmService(name);
        }

        Platform platform;

        WildfireModelService apwService;

        Element cache;

        String name;

        /**
         * Set by removePlatform. Once it is true, cacheModified ignores the entry, internalRefresh
         * skips compareAndUpdate, and the worker releases the service instead of refreshing.
         */
        boolean deleted;

        /**
         * True from the moment pushDirty queues the entry until runWork finishes internalRefresh
         * on it, which keeps the same platform from being queued twice. Deleted entries bypass
         * this check.
         */
        boolean dirty;
    }

    public WildfireRefresher() {
        super("WildfireRefresher", true);
        if (_instance != null) {
            throw new IllegalArgumentException(
                    "WildfireRefresher is a singleton");
        }
        _instance = this;
        // Initial capacity is 13. The wrapper serializes single get, put and remove calls from
        // different threads, but iteration still needs an explicit lock on the map, as runCleanup
        // takes.
        m_platforms = Collections.synchronizedMap(new HashMap(13));
        m_dirtyList = new LinkedList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#init(org.w3c.dom.Element)
     */

    public void init(Element initElement) {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#isSynchronous()
     */

    public boolean isSynchronous() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#isMarvel()
     */

    public boolean isMarvel() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#addPlatform(com.hp.asd.spm.server.discovery.Platform)
     */

    public void addPlatform(Platform platform) {
        String pname = platform.getName();
        m_log.debug("WildfireRefresher.addPlatform (" + pname + ")");
        // An existing entry for the same ID is reused rather than replaced, so its service and
        // cache survive. Either way the entry is queued for a refresh.
        Wildfire wf = (Wildfire) m_platforms.get(platform.getID());
        if (wf == null) {
            m_log.debug("creating new wildfire");
            wf = new Wildfire(platform);
            m_platforms.put(platform.getID(), wf);
        }
        m_log.debug("calling pushDirty");
        pushDirty(wf);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#removePlatform(com.hp.asd.spm.server.discovery.Platform)
     */

    public void removePlatform(Platform platform) {
        String pname = platform.getName();
        m_log.debug("WildfireRefresher.removePlatform (" + pname + ")");
        Wildfire wf = (Wildfire) m_platforms.get(platform.getID());
        // Platforms never added are ignored. Otherwise the entry is only flagged and queued, and
        // the worker thread does the actual release and the removal from m_platforms.
        if (wf != null) {
            wf.deleted = true;
            pushDirty(wf);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#cacheModified(com.hp.asd.spm.server.discovery.Platform,
     *      org.w3c.dom.Element)
     */

    public void cacheModified(Platform platform, Element cache) {
        Wildfire wf = (Wildfire) m_platforms.get(platform.getID());

        // Only the cache reference of a known, non-deleted entry is updated. No refresh is queued
        // here, so the new cache is used by the next internalRefresh the entry goes through.
        if (wf != null) {
            m_log.debug("cacheModified: platform " + wf);
            if (wf.deleted) {
                return;
            }

            Document doc = platform.getElement().getOwnerDocument();
            wf.cache = cache;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.asd.spm.server.discovery.Refresher#refresh(com.hp.asd.spm.server.discovery.RefreshTask)
     */

    public void refresh(RefreshTask task) {
        Platform platform = task.getPlatform();
        Wildfire wf = (Wildfire) m_platforms.get(platform.getID());
        // Event code 38 in internalRefresh calls haveAnap(), and this check on havingAnap()
        // decides whether the platform is queued at all.
        if (platform.havingAnap()) {
            m_log.debug("JMK skipping pushDirty: platform " + wf.name);
        } else {
            pushDirty(wf);
        }
        // The task is finished right away in both branches. Discovery itself runs later on the
        // worker thread, not inside this call.
        task.finish();
    }

    /* Method that does the actual discovery! */

    void internalRefresh(Wildfire wildfire) {
        Platform platform = wildfire.platform;
        Element platformElem = platform.getElement();
        Document doc = platformElem.getOwnerDocument();
        String id = platform.getID();
        // All changes are made on a deep copy. The live platform element stays untouched until
        // compareAndUpdate receives the finished tree, and it is not touched at all for deleted
        // entries or when reading events fails.
        Element newPlatform = (Element) (platformElem.cloneNode(true));

        WildfireModelService apw = wildfire.apwService;
        Element cache = wildfire.cache;

        // Full discovery is chosen when there is no cache yet, or when the platform has no
        // partitions and its state is still Unknown; see needsFullUpdate.
        boolean full = needsFullUpdate(newPlatform, cache);

        long start, elapsed;

        start = System.currentTimeMillis();
        m_log.debug("APW.discoverUsingCache(cache, " + full + ")");
        // The returned code decides below whether partitions and statistics are rebuilt. Only 0
        // rebuilds them; any other value keeps the partitions copied from the old element.
        int success = apw.discoverUsingCache(cache, full);

        elapsed = System.currentTimeMillis() - start;
        m_log.debug("APW.discoverUsingCache for " + platform.getAddress()
                + " returns " + success + " in " + elapsed + " milliseconds");
        // Reason children are rebuilt from scratch on each refresh, so messages from a previous
        // discovery don't linger in the copy.
        Element stateElem = DOMUtils.getChildByTagName(newPlatform, "State");

        // clear all error events
        DOMUtils.removeChildrenByTagName(stateElem, "Reason");

        // top-level property map
        Element pmap = DOMUtils.getChildByTagName(newPlatform, "PropertyMap");
        PropertyMap propMap = new PropertyMap(pmap, false);

        // Highest severity seen across events and component checks. It starts at 0 and only grows,
        // and the final switch maps 0, 1 and 2 to Okay, Warning and Error and any other value to
        // Unknown. For example, a severity-1 event plus a failed component (2) gives Error, while
        // a single severity-9 event gives Unknown.
        int maxSeverity = 0;
        try {

            // look for events
            ServerEvent se = apw.getNextEvent(0);
            while (se != null) {
                // Event code 38 calls platform.haveAnap(), which refresh consults through
                // havingAnap() before queueing. The event then goes through processEvent like any
                // other.
                if (se.getCode() == 38) {
                    platform.haveAnap();
                }
                int severity = processEvent(se, stateElem);
                if (severity > maxSeverity) {
                    maxSeverity = severity;
                }
                se = apw.getNextEvent(0);
            }
        } catch (RemoteException e) {
            StringWriter buf = new StringWriter();
            e.printStackTrace(new PrintWriter(buf));
            m_log.error("Program Error: " + buf.toString());
            // A RemoteException while draining events abandons the whole refresh. There is no
            // partition rebuild, no state change and no compareAndUpdate, and the copy that
            // already lost its Reason children is discarded.
            return;
        }

        // Partitions are dropped and rebuilt only after a successful discovery, so a failed one
        // leaves the previous partition layout in the copy.
        if (success == 0) {

            // clear all partitions
            DOMUtils.removeChildrenByTagName(newPlatform, "Partition");

            PPartitionMap part = apw.getPartitionMap();

            // A null map is logged and skips component checks, statistics and partition elements,
            // even though the old partitions were already removed just above.
            if (part == null) {
                m_log.error("PPartitionMap is null");
            } else {

                // detect component failures

                int s = lookForComponentErrors(stateElem, part);
                if (s > maxSeverity) {
                    maxSeverity = s;
                }

                // statistics about partitioning

                int numHard = part.getNumChildren();
                // Totals are summed over the chain that starts at getFirstChild(4) of the physical
                // model and steps with getNextSibling(4). A getSize() below 0 is not added but
                // marks the memory total as incomplete.
                int nproc = 0;
                boolean unknownSize = false;
                int mem = 0;
                int numRisers = 0;
                PGraphical node = (PGraphical) part.getPhysicalModel()
                        .getFirstChild(4);
                while (node != null) {
                    nproc += node.getNumCpus();
                    if (node.getSize() >= 0) {
                        mem += node.getSize();
                    } else {
                        unknownSize = true;
                    }
                    numRisers += node.getNumRisers();
                    node = (PGraphical) node.getNextSibling(4);
                }

                propMap.setProperty("Number of Hard Partitions", Integer
                        .toString(numHard));

                propMap.setProperty("Number of Processors", Integer
                        .toString(nproc));

                // Example: sizes 4096, -1 and 2048 give unknownSize true and mem 6144, shown as
                // "At least 6144 MB". If every size is negative, mem stays 0 and "Unknown" is
                // shown. With only 4096 and 2048 it is plain "6144 MB".
                if (unknownSize) {
                    if (mem <= 0) {
                        propMap.setProperty("Total Memory", "Unknown");
                    } else {
                        propMap.setProperty("Total Memory",
                                "At least " + Integer.toString(mem) + " MB");
                    }
                } else {
                    propMap.setProperty("Total Memory", Integer.toString(mem)
                            + " MB");
                }

                propMap.setProperty("I/O Channels", Integer
                        .toString(numRisers));

                // create partition and subpartition elements
                PPartition hp = (PPartition) part.getFirstChild();
                // Each child of the map becomes an element appended to the copy, and each of that
                // child's children becomes an element nested inside it. createPartition picks the
                // tag from getType().
                while (hp != null) {
                    // IDs nest the keys. For example, platform ID P1 with keys 0 and 2 gives
                    // P1.hp0 and, below it, P1.hp0.sp2.
                    String hpName = id + ".hp" + hp.getKey();
                    Element hpElem = createPartition(doc, hpName, hp);
                    newPlatform.appendChild(hpElem);
                    PPartition sp = (PPartition) hp.getFirstChild();
                    while (sp != null) {
                        String spName = hpName + ".sp" + sp.getKey();
                        Element spElem = createPartition(doc, spName, sp);
                        hpElem.appendChild(spElem);
                        sp = (PPartition) sp.getNextSibling();
                    }
                    hp = (PPartition) hp.getNextSibling();
                }
            }
        }

        // look for the master SCM port

        WildfireCache pmuCache = apw.getCache();
        // The master port comes from the service's cache and is read whether or not discovery
        // succeeded. Without one, both properties become Unknown.
        WildfireCache.Port masterPort = pmuCache.getMasterPort();

        // at this point we know which SCM port is the master
        if (masterPort != null) {
            propMap.setProperty("SCM Master Port", Integer
                    .toString(masterPort.port));
            propMap.setProperty("Serial Number", masterPort.ssn);
        } else {
            propMap.setProperty("SCM Master Port", "Unknown");
            propMap.setProperty("Serial Number", "Unknown");
        }

        // additional consoles properties
        Iterator consoles = DOMUtils.getChildrenByTagName(newPlatform,
                "Console");
        // Each Console child of the copy first gets Unknown for both properties, so a console
        // whose port can't be matched still ends up with defined values.
        while (consoles.hasNext()) {
            Element child = ((Element) consoles.next());
            Element pmElem = DOMUtils.getChildByTagName(child, "PropertyMap");
            PropertyMap consolePropMap = new PropertyMap(pmElem, false);

            consolePropMap.setProperty("PCI Drawer", "Unknown");
            consolePropMap.setProperty("Is Master SCM?", "Unknown");

            String port = consolePropMap.getProperty("Port Number");
            // -1 marks "no number". A missing or non-numeric Port Number makes parseInt throw,
            // which leaves portNum at -1 so the console keeps its Unknown values. A port the cache
            // doesn't know does the same.
            int portNum = -1;
            try {
                portNum = Integer.parseInt(port);
            } catch (NumberFormatException e) { /* ignore */
            }
            if (portNum != -1) {

                WildfireCache.Port p = pmuCache.getPort(portNum);
                if (p != null) {
                    consolePropMap.setProperty("PCI Drawer", Integer
                            .toString(p.iobox));
                    consolePropMap.setProperty("Is Master SCM?",
                            p.master ? "Yes" : "No");
                }
            }
        }

        // The State attribute and the State property always receive the same word.
        switch (maxSeverity) {
        case 0:
            stateElem.setAttribute("value", "Okay");
            propMap.setProperty("State", "Okay");
            break;

        case 1:
            stateElem.setAttribute("value", "Warning");
            propMap.setProperty("State", "Warning");
            break;

        case 2:
            stateElem.setAttribute("value", "Error");
            propMap.setProperty("State", "Error");
            break;

        default:
            stateElem.setAttribute("value", "Unknown");
            propMap.setProperty("State", "Unknown");
            break;
        }

        // if not marked as deleted
        if (!wildfire.deleted) {
            m_log.debug("calling compareAndUpdate");
            // Deleted entries skip the update, so a platform removed while its discovery was
            // running is not written back.
            platform.compareAndUpdate(newPlatform);
            m_log.debug("compareAndUpdate completed");
        }
    }

    /** Function that adds a platform to the queue of discoveries. */

    void pushDirty(Wildfire wf) {
        // Null entries, as from refresh or addPlatform lookups that find nothing, are ignored.
        if (wf == null)
            return;

        // Emptiness is checked before adding because popDirty only waits while the list is empty.
        // A notify is needed only for the first entry of a batch; later entries are picked up by
        // the worker's loop without one.
        synchronized (m_dirtyList) {
            // wake up the discovery thread only if the list is empty
            boolean wakeUp = m_dirtyList.isEmpty();

            //Don't add to dirty if the platform is already flagged
            //unless it is a delete platform then it needs to be added
            //regardless
            if (!(wf.dirty) || (wf.deleted)) {
                m_log.debug("pushDirty: platform " + wf.name);

                // A deleted entry is appended even if it is already queued, so the list can hold
                // it twice. The second copy does nothing in runWork because apwService is already
                // null by then.
                m_dirtyList.addLast(wf);
                wf.dirty = true;
                if (wakeUp) {
                    m_dirtyList.notify();
                }
            }
        }
    }

    /** Function that removes a platform from the queue of discoveries. */

    Wildfire popDirty() {
        synchronized (m_dirtyList) {
            Wildfire wf = null;

            // Loops until an entry is available or noStopRequested() turns false, so null is
            // returned only on stop. After an InterruptedException the loop rechecks that
            // condition before waiting again.
            while (wf == null && noStopRequested()) {
                if (m_dirtyList.isEmpty()) {
                    m_log.debug("m_dirtyList is empty, waiting ...");
                    try {
                        m_dirtyList.wait();
                    } catch (InterruptedException e) {
                        // the thread was interrupted
                        m_log.debug("thread interrupted");
                    }
                } else {
                    // Entries leave in insertion order. The dirty flag stays set until runWork
                    // clears it after the refresh.
                    wf = (Wildfire) m_dirtyList.removeFirst();
                    m_log.debug("popDirty: platform " + wf.name);
                }
            }
            return wf;
        }
    }

    /** Worker thread loop. */

    public void runWork() {
        m_log.debug("refresher thread starting");

        while (noStopRequested()) {
            Wildfire wf = popDirty();

            if (wf != null) {
                // Release and removal happen on this thread, between refreshes, rather than in
                // removePlatform on the caller's thread.
                if (wf.deleted) {
                    if (wf.apwService != null) {
                        m_log.debug("deleting platform " + wf.name);
                        SessionFactoryImpl.releaseSpmService(wf.apwService);
                        wf.apwService = null;
                        m_platforms.remove(wf.platform.getID());
                    }
                } else {
                    m_log.debug("refreshing platform " + wf.name);
                    try {
                        // A RuntimeException from one platform is logged with its stack trace and
                        // does not end the loop.
                        internalRefresh(wf);
                    } catch (RuntimeException e) {
                        StringWriter b = new StringWriter();
                        PrintWriter w = new PrintWriter(b);
                        w
                                .println("Unexpected exception refreshing platform");
                        e.printStackTrace(w);
                        m_log.error(b.toString());
                    }
                    // Dirty is cleared whether or not the refresh threw. Because it is cleared
                    // only after the refresh, pushDirty calls made during internalRefresh don't
                    // queue this entry again.
                    wf.dirty = false;
                }
            }
        }
    }

    /** Clean up worker thread loop, called before actual termination */

    public void runCleanup() {
        m_log.info("refresher thread stopping");
        // Pending entries are dropped without processing. Every remaining service is then released
        // under the map's own lock, which iterating a synchronized map requires.
        m_dirtyList.clear();
        synchronized (m_platforms) {
            Iterator iter = m_platforms.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry k = (Map.Entry) iter.next();
                Wildfire wf = (Wildfire) k.getValue();
                m_log.debug("closing service for platform " + wf.name);
                SessionFactoryImpl.releaseSpmService(wf.apwService);
                wf.apwService = null;
            }
            m_platforms.clear();
        }
    }

    /** Called to interrupt the worker thread. */

    public void doStop() {
    }

    /**
     * Determines if a full discovery is needed instead of a "cache-driven"
     * discovery.
     */

    boolean needsFullUpdate(Element initial, Element cache) {
        Element stateElem = DOMUtils.getChildByTagName(initial, "State");
        // Example: a copy whose State value is Unknown and that has no Partition child forces a
        // full update even when a cache exists. With a State of Okay and a non-null cache,
        // cache-driven discovery is used.
        if (stateElem.getAttribute("value").equals("Unknown")
                && DOMUtils.getChildByTagName(initial, "Partition") == null) {
            return true;
        } else if (cache == null) {
            return true;
        }
        return false;
    }

    /** Helper function to set up elements in the xml sub-objects. */

    Element createReason(Document doc, int cabinet, int drawer, int instance,
            int locator, int severity, String type, String subtype, String text) {
        Element reason = doc.createElement("Reason");
        // Position arguments use -1 for not applicable and render it as "-". A reason built with
        // all -1 shows "-" for cabinet, drawer, instance and locator.
        reason.setAttribute("cabinet",
                (cabinet == -1) ? "-" : Integer.toString(cabinet));
        reason.setAttribute("drawer",
                (drawer == -1) ? "-" : Integer.toString(drawer));
        reason.setAttribute("instance",
                (instance == -1) ? "-" : Integer.toString(instance));
        reason.setAttribute("locator",
                (locator == -1) ? "-" : Integer.toString(locator));
        // Only 1 and 2 get names. Any other severity, such as the 9 from processEvent, is written
        // as its number, here "9".
        switch (severity) {
        case 1:
            reason.setAttribute("severity", "Warning");
            break;

        case 2:
            reason.setAttribute("severity", "Error");
            break;

        default:
            reason.setAttribute("severity", Integer.toString(severity));
            break;
        }
        // Null strings become empty attributes, so lookForComponentErrors can pass null as the
        // subtype.
        reason.setAttribute("type", (type == null) ? "" : type);
        reason.setAttribute("subtype", (subtype == null) ? "" : subtype);
        reason.setAttribute("text", (text == null) ? "" : text);
        return reason;
    }

    /**
     * Adds events to the XML, and returns the severity of the most serious one.
     */

    int processEvent(ServerEvent ev, Element xml) {
        // The returned severity starts as the event's own status, and some cases override it: 21
        // forces 1, 27 and 31 force 0, and 35 and 38 force 9. The rest keep the status even though
        // their Reason carries its own severity. Codes not listed append nothing and return the
        // status unchanged.
        int severity = ev.getStatus();
        Document doc = xml.getOwnerDocument();

        int code = ev.getCode();

        m_log.debug("WildfireRefresher.JMK.code = " + code);

        switch (code) {
        case 21:
            xml.appendChild(createReason(doc, -1, -1, -1, -1, 1,
                    "PMU", "",
                    "Couldn't open consoles for this platform."));
            severity = 1;
            break;

        case 25:
            xml
                    .appendChild(createReason(doc, -1, -1, -1, -1,
                            1, "PMU", "",
                            "A console is configured on a port outside the port range configured for this platform."));
            break;

        case 26:
            xml.appendChild(createReason(doc, -1, -1, -1, -1, 2,
                    "PMU", "",
                    "There are multiple AlphaServer platforms "
                            + "on the terminal server."));
            break;

        case 27:
            severity = 0;
            break;

        case 28:
            // The first argument must be a String here, whereas case 36 expects an Integer.
            String port = (String) ev.getArgs()[0];
            xml.appendChild(createReason(doc, -1, -1, -1, -1, 2,
                    "PMU", "",
                    "A console command timeout on port " + port
                            + " has prevented discovery."));
            break;

        case 29:
            xml.appendChild(createReason(doc, -1, -1, -1, -1,
                    1, "PMU", "",
                    "This platform is turned off at the OCP power switch."));
            break;

        case 30:
            int drawer = -1;
            try {
                // A non-numeric drawer argument leaves drawer at -1, and a negative one is
                // rejected too, so no Reason is added. The event's status still counts toward
                // maxSeverity.
                drawer = Integer.parseInt((String) ev.getArgs()[0]);
            } catch (NumberFormatException e) {
                /* ignore */
            }
            if (drawer >= 0) {
                xml
                        .appendChild(createReason(
                                doc,
                                -1,
                                drawer,
                                -1,
                                -1,
                                1,
                                "PCI Drawer",
                                "",
                                "PCI Drawer "
                                        + drawer
                                        + " should be connected to the "
                                        + "terminal server: it is a partition's console"));
            }
            break;

        case 31:
            severity = 0;
            break;

        case 32:
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            "",
                            "Two or more ports on the terminal server report different AlphaServer serial numbers."));
            break;

        case 34:
            xml.appendChild(createReason(doc, -1, -1, -1, -1, 2,
                    "PMU", "",
                    "Master SCM port for this platform not found."));
            break;

        case 35:
            // Severity 9 is above every other level, so this event and code 38 turn the platform
            // state into Unknown in internalRefresh.
            Element reason = createReason(doc, -1, -1, -1, -1, 9,
                    "PMU", "",
                    "The master port is in use - data shown might be outdated.");
            severity = 9;
            xml.appendChild(reason);
            break;

        case 36:
            int hp = ((Integer) ev.getArgs()[0]).intValue();
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            "",
                            ("Soft partitions and memory size for hard partition "
                                    + hp + " unavailable.")));
            break;

        case 37:
            m_log.debug("Warning: wildfire is too hot");
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            "",
                            "The temperature of one or more components is above 42 degrees centigrade: "
                                    + "enter 'show system' at the SCM prompt for details."));
            break;

        case 38:
            Element discovery_busy_reason = createReason(doc, -1, -1, -1, -1,
                    9, "PMU", "",
                    "Platform is powering up - data shown might be outdated.");
            severity = 9;
            xml.appendChild(discovery_busy_reason);
            break;

        // Codes not listed fall through here and only log.
        default:
            m_log.debug("WildfireRefresher.JMK.case => unhandled code "
                    + code);

        }
        return severity;
    }

    /**
     * Scans the PPartitionMap, adds error information to the XML, and returns
     * the severity of the most serious problem found. *
     */

    int lookForComponentErrors(Element xml, PPartitionMap part) {
        Document doc = xml.getOwnerDocument();
        // Statuses are counted in two passes, and each counter yields at most one aggregate
        // Reason. For example, ten failed components produce a single failure message.
        int maxSeverity = 0;
        int nOff = 0;
        int nFail = 0;
        int nUnknown = 0;
        PHardware pm = part.getPhysicalModel();

        // first, search all boxes for status
        PComponent next;
        PComponent box = (PComponent) pm.getFirstChild(4);
        while (box != null) {
            next = box.getFirstChild();
            while (next != null) {
                // Status 2 counts toward nOff and 6 toward nUnknown, and both raise the level to
                // at least 1. Statuses 4 and 5 count toward nFail and raise it to 2. Other
                // statuses are ignored.
                switch (next.getStatus()) {
                case 2:
                    nOff++;
                    if (maxSeverity < 1) {
                        maxSeverity = 1;
                    }
                    break;

                case 4:
                case 5:
                    nFail++;
                    if (maxSeverity < 2) {
                        maxSeverity = 2;
                    }
                    break;

                case 6:
                    nUnknown++;
                    if (maxSeverity < 1) {
                        maxSeverity = 1;
                    }
                    break;

                default:
                    // no problem
                    break;
                }
                next = next.getNextSibling();
            }
            box = (PComponent) box.getNextSibling(4);
        }

        // The second pass walks the chain from getFirstChild(11) with the same status rules. It
        // also counts children of type 12 and how many of them have a non-null followCable().
        box = pm.getFirstChild(11);
        // detect drawers not attached
        int nDraw = 0;
        int nConn = 0;
        while (box != null) {
            next = box.getFirstChild();
            while (next != null) {
                if (next.getType() == 12) {
                    nDraw++;
                    if (next.followCable() != null) {
                        nConn++;
                    }
                }

                switch (next.getStatus()) {
                case 2:
                    nOff++;
                    if (maxSeverity < 1) {
                        maxSeverity = 1;
                    }
                    break;

                case 4:
                case 5:
                    nFail++;
                    if (maxSeverity < 2) {
                        maxSeverity = 2;
                    }
                    break;

                case 6:
                    nUnknown++;
                    if (maxSeverity < 1) {
                        maxSeverity = 1;
                    }
                    break;

                default:
                    // no problem
                    break;
                }
                next = next.getNextSibling();
            }
            box = box.getNextSibling(11);
        }

        // Example: three type-12 children with two cables found give nConn 2 < nDraw 3, which adds
        // a warning. Zero type-12 children never trigger it.
        if (nConn < nDraw) {
            if (maxSeverity < 1) {
                maxSeverity = 1;
            }
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            null,
                            "Some PCI Drawers are disconnected from the QBBs: enter 'show system' at the " +
                            "SCM prompt for details."));
        }

        if (nFail > 0) {
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            2,
                            "PMU",
                            null,
                            "One or more components have failed: enter 'show system' at the SCM prompt for details."));
        }

        if (nOff > 0) {
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            null,
                            "One or more components are powered off: enter 'show system' at the SCM prompt for details."));
        }

        if (nUnknown > 0) {
            xml
                    .appendChild(createReason(
                            doc,
                            -1,
                            -1,
                            -1,
                            -1,
                            1,
                            "PMU",
                            null,
                            "The status of one or more components is unknown: enter 'show system' at the SCM prompt for details."));
        }

        // Returns 0, 1 or 2; unlike processEvent, this never yields 9.
        return maxSeverity;
    }

    /**
     * Creates a partition or subPartition element in the XML. *
     */

    final static String[] partitionStateTable = { "Powered Off", "Powered On",
            "Powered On", "Powered On", "Powered On", "Powered On",
            "Powered On", "Powered On", "Powered On" };

    /**
     * Builds an element with State and PropertyMap children whose IDs extend the given id with
     * .state and .pmap. The status indexes partitionStateTable: 0 gives Powered Off, 1 to 8 give
     * Powered On, and anything outside 0..8 gives Unknown.
     */
    Element createPartition(Document doc, String id, PPartition part) {
        AssignmentManager am;
        PPartitionMap pm;
        pm = (PPartitionMap) part.getOwner();
        int n;
        Element partElem = null;

        // Type 0 produces a Partition with a sub-partition count; any other type produces a
        // SubPartition without one.
        if (part.getType() == 0) {
            partElem = doc.createElement("Partition");
        } else {
            partElem = doc.createElement("SubPartition");
        }
        partElem.setAttribute("ID", id);

        Element state = doc.createElement("State");
        state.setAttribute("ID", id + ".state");
        String attr = "Unknown";
        n = part.getStatus();
        if (n >= 0 && n < partitionStateTable.length) {
            attr = partitionStateTable[n];
        }
        state.setAttribute("value", attr);
        partElem.appendChild(state);

        Element pmap = doc.createElement("PropertyMap");
        pmap.setAttribute("ID", id + ".pmap");
        partElem.appendChild(pmap);

        PropertyMap propMap = new PropertyMap(pmap, false);

        propMap.setProperty("State", attr);
        if (part.getType() == 0) {
            propMap.setProperty("Name", "Hard_partition_"
                    + part.getKey());
            propMap.setProperty("Number of Sub-Partitions", Integer
                    .toString(part.getNumChildren()));
        } else {
            propMap.setProperty("Name", "Soft_partition_"
                    + part.getKey());
        }

        // The parent is cast to AssignmentManager. Statistics come from the components it assigns
        // to this key, summed with the same negative-size rule as the platform totals.
        am = (AssignmentManager) part.getParent();

        int nproc = 0;
        boolean unknownSize = false;
        int mem = 0;
        int numRisers = 0;
        PGraphical[] assigned = am.getAssigned(part.getKey());
        for (n = 0; n < assigned.length; n++) {
            nproc += assigned[n].getNumCpus();
            if (assigned[n].getSize() >= 0) {
                mem += assigned[n].getSize();
            } else {
                unknownSize = true;
            }
            numRisers += assigned[n].getNumRisers();
        }
        propMap.setProperty("Number of Processors", Integer.toString(nproc));
        if (unknownSize) {
            if (mem <= 0) {
                propMap.setProperty("Total Memory", "Unknown");
            } else {
                propMap.setProperty("Total Memory",
                        "At least " + Integer.toString(mem) + " MB");
            }
        } else {
            propMap.setProperty("Total Memory", Integer.toString(mem) + " MB");
        }
        propMap.setProperty("I/O Channels", Integer.toString(numRisers));

        int port = part.getTelnetPort();
        // The telnet port is published only for elements without children, and -1 means there is
        // none.
        if (port != -1 && part.getNumChildren() == 0) {
            partElem.setAttribute("telnetPort", Integer.toString(port));
            propMap.setProperty("Port Number", Integer.toString(port));
        }

        return partElem;
    }

}
