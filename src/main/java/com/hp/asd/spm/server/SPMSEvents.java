/*
 * Bridges platform events between the EVM event channel, subscribed clients and the AMU, through
 * one lazily created instance. Events arriving from EVM enter through fromEVM, are queued on an
 * SPMSEventsThread, and that thread calls dispatch, which wraps each one in a DOM update and hands
 * it to UpdateQueue subscribers. AMU "Event" elements enter through fromAMU, are renamed and
 * re-prioritised, and are queued on an SPMSEvmPostThread; eventToEvmEvent copies an SPMSEvent's
 * name, priority and variables into an EvmEvent. init must run before either entry point accepts
 * events, and the three worker threads live between init and stop.
 */
package com.hp.asd.spm.server;

import com.compaq.tru64unix.evm.Evm;
import com.compaq.tru64unix.evm.EvmEvent;
import com.compaq.tru64unix.evm.EvmVar;
import com.compaq.tru64unix.evm.EvmVarType;
import com.hp.asd.spm.common.discovery.CategoryConstants;
import com.hp.asd.spm.common.discovery.UpdateConstants;
import com.hp.asd.spm.server.discovery.UpdateBuilder;
import com.hp.asd.spm.server.discovery.UpdateQueue;
import com.hp.asd.spm.server.marvel.MpmuRefresher;
import com.hp.asd.util.common.DOMUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * <p>
 * The SPM Server Events Manager.
 *
 */
public final class SPMSEvents implements
	CategoryConstants, UpdateConstants  
{
    private static final String MODULENAME = "SPM Server Events Manager";

    /**
     * Event names form a dotted hierarchy under "ams"; the listen thread subscribes with the
     * filter "[name ams]", and AMU events are renamed under "ams.amu.platform".
     */
    public static final String EV_NAME_ROOT = "ams";
    public static final String EV_NAME_SPM = EV_NAME_ROOT  + ".spm";
    public static final String EV_NAME_SPM_SERVER = 
					EV_NAME_SPM + ".server";
    public static final String EV_NAME_AMU = EV_NAME_ROOT  + ".amu";
    public static final String EV_NAME_AMU_PLATFORM = 
					EV_NAME_AMU + ".platform";

    /**
     * Every SPMSEvent carries these three variable names; fromEVM rejects an event with more than
     * EV_VAR_NUMAX variables.
     */
    public static final String EV_VAR_NAME_1 = "message";
    public static final String EV_VAR_NAME_2 = "name";
    public static final String EV_VAR_NAME_3 = "otherTS";
    public static final int EV_VAR_NUMAX = 3;

    public static final String EV_TIMESTAMP_FORMAT = "dd-MMM-yyyy HH:mm:ss";
    /**
     * Used by fromEVM to render EVM timestamps, which arrive as seconds, in EV_TIMESTAMP_FORMAT.
     */
    SimpleDateFormat timeStampDF = new SimpleDateFormat(EV_TIMESTAMP_FORMAT);


    /**
     * The single instance returned by spmsEvents(); it is created on first use and never replaced.
     */
    private static SPMSEvents m_SPMSEvents = null;
    private static Logger m_log =
			Logger.getLogger(SPMSEvents.class);
    /**
     * Volatile because the worker threads and the EVM callback read it through the entry methods
     * while init and stop write it.
     */
    private static volatile boolean m_isInitialized = false;

    private SPMSEventsThread    m_eventsThread = null;
    private SPMSEvmListenThread  m_evmListenThread = null;
    private SPMSEvmPostThread   m_evmPostThread = null;

    private Document    	        m_doc = null;
    private UpdateBuilder       m_builder = null;


    /**
     * If DOM setup fails, the error is only logged and m_builder stays null, so each later
     * dispatch throws inside its own try block and logs the failure.
     */
    private SPMSEvents()
    {
        m_log.debug("constructing...");
	m_log.debug("TODO - EvmEvent has many items "
					+ "that we dont use: "
					+ "REPEAT_COUNT, etc ...");
        try {
            m_doc = DOMUtils.newDocument();
            m_builder = new UpdateBuilder(m_doc);
        } catch (Exception ex) {
	    m_log.error("Exception caught in constructor", ex);
        }
    }

    /**
     * Builds the instance on the first call; every later call returns the same object.
     */
    public static SPMSEvents spmsEvents()
    {
        if (m_SPMSEvents == null) {
            m_SPMSEvents = new SPMSEvents();
        }
        return m_SPMSEvents;
    }

    public static boolean isInitialized()
    {
	return m_isInitialized;
    }

    /**
     * Initialize the SPM Server Events Manager.
     *
     */
    public void init()
    {
        String where = "init";
        m_log.info(MODULENAME+" initializing...");

	// A second init is refused, so it never starts duplicate worker threads.
	if (m_isInitialized) {
		m_log.error(MODULENAME +" already initialized");
	 	return;
	}

	// The flag is set only after all three threads have started. If a later start throws, it stays
	// false while the earlier threads keep running until stop() clears them.
	try {
	    m_eventsThread = new SPMSEventsThread();
    	    m_eventsThread.start();

	    m_evmListenThread = new SPMSEvmListenThread();
    	    m_evmListenThread.start();

	    m_evmPostThread = new SPMSEvmPostThread();
    	    m_evmPostThread.start();

	    m_isInitialized = true;
	} catch (Exception ex) {
	    m_log.error("Exception caught in "+ where, ex);
	}
    }

    /**
     * De-Initialize the SPM Server Events Manager.
     *
     */
    public void stop()
    {
        String where = "stop";
        m_log.info("de-initializing...");

	// Stop continues even when init did not finish, so any threads that did start are still
	// stopped.
	if (!m_isInitialized) {
		m_log.warn(MODULENAME +" was not fully initialized");
	}

	// stop sub-threads before our-selves
	if (m_evmPostThread != null) {
		m_evmPostThread.stop();
            	m_evmPostThread = null;
	}
	if (m_evmListenThread != null) {
		m_evmListenThread.stop();
            	m_evmListenThread = null;
	}
	if (m_eventsThread != null) {
		m_eventsThread.stop();
            	m_eventsThread = null;
	}

        m_log.debug(MODULENAME +" de-initialized");

	// After this, fromAMU, fromEVM and dispatch drop their input until init runs again.
	m_isInitialized = false;
    }

    /** 
     * Get a status String for the SPM Server Events.
     *
     */
    public static String getStatusString()
    {
        // For example, before init this yields "SPM Server Events Manager NOT initialized."
        // followed by a newline.
        StringBuffer s = new StringBuffer();
   
        s.append(MODULENAME);
	
	if (! m_isInitialized)
	    s.append(" NOT");
	s.append(" initialized");

 	s.append(".\n");
       
        return s.toString();
    }

    /**
     * Turns an AMU DOM "Event" element into an SPMSEvent and queues it for posting. A null
     * element, another tag, an uninitialised manager or a missing post thread each cause the event
     * to be logged and dropped.
     */
    public void fromAMU(Element event)
    {
	String where = "fromAMU";

	if (event == null) {
		m_log.warn("event " +where +" null" + " - ignored");
		return;
	}

	if (!event.getTagName().equals("Event")) {
		m_log.warn("event " +where +" has invalid tag"
					+ " - ignored");
		return;
	}

        if (!m_isInitialized) {
		m_log.error("event " +where +" - ignored"
			+ " "+ MODULENAME +" NOT"+ " initialized");
		return;
	}

	if (m_evmPostThread == null) {
		m_log.error("event " +where +" - ignored"
			+ " " + "m_evmPostThread null");
		return;
	}

	try {
		String e_description, e_id, e_relatedComponentRef;
		String e_reportingAgentRef, e_severity, e_timeStamp, e_type;
		String e_uniqueTag;
		String e_name = null;

		// DOM getAttribute returns an empty string for an absent attribute, which is why the type
		// test below checks the length as well as null.
		e_description = event.getAttribute("description");
		e_id = event.getAttribute("id");
		e_relatedComponentRef = event.getAttribute(
						"relatedComponentRef");
		e_reportingAgentRef = event.getAttribute(
						"reportingAgentRef");
		e_severity = event.getAttribute("severity");
		e_timeStamp = event.getAttribute("timeStamp");
		e_type = event.getAttribute("type");
		e_uniqueTag = event.getAttribute("uniqueTag");

		// get the <platform name> out of the <platform uuid>
		e_name = MpmuRefresher.getPlatformName(e_id);
		// A platform name such as "node-1" becomes "node_1", because its dashes are replaced with
		// underscores before it is put into the dotted event name.
		if (e_name != null) {
			e_name = e_name.replace('-','_');
		}

		// For a type "Fault" on a platform named "node-1", the result is
		// "ams.amu.platform.node_1.Fault". With no known name and no type, it is
		// "ams.amu.platform.Alert".
		String eventName = EV_NAME_AMU_PLATFORM + "." 
			+ ((e_name != null) ? (e_name + ".") : "")
			+ ((e_type != null && e_type.length() > 0) ? (e_type) : "Alert");

		String ePriority = amuSeverityToPriority(e_severity);
		// The "message" variable carries the AMU timestamp and "name" carries the description. The
		// "otherTS" variable carries the platform name, or the raw id when no name is found.
		String eVarValue1 = e_timeStamp;
		String eVarName1 = EV_VAR_NAME_1;	// "message"
		String eVarValue2 = e_description;	
		String eVarName2 = EV_VAR_NAME_2;	// "name"
		String eVarValue3 = (e_name != null) ? (e_name) : e_id;
		String eVarName3 = EV_VAR_NAME_3;	// "otherTS"

		SPMSEvent spmsEvent = new SPMSEvent(eventName, ePriority,
						eVarValue1, eVarName1,
						eVarValue2, eVarName2,
						eVarValue3, eVarName3,
						e_timeStamp);

		m_evmPostThread.queueEvent(spmsEvent);
	} catch (Exception ex) {
	    m_log.error("Exception caught in "+ where, ex);
	}
    }

    /**
     * Unknown or null severities fall to the default "200", as do "sv-1" and "sv0". "sv-2" gives
     * "100", "sv1" gives "400" and "sv2" gives "600", so higher AMU severities map to larger EVM
     * priorities.
     */
    public String amuSeverityToPriority(String amuSeverity)
    {
	String ePriority = "200";
	if ("sv-2".equals(amuSeverity))
                ePriority = "100";
	if ("sv-1".equals(amuSeverity))
		ePriority = "200";
	if ("sv0".equals(amuSeverity))
		ePriority = "200";
	if ("sv1".equals(amuSeverity))
		ePriority = "400";
	if ("sv2".equals(amuSeverity))
		ePriority = "600";
	return ePriority;
    }

    /**
     * Fills a caller-supplied EvmEvent from an SPMSEvent. A null argument on either side only logs
     * a warning and leaves the EvmEvent untouched.
     */
    public void eventToEvmEvent(SPMSEvent spmsEvent, EvmEvent evmEvent)
    {
	String where = "eventToEvmEvent";

	if (spmsEvent == null) {
		m_log.warn("event " +where +" null" + " - ignored");
		return;
	}

	if (evmEvent == null) {
		m_log.warn("evmEvent " +where +" null" + " - ignored");
		return;
	}

	try {
	   	evmEvent.itemSet(Evm.ITEM_NAME, spmsEvent.eName);
	   	// The priority string is parsed as an Integer. A non-numeric value throws and is caught
	   	// below, so the name is already set but no variables are added.
	   	evmEvent.itemSet(Evm.ITEM_PRIORITY,
						new Integer(spmsEvent.ePriority));

		// Each variable is added only when its name is non-null, so a pair with a null name is
		// left out of the EvmEvent.
		if (spmsEvent.eVarName1 != null) {
		    evmEvent.varSet(new EvmVar(spmsEvent.eVarName1,
						spmsEvent.eVarValue1));
		}

		if (spmsEvent.eVarName2 != null) {
		    evmEvent.varSet(new EvmVar(spmsEvent.eVarName2,
						spmsEvent.eVarValue2));
	    	}

		if (spmsEvent.eVarName3 != null) {
		    evmEvent.varSet(new EvmVar(spmsEvent.eVarName3,
						spmsEvent.eVarValue3));
                }
	} catch (Exception ex) {
	    m_log.error("Exception caught in "+ where, ex);
	}

    }

    /**
     * Called from the EVM callback on the listen thread. It reads name, priority and timestamp
     * items and up to three string variables, then queues an SPMSEvent for the events thread.
     * Anything rejected here is logged and never dispatched.
     */
    public void fromEVM(EvmEvent evmEvent)
    {
	String where = "fromEVM";

	if (evmEvent == null) {
		m_log.warn("event " +where +" null" + " - ignored");
		return;
	}

        if (!m_isInitialized) {
		m_log.error("event " +where +" - ignored"
			+ " "+ MODULENAME +" NOT"+ " initialized");
		return;
	}

	if (m_eventsThread == null) {
		m_log.error("event " +where +" - ignored"
			+ " " + "m_eventsThread null");
		return;
	}

	try {
		Object timeStampItem, priorityItem, nameItem;

		priorityItem = null;
	   	nameItem = evmEvent.itemGet(Evm.ITEM_NAME);
		String eName = nameItem.toString();
	   	priorityItem = evmEvent.itemGet(Evm.ITEM_PRIORITY);
		String ePriority = priorityItem.toString();
	   	timeStampItem = evmEvent.itemGet(Evm.ITEM_TIMESTAMP);
		String eTimeStamp = timeStampItem.toString();

		// translate eTimeStamp from seconds to EV_TIMESTAMP_FORMAT
		eTimeStamp = timeStampDF.format(
				new Date(
					(new Long(eTimeStamp)
				).longValue()
			    * (long) 1000)		// SECS to MSECS
		);

		// A timestamp item of "60", for example, became 60000 ms before formatting. These values
		// stay null only on the rejection paths below, and those paths queue nothing.
		String eVarValue1 = null;
		String eVarValue2 = null;	
		String eVarValue3 = null;

		String[] varList = evmEvent.varListGet();
		// A null list, or one with more than three names, is logged and no event is queued.
		if (varList == null) {
			m_log.error("EvmEvent, varList null");
		}
		else if (varList.length < 0 || varList.length > EV_VAR_NUMAX) {
			m_log.error("EvmEvent, varList invalid"
					+ varList.length);
		} else {
			// Placeholder defaults such as "$message" remain for any expected variable the EVM
			// event does not carry.
			eVarValue1 = "$" + EV_VAR_NAME_1;	// "$message"
			eVarValue2 = "$" + EV_VAR_NAME_2;	// "$name"
			eVarValue3 = "$" + EV_VAR_NAME_3;	// "$otherTS"
		   	for (int i = 0; i < varList.length; i++) {
			    	EvmVarType evmVarType =
					evmEvent.varGetType(varList[i]);
			    	// A variable of invalid or non-string type is skipped, so the placeholder for
			    	// that name is kept.
			    	if (!evmVarType.isValid()) {
				    	m_log.error("EvmEvent, varType for "
				    		+ "\""+ varList[i] +"\""
						+ " invalid");
				    	continue;
			    	}
			    	if (!evmVarType.equals(Evm.TYPE_STRING)) {
				    	m_log.error("EvmEvent, varType of "
				    		+ "\""
							+ evmVarType.toString()
						+ "\""
						+ " for "
				    		+ "\""+ varList[i] +"\""
						+ " invalid");
				    	continue;
			    	}
			    	// Only the three known names are copied; any other variable is logged with its
			    	// value and otherwise ignored.
			    	if (EV_VAR_NAME_1.equals(varList[i]))
				    	eVarValue1 = evmEvent.varGetString(varList[i]);
			    	else if (EV_VAR_NAME_2.equals(varList[i]))
				    	eVarValue2 = evmEvent.varGetString(varList[i]);
			    	else if (EV_VAR_NAME_3.equals(varList[i]))
				    	eVarValue3 = evmEvent.varGetString(varList[i]);
			    	else
                            m_log.warn(where +" unknown event var name, value: "
				    		+ varList[i] 
						+ ", "
						+ evmEvent.varGetString(varList[i]));
			}

			SPMSEvent spmsEvent = new SPMSEvent(eName, ePriority,
						eTimeStamp,
						EV_VAR_NAME_1, eVarValue1,
						EV_VAR_NAME_2, eVarValue2,
						EV_VAR_NAME_3, eVarValue3);

			// Queuing hands the event to SPMSEventsThread, whose runWork later calls dispatch on
			// its own thread, so the callback returns without waiting.
			m_eventsThread.queueEvent(spmsEvent);
		}
	} catch (Exception ex) {
	    m_log.error("Exception caught in "+ where, ex);
	}
    }

    /**
     * Invoked by SPMSEventsThread.runWork for each dequeued event. It builds an event node from
     * the event's name and value via m_builder and publishes it to UpdateQueue subscribers.
     */
    public void dispatch(SPMSEvent event)
    {
	String where = "dispatch";

	if (event == null) {
		m_log.warn("event " +where +" null" + " - ignored");
		return;
	}

        if (!m_isInitialized) {
		m_log.error("event " +where +" - ignored"
				+ " "+ MODULENAME +" NOT"+" initialized");
		return;
	}

	try {
		Element event_node;

                String fullEventName = event.eName;
                String eventValue = event.toValue();

		event_node = m_builder.event(fullEventName, eventValue);

		// 16 is the event category
		UpdateQueue.addToSubscribed(event_node, EVENT_UPDATES);
	} catch (Exception ex) {
	    m_log.error("Exception caught in "+ where, ex);
	}
    }
}
