/*
 * Simulates a changing platform. Each refresh measures how long the platform has been tracked.
 * Past fixed ages, it grafts a partition and later a sub-partition from template resources onto a
 * clone of the platform element and passes the clone to compareAndUpdate. After the last age, each
 * element whose tag has a machine loaded from simu-machine.xml may randomly swap its State child
 * for another state of that machine. Start times are kept per platform ID: addPlatform sets them,
 * the first refresh sets them if missing, and removePlatform clears them.
 */
package com.hp.asd.spm.server.simulator;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.server.discovery.DOMFile;
import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.PropertyMap;
import com.hp.asd.spm.server.discovery.RefreshTask;
import com.hp.asd.spm.server.discovery.Refresher;
import com.hp.asd.util.common.DOMUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Refresher that simulates changes on a platform: as the platform
 * ages it gets a partition and a sub-partition added, and afterwards
 * its elements move through the state machines defined in
 * simu-machine.xml.
 */
public class Automated
	implements Refresher, SystemMapConstants
{
	private Document		m_doc;
	private Random			m_random;
	private Logger			m_log;
	/**
	 * Maps a Machine's applyto value (an element tag) to a map from state value to that machine's
	 * State element; filled once by the constructor.
	 */
	private HashMap			m_machineMap;
	/**
	 * Platform ID to the Long millisecond time the platform was first seen; getAge measures
	 * against it.
	 */
	private HashMap			m_platformDateMap;
	private DOMFile			m_file;

	/**
	 * Ages in milliseconds: partition after 20 s, sub-partition after 40 s, random transitions
	 * after 60 s.
	 */
	private static final long	AGE_PARTITION = 20L * 1000;
	private static final long	AGE_SUBPARTITION = 40L * 1000;
	private static final long	AGE_STATEMACHINE = 60L * 1000;
	/**
	 * Separate bits so getFlags can report both at once, e.g. 3 when a Partition and a
	 * SubPartition exist.
	 */
	private static final int	HAS_PART = 1;
	private static final int	HAS_SUBP = 2;

	public Automated() throws FileNotFoundException
	{
		m_log = Logger.getLogger(Automated.class);
		m_doc = DOMUtils.getResourceAsDocument("/resources/simu-machine.xml");
		m_random = new Random(System.currentTimeMillis());
		m_machineMap = new HashMap();
		m_platformDateMap = new HashMap();
		initializeStateMap();
	}

	public void init(Element arg) { }
	
	public boolean isSynchronous() 
	{
		return true;
	}
	
	public boolean isMarvel()
	{
		return false;
	}

	public void addPlatform(Platform p)
	{
		// Re-adding a known platform overwrites its time, so its age starts again from zero.
		m_platformDateMap.put(p.getID(), new Long(System.currentTimeMillis()));
	}
	
	public void removePlatform(Platform p)
	{
		m_platformDateMap.remove(p.getID());
	}

	/**
	 * Returns milliseconds since the platform was first seen. An unknown ID is recorded now and
	 * reported as 0, so a platform never passed to addPlatform waits a full 20 s from its first
	 * refresh.
	 */
	private long getAge(String id)
	{
		Long date = (Long)m_platformDateMap.get(id);
		long diff = 0;
		if (date == null)
		{
			m_platformDateMap.put(id, new Long(System.currentTimeMillis()));
		}
		else
		{
			diff = System.currentTimeMillis() - date;
		}
		return diff;
	}

	private int getFlags(Element elem)
	{
		int flags = 0;
		// getElementsByTagName searches all descendants, so a Partition at any depth sets the
		// flag.
		NodeList list = elem.getElementsByTagName("Partition");
		if (list != null && list.getLength() > 0)
		{
			flags |= HAS_PART;
		}
		list = elem.getElementsByTagName("SubPartition");
		if (list != null && list.getLength() > 0)
		{
			flags |= HAS_SUBP;
		}
		return flags;
	}
	
	public void cacheModified(Platform p, Element changes) { }

	public void refresh(RefreshTask r)
	{
		Platform p = r.getPlatform();
		// Reading the element, deciding and updating happen under the platform's monitor, so they
		// do not interleave with other code locking the same object.
		synchronized (p)
		{
			Element topel = p.getElement();
			long age = getAge(p.getID());
			// Flags are computed once before either creation. At 45 s with neither element
			// present, both branches run in this call and both start from the same topel.
			int flags = getFlags(topel);
			if (age > AGE_PARTITION && (flags & HAS_PART) == 0)
			{
				createPartition(topel, p);
			}
			if (age > AGE_SUBPARTITION && (flags & HAS_SUBP) == 0)
			{
				createSubPartition(topel, p);
			}
			if (age > AGE_STATEMACHINE)
			{
				refreshElement(topel, p);
			}
		}
		// Called after the lock is released, on every path through refresh.
		r.finish();
	}
	
	private void createPartition(Element parent, Platform p)
	{
		Document doc = parent.getOwnerDocument();
		String name = p.getID();
		m_log.info("Simulator adding partition to platform " + name);
		
		// Changes go into a deep clone owned by the same document; the live element is only passed
		// to compareAndUpdate together with the modified copy.
		Element newPlat = (Element)parent.cloneNode(true);

		Document templateDoc = DOMUtils.getResourceAsDocument("/resources/simu-part.xml");
		Element part = templateDoc.getDocumentElement();
	
		// The platform ID is passed as the replacement for the ${id} token in the freshly loaded
		// template.
		p.replaceIds(part, "${id}", name);
		String id = part.getAttribute("ID");

		// The template belongs to another document, so it is imported into the platform's document
		// before it can be appended to the clone.
		Element partition = (Element)doc.importNode(part, true);
		newPlat.appendChild(partition);
		
		p.compareAndUpdate(newPlat);
	}
	
	private void createSubPartition(Element parent, Platform p)
	{
		Document doc = parent.getOwnerDocument();
		String name = p.getID();
		m_log.info("Simulator adding sub-partition to platform " + name);

		Element newPlat = (Element)parent.cloneNode(true);
	
		// The Partition is looked up in the clone, so the sub-partition lands inside the copy that
		// compareAndUpdate receives.
		Element partEl = DOMUtils.getChildByTagName(newPlat, "Partition");

		Document templateDoc = DOMUtils.getResourceAsDocument("/resources/simu-subpart.xml");
		Element subpart = templateDoc.getDocumentElement();

		p.replaceIds(subpart, "${id}", name);
		String id = subpart.getAttribute("ID");

		Element subPartition = (Element)doc.importNode(subpart, true);
		partEl.appendChild(subPartition);
		
		p.compareAndUpdate(newPlat);
	}

	/**
	 * Walks the tree depth-first and handles children before their parent, so each element gets at
	 * most one transition per call. After a transition, the new State is pushed with
	 * updateElement. If the PropertyMap has a State property, that property is set to the new
	 * value and pushed as well.
	 */
	private void refreshElement(Element parent, Platform p)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				refreshElement((Element)n, p);
			}
		}
		Element e = nextEvent(parent);
		if (e != null)
		{
			p.updateElement(e);
			Element pmElement = DOMUtils.getChildByTagName(parent, "PropertyMap");
			PropertyMap pmap = new PropertyMap(pmElement, false);
			if (pmap.getProperty("State") != null)
			{
				pmap.setProperty("State", e.getAttribute("value"));
				p.updateElement(pmElement);
			}
		}
	}

	public void start() { }

	public void stop() { }

	/**
	 * If two Machines share an applyto value, or two States share a value, the later one wins.
	 * With no document or root, the map stays empty and no transitions ever happen.
	 */
	private void initializeStateMap()
	{
		m_machineMap.clear();

		if (m_doc == null)
			return;

		Element root = m_doc.getDocumentElement();
		if (root == null)
			return;

		Iterator iter = DOMUtils.getChildrenByTagName(root, "Machine");
		while (iter.hasNext())
		{
			Element sm = (Element)iter.next();
			HashMap sm_states = new HashMap();

			String appliesTo = sm.getAttribute("applyto");
			m_machineMap.put(appliesTo, sm_states);

			Iterator i2 = DOMUtils.getChildrenByTagName(sm, "State");
			while (i2.hasNext())
			{
				Element st = (Element)i2.next();
				String eval = st.getAttribute("value");
				sm_states.put(eval, st);
			}
		}
	}

	/**
	 * Picks a transition by subtracting weights. A roll of 0 to 99 is reduced by each Event's
	 * chance until the roll falls below one. With events of 30 and 50 and a roll of 62: 62 is not
	 * below 30, leaving 32, which is below 50, so the second event fires. A roll of 85 leaves 5
	 * after both, so nothing changes. Events whose chance does not parse are skipped without
	 * reducing the roll.
	 */
	private Element nextEvent(Element parent)
	{
		String tag = parent.getTagName();

		// Skip Console elements
		if (tag.equals("Console"))
			return null;

		HashMap thisMachine = (HashMap)m_machineMap.get(tag);
		if (thisMachine == null)
			return null;

		Element el = DOMUtils.getChildByTagName(parent, "State");
		if (el == null)
		{
			m_log.warn("Cannot get the state of the " + tag + " with id " + parent.getAttribute("ID"));
			return null;
		}

		// Keep the current state's ID and value for the replacement
		String id = el.getAttribute("ID");
		String st = el.getAttribute("value");

		// The current State's value selects the machine's definition, which lists the outgoing
		// Event elements.
		Element thisState = (Element)thisMachine.get(st);
		if (thisState == null)
		{
			m_log.warn("The " + tag + " with id " + parent.getAttribute("ID") + " is in invalid state \"" + st + "\"");
			return null;
		}

		int chance = m_random.nextInt(100);

		for (Iterator e = DOMUtils.getChildrenByTagName(thisState, "Event"); e.hasNext(); )
		{
			Element transition = (Element)e.next();
			try
			{
				int percent = Integer.parseInt(transition.getAttribute("chance"));
				String toState = transition.getAttribute("toState");
				Element nextState = (Element)thisMachine.get(toState);
				if (chance < percent && nextState != null)
				{
					// We're switching from one state to the next so do it here
					m_log.info(parent.getAttribute("ID") + " : " + st + " --> " + toState);
			
					// Import/clone the node from the definition file
					Element newEl = (Element)el.getOwnerDocument().importNode(nextState, true);
					// Ensure that the node retains its ID and remove Event elements
					newEl = prepareState(newEl, id);
					// Replace the State element with the above and register its ID for updateElement
					parent.replaceChild(newEl, el);
					DOMUtils.registerId(newEl, "ID");
					// Return this to caller.
					return newEl;
				}
				else
				{
					// An Event whose toState is not in the machine still consumes its share of the
					// roll.
					chance -= percent;
				}
			}
			catch (NumberFormatException nfe) { }
			catch (NullPointerException npe) { }
		}

		return null;
	}

	/*
	 * Take this new state which came verbatim from the state
	 * machine and
	 * a) set its ID to the ID of the state it replaces
	 * b) remove Event elements as well as text, CDATA and comment nodes
	 */
	private Element prepareState(Element el, String id)
	{
		el.setAttribute("ID", id);
		Node n = el.getFirstChild();
		while (n != null)
		{
			Node remove = null;
			switch (n.getNodeType())
			{
				case Node.ELEMENT_NODE:
					if ("Event".equals(n.getNodeName()))
					{
						remove = n;
					}
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
				case Node.COMMENT_NODE:
					remove = n;
					break;
			}
			// The next sibling is fetched before removal, because a removed node has no siblings
			// and the walk would stop early.
			n = n.getNextSibling();
			if (remove != null)
			{
				el.removeChild(remove);
			}
		}
		return el;
	}
}
