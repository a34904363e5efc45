package com.hp.asd.spm.server.wildfire;

import com.hp.asd.apw.model.PConstants;
import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.PropertyMap;
import com.hp.asd.spm.server.discovery.RefreshTask;
import com.hp.asd.spm.server.discovery.Refresher;
import com.hp.asd.util.common.DOMUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is a stub RefreshTask handler suitable for platforms which do not
 * have dedicated management controllers. A ping using an ICMP message is sent
 * to the platform address, and the outcome is recorded in the platform's
 * State element and property map.
 *
 * TSRefresher is a singleton class.
 */
public class TSRefresher implements Refresher, SystemMapConstants, PConstants, PropertyConstants
{
    // The singleton instance of this class
    protected static TSRefresher _instance = null;

    //
    // The ping command to use. The constructor replaces it on OSF1 systems.
    // 
    protected static String _ping = "/bin/ping -c 1 -w 1 ";

    // The logger for this class
    private static Logger m_log = Logger.getLogger(TSRefresher.class);

    //
    // Map of platforms we monitor. The key is the platform ID, and
    // the value is a Heartbeat.
    //
    private HashMap m_platforms;


    // Definitions for the heartbeat state machine.  The "water" levels
    // are the beat counts at which the state changes (from responding
    // to non-responding or vice-versa).  The "period" determines how
    // often the count will be decremented.
    static final int MAX_VALUE = 30;            // the maximum beats (to cap it)
    static final int LOW_WATER = 0;             // count at which state changes
    static final int HIGH_WATER = 6;            // count where state changes back
    static final int START_VALUE = 9;           // initial beat count
    static final int DECREMENT_PERIOD = 4;      // how often to decrement beats
    static final int DECREMENT_VALUE = 3;       // the amount by which to decrement
    /**
     * WARMUP_PERIOD matches the decay time of the starting count. With no replies, 9 beats lose 3
     * on every 4th update and reach 0 on update 12 (9 / 3 * 4). That is exactly when warm-up ends,
     * so a dead platform is reported down as soon as it is reported at all.
     */
    static final int WARMUP_PERIOD = 12;        // the time to "warm-up"
    static final int WARMING_UP = 1;            // state currently warming up
    static final int RESPONDING = 2;            // monitor thinks platform is UP
    static final int NOT_RESPONDING = 3;        // the platform is DOWN


    //
    // Public constructor; only one instance may ever be created.
    //
    public TSRefresher()
    {
        // A second construction throws, so the static _ping and _instance are set once.
        if (_instance != null)
            throw new IllegalArgumentException("TSRefresher is a singleton");

        _instance = this;

        // The ping command line syntax is different on some systems.

        if (System.getProperty("os.name").equals("OSF1"))
            _ping = "/sbin/ping -c 1 -t 1 ";

        // Instantiate Map to track the platforms this object is refreshing.
        m_platforms = new HashMap(13);
    }

    //
    // Refresher interface
    //
    public void      init(Element tsRefresher) { }
    public boolean   isSynchronous() { return true; }
    public boolean   isMarvel() { return false; }

    // We add the platform to the list of platforms we refresh.

    public synchronized void addPlatform(Platform p)
    {
        String  address = p.getAddress();

        m_log.debug("TSRefresher.addPlatform (" + address + ")");

        //
        // Since the TSRefresher refreshes all platforms we instantiate a heartbeat
        // entry.
        //
        Heartbeat monitor = new Heartbeat();

        // Adding an ID that is already present replaces its heartbeat, so warm-up restarts.
        m_platforms.put(p.getID(), monitor);
    }


    // We remove the platform from the list of platforms we refresh.

    public synchronized void removePlatform(Platform p)
    {
        String address = p.getAddress();

        m_log.debug("TSRefresher.removePlatform (" + address + ")");

        m_platforms.remove(p.getID());

        return;
    }


    public void      cacheModified(Platform p, Element pm) { }


    // We update the state element for the platform after first pinging the
    // platform.

    public void refresh(RefreshTask rt)
    {
        Platform  platform = rt.getPlatform();
        Element   pe = platform.getElement();
        Document  document = pe.getOwnerDocument();

        // Make a deep copy of the platform element, throwing away any
        // previously generated state.
        Element copy = (Element)pe.cloneNode(true);

        // Old Reason children are dropped so reasons from earlier refreshes do not pile up; each
        // refresh adds at most one.
        Element state = DOMUtils.getChildByTagName(copy, "State");
        DOMUtils.removeChildrenByTagName(state, "Reason");
        Element pmap = DOMUtils.getChildByTagName(copy, "PropertyMap");
        PropertyMap  properties = new PropertyMap(pmap, false);

        //
        // Look up the heartbeat monitor registered for this platform.
        //
        Heartbeat monitor = (Heartbeat)m_platforms.get(platform.getID());

        //
        // The platform status needs to be reported only after a certain "warm-up"
        // time, during which we're not sure.
        //
        int platform_state = WARMING_UP;

        // If the platform was never added or was removed, monitor is null. The update call then
        // throws inside this try, and the catch records a Communication error.
        try
        {
            // Run the ping program on the platform's address
            Runtime runtime = Runtime.getRuntime();
            // _ping ends in a space because Runtime.exec(String) splits on whitespace, so the
            // address becomes its own argument. waitFor blocks until ping exits, which fits
            // isSynchronous returning true.
            Process process = runtime.exec(_ping + platform.getAddress());

            // Put the exit state of ping in a monitor, which in turn then
            // sets the platform state
            try
            {
                monitor.update(process.waitFor() == 0);
            }
            finally
            {
                // closes the process's streams
                process.destroy();
            }

            platform_state = monitor.status();

            // The monitor state machine reports WARMING_UP, RESPONDING
            // or NOT_RESPONDING.
            switch (platform_state)
            {
                case WARMING_UP:            // warming up - mark status unknown

                    m_log.debug("heartbeat monitor is warming-up");

                    Element reason= createReason(document,                    // document
                           -1, -1, -1, -1,                                    // cab/drw/inst/loc
                           "Unknown",                                         // severity ID
                           "PMU",                                             // type
                           "-",                                               // subtype
                           "Discovering platform");                           // reason

                    state.setAttribute("value", "Unknown");
                    state.appendChild(reason);
                    // The severity attribute here is "Unknown", so the property matches the State
                    // value.
                    properties.setProperty("State", reason.getAttribute("severity"));
                    break;

                case RESPONDING:            // platform is pingable
                    m_log.debug("The platform is responding");

                    state.setAttribute("value", "Okay");
                    properties.setProperty("State", "Okay");
                    break;

                case NOT_RESPONDING:            // platform is not pingable

                    m_log.debug("platform is not responding");

                    //
                    // Append a "Reason" object capturing the exit status of ping
                    //
                    reason =  createReason(document,                    // document
                           -1, -1, -1, -1,                              // cab/drw/inst/loc
                           "Warning",                                   // severity ID
                           "PMU",                                       // type
                           "-",                                         // subtype
                           "The platform is not responding");           // reason

                    state.setAttribute("value", "Warning");
                    state.appendChild(reason);
                    properties.setProperty("State", reason.getAttribute("severity"));

                    break;
                default:;
            }

        }
        catch (Exception e)
        {
            m_log.error("Eerror running ping progam", e);

            //
            // Append a "Reason" object capturing the communication error
            //
            Element reason =  createReason(document,                    // document
                   -1, -1, -1, -1,                                    // cab/drw/inst/loc
                   "Error",                                           // severity ID
                   "PMU",                                             // type
                   "-",                                               // subtype
                   "Communication error");                            // reason

            // On this path the State value attribute stays as cloned; only a Reason and the
            // property change. If exec failed, monitor.update was skipped, so the attempt does not
            // count toward warm-up or decay.
            state.appendChild(reason);
            properties.setProperty("State", reason.getAttribute("severity"));
        }

        // Merge the current state into platform's base element
        m_log.debug("calling compareAndUpdate");
        // All edits above were made on the copy, so the live platform element changes only through
        // this call.
        platform.compareAndUpdate(copy);
        m_log.debug("compareAndUpdate completed");

        rt.finish();
    }

    // Create a Reason subtree that goes inside a State subtree.

    Element createReason (Document doc,               // document
                          int cab, int drw,           // cabinet/drawer
                          int inst, int loc,          // instance/locator
                          String severity,            // severity
                          String type,                // type
                          String subtype,             // subtype
                          String text)                // reason
    {
        Element reason = doc.createElement("Reason");

        // -1 means no location and is written as "-".
        reason.setAttribute("cabinet",  (cab  == -1) ? "-" : Integer.toString(cab));
        reason.setAttribute("drawer",   (drw  == -1) ? "-" : Integer.toString(drw));
        reason.setAttribute("instance", (inst == -1) ? "-" : Integer.toString(inst));
        reason.setAttribute("locator",  (loc  == -1) ? "-" : Integer.toString(loc));

        // A null severity becomes "Unknown"; other null strings become empty.
        reason.setAttribute("severity", (severity == null) ? "Unknown" : severity);
        reason.setAttribute("type",     (type     == null) ? "" : type);
        reason.setAttribute("subtype",  (subtype  == null) ? "" : subtype);
        reason.setAttribute("text",     (text     == null) ? "" : text);

        return reason;
    }


    // No-op.

    public void start()
    {
    }


    // No-op.

    public void stop()
    {
    }


    //
    // This is an inner class that defines a simple "up/down"
    // state machine, using some management hysteresis
    // so that a single success/failure is not enough to
    // mark the device up or down.
    //
    final class Heartbeat
    {
        int              nrefresh = 0;
        /**
         * START_VALUE 9 is at least HIGH_WATER 6, so every new monitor starts out responding.
         */
        int              nbeats = START_VALUE;

        // Start in responding state if we're above the high water
        boolean          responding = nbeats >= HIGH_WATER;


        //
        // Update the state of the device, given a particular ping
        // response.
        //
        void
        update(boolean responded)
        {
            // The decay applies before the reply is counted. Steady replies therefore net +1 per 4
            // updates, so the count climbs slowly to MAX_VALUE.
            ++nrefresh;

            // Decrement the number of beats attribute based on how long we've been monitoring.

            if (nrefresh % DECREMENT_PERIOD == 0)
            {
                m_log.debug("decrementing nbeats");
                nbeats -= DECREMENT_VALUE;
                if (nbeats < LOW_WATER)
                    nbeats = LOW_WATER;
            }

            // Increment the number of beats attribute based on the response.

            m_log.debug("responded " + responded);
            if (responded)
                ++nbeats;
            // The cap bounds how long a long-healthy platform takes to go down: 30 beats need 40
            // silent updates to decay to 0.
            if (nbeats >= MAX_VALUE)
                nbeats = MAX_VALUE;
            // nbeats is floored at LOW_WATER, so the state only turns down when the count is
            // exactly 0. Since LOW_WATER < HIGH_WATER, at most one of these two flips happens per
            // update.
            if (responding && nbeats <= LOW_WATER)
                responding = false;
            // Recovery is slow. From 0 at update 12, it takes 15 straight replies (update 27) to
            // reach 6, because every 4th update still takes 3 away.
            if (!responding && nbeats >= HIGH_WATER)
                responding = true;

            m_log.debug("nrefresh " + nrefresh +
                ", nbeats " + nbeats +
                ", responding " + responding);
        }

        //
        // Return our status as an enumerated type.
        //
        int
        status()
        {
            // For the first 11 updates the result is WARMING_UP whatever ping returns. The 12th
            // update ends warm-up.
            if (nrefresh < WARMUP_PERIOD)
                return WARMING_UP;
            else if (responding)
                return RESPONDING;
            else
                return NOT_RESPONDING;
        }
    }
}
