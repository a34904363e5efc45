/*
 * Keeps one platform's node in the shared DOM system map in step with cache elements reported for
 * it, and schedules its periodic refreshes. compareAndUpdate walks an incoming cache element
 * recursively. It replaces State elements whose value or reasons changed, merges property maps,
 * adds unknown partitions and sub-partitions, and records every id it sees in a presence set;
 * children of the platform missing from that set are then deleted. Each add, update and delete is
 * announced through the storage's fire methods. setRefresher links the platform to a Refresher,
 * which is told of cache changes and, when synchronous, lets scheduleNextRefresh and refresh queue
 * RefreshTasks on the server scheduler.
 */
package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.Constants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.spm.server.SPMSConfig;
import com.hp.asd.spm.server.SPMServer;
import com.hp.asd.util.common.DOMUtils;
import com.hp.asd.util.common.DOMWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The comparison pass shares state across its helper methods through m_presenceSet, m_reasonMap,
 * m_elemState and m_elemConsoleID, so those helpers only make sense when called from
 * compareAndUpdate.
 */
public final class Platform implements PropertyConstants, Constants {
	static Logger m_log = Logger.getLogger(Platform.class);

	protected SystemMapStorage m_storage;
	protected Element m_element;
	protected String m_id;
	protected String m_name;
	protected String m_address;
	protected RefreshTask m_refreshTask = null;
	protected boolean m_haveAnap = false;
	protected int m_port;
	protected boolean m_deleted = false;
	protected boolean m_ismarvel = false;
	protected List m_consoleList;

	Refresher m_refresher = null;
	Document m_doc;

	protected int m_cacheSerial = -1;
	protected Element m_cache;
	HashMap m_reasonMap;
	HashSet m_presenceSet;
	String m_elemState;
	String m_elemConsoleID;
	static boolean logChanges = true;
	static boolean includeXml = false;
	/**
	 * Base delay per partition, used by scheduleNextRefresh after haveAnap has been called.
	 */
	private static long m_pupsDelay;

	static {
		try {
			// A missing property makes Long.valueOf throw NumberFormatException, so the catch
			// below also covers an absent setting.
			m_pupsDelay = Long.valueOf(
					SPMSConfig.spmsConfig().getProperty(
							"spms.platform.wf.pups.delay")).longValue();
		} catch (Exception e) {
			if (m_log != null) {
				m_log.error("Exception caught in static initialization block",
						e);
			} else { // just in case m_log isn't initialized
				System.out
						.println("***** Platform Exception in Static Initialization Block *****");
				System.out.println(e.toString());
			}
			// Eight minutes, 480000 ms.
			m_pupsDelay = 8 * 60 * 1000; // default
		}
	}

	/**
	 * Takes name, address and port from the given property map and the id from the element's ID
	 * attribute. buildReasonMap only finds anything if that id is already registered in the
	 * storage's system map document.
	 */
	protected Platform(final SystemMapStorage storage, final Element elem,
			final PropertyMap pmap) {
		this.m_storage = storage;
		m_element = elem;
		m_name = pmap.getProperty("Name");
		m_address = pmap.getProperty("Address");
		m_id = m_element.getAttribute("ID");
		m_doc = storage.m_systemMap;
		m_reasonMap = new HashMap(27);
		m_presenceSet = new HashSet(27);
		m_consoleList = new LinkedList();
		m_port = -1; // default
		try {
			// A missing or non-numeric "Port Number" is logged and leaves the port at -1;
			// Integer.parseInt also throws NumberFormatException on null.
			m_port = Integer.parseInt(pmap.getProperty("Port Number"));
		} catch (NumberFormatException e) {
			m_log.error(new StringBuffer("port for platform id ").append(m_id)
					.append(" is not numeric").toString());
		}
		buildReasonMap();
	}

	/**
	 * Erase internal references
	 */
	protected void destroy() {
		m_storage = null;
		m_element = null;
		m_refreshTask = null;
		m_doc = null;
	}

	/**
	 * Linear search of m_consoleList by console id; returns null when no console matches.
	 */
	protected SystemMapStorage.Console getConsole(final String id) {
		SystemMapStorage.Console c;
		Iterator iter = m_consoleList.iterator();
		while (iter.hasNext()) {
			c = (SystemMapStorage.Console) iter.next();
			if (c.m_consoleId.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Wraps each console's element in a new ConsoleEvent whose source is this platform, in
	 * m_consoleList order; the returned list is a new one each call.
	 */
	protected List getConsoles() {
		SystemMapStorage.Console c;
		LinkedList l = new LinkedList();
		Iterator iter = m_consoleList.iterator();
		while (iter.hasNext()) {
			c = (SystemMapStorage.Console) iter.next();
			l.add(new ConsoleEvent(this, c.getElement()));
		}
		return l;
	}

	/**
	 * Names come out in m_consoleList order; an empty list yields a zero-length array.
	 */
	public String[] getConsoleNames() {
		SystemMapStorage.Console c;
		ArrayList l = new ArrayList();
		Iterator iter = m_consoleList.iterator();
		while (iter.hasNext()) {
			c = (SystemMapStorage.Console) iter.next();
			l.add(c.m_name);
		}
		return (String[]) l.toArray(new String[0]);
	}

	/**
	 * Detaches from the old refresher before attaching to the new one, so a platform is registered
	 * with at most one refresher through this method. Passing the current refresher does nothing,
	 * and passing null only detaches.
	 */
	protected synchronized void setRefresher(final Refresher refresher) {
		m_log.debug("jmk Platform.setRefresher synchronized method entered");
		m_log.debug(new StringBuffer("Platform.setRefresher(").append(
				(refresher != null ? new StringBuffer("'").append(
						refresher.getClass().getName()).append("'").toString()
						: "null")).append("')").toString());
		if (m_refresher != refresher) {
			m_log.debug("changing refresher");
			if (m_refresher != null) {
				m_log.debug("old refresher not null, removing platform from refresher");
				m_refresher.removePlatform(this);
			}
			m_refresher = refresher;
			if (refresher != null) {
				// Marvel mode is copied from the refresher each time it is attached.
				m_ismarvel = refresher.isMarvel();
				m_log.debug(new StringBuffer("platform.is_marvel=").append(
						m_ismarvel).toString());
				m_log.debug("new refresher not null, adding platform to refresher");
				refresher.addPlatform(this);
				if (refresher.isSynchronous()) { // initial refresh request
					// A synchronous refresher gets a first refresh 250 ms after attachment; later
					// ones come from scheduleNextRefresh.
					refresh(null, 250L);
				}
			}
		} else {
			m_log.debug("NOT changing refresher");
		}
		m_log.debug("jmk Platform.setRefresher synchronized method exiting");
	}

	/**
	 * Compare a cache element to the cache that currently exists (if any) and
	 * replace the current cache if the serials indicate it's an update
	 */
	protected void checkForCacheChange(final Element cache) {
		int serial;

		if (cache == null) {
			if (m_cacheSerial != -1) {
				m_log.info(new StringBuffer("Cache for platform ").append(
						m_name).append(" was removed").toString());
				m_cacheSerial = -1;
				m_cache = null;
				if (m_refresher != null) {
					m_refresher.cacheModified(this, null);
				}
			}
		} else {
			serial = -1;
			try {
				serial = Integer.parseInt(cache.getAttribute("serial"));
			} catch (NumberFormatException e) {
				m_log.error("Cache for platform " + m_name
						+ " has invalid serial "
						+ cache.getAttribute("serial"));
				if (m_cacheSerial != -1) {
					m_cacheSerial = -1;
					m_cache = null;
					if (m_refresher != null) {
						m_refresher.cacheModified(this, null);
					}
				}
				return;
			}
			if (serial > m_cacheSerial) {
				m_log.info(new StringBuffer("Cache for platform ").append(
						m_name).append(" modified with serial ").append(serial)
						.toString());
				m_cacheSerial = serial;
				// Deep-copies the cache into the system map document; later edits to the caller's
				// element do not reach m_cache.
				m_cache = (Element) m_doc.importNode(cache, true);
				if (m_refresher != null) {
					m_refresher.cacheModified(this, m_cache);
				}
			}
		}
	}

	public Element getCache() {
		return m_cache;
	}

	public boolean havingAnap() {
		return m_haveAnap;
	}

	/**
	 * Has an effect only with a synchronous refresher; scheduleNextRefresh consumes and clears the
	 * flag.
	 */
	public void haveAnap() {
		if (m_refresher != null && m_refresher.isSynchronous())
			m_haveAnap = true;
	}

	/**
	 * Does nothing unless a synchronous refresher is attached. Normally the storage's refresh
	 * period is used. After haveAnap, the delay is partitions times m_pupsDelay: three partitions
	 * with the default delay give 3 × 480000 = 1440000 ms, and zero partitions count as one.
	 */
	protected void scheduleNextRefresh() {
		if (m_refresher != null && m_refresher.isSynchronous()) {
			if (! m_haveAnap) {
				refresh(null, m_storage.m_refreshPeriod);
			} else {
				// delay scales with the number of partitions (at least one)
				Element platformElem = m_doc.getElementById(m_id);
				// getElementsByTagName counts every Partition descendant, not only direct
				// children.
				NodeList partitions = platformElem
						.getElementsByTagName("Partition");
				int nparts = partitions.getLength();
				if (nparts < 1) {
					nparts = 1;
				}
				// int times long is computed in long, so large partition counts do not wrap.
				refresh(null, nparts * m_pupsDelay);
				m_haveAnap = false;
			}
		}
	}

	/**
	 * Each call builds a new RefreshTask and m_refreshTask keeps only the latest one; the period
	 * is handed straight to the server scheduler.
	 */
	protected RefreshTask refresh(final Object refresher, final long period) {
		m_log.debug(new StringBuffer("Platform.refresh (").append(refresher)
				.append(", ").append(period).append(")").toString());
		RefreshTask refreshTask;
		m_refreshTask = refreshTask = new RefreshTask(m_storage, this,
				refresher);
		SPMServer.spmServer().schedule(refreshTask, period);
		return refreshTask;
	}

	/**
	 * Rewrites ID and value attributes that begin with oldPrefix, then recurses into child
	 * elements. For example, with oldPrefix "P1" and newPrefix "P2", "P1:3" becomes "P2:3", while
	 * "XP1" is left alone because the match must start at index 0.
	 */
	public void replaceIds(final Element elem, final String oldPrefix,
			final String newPrefix) {
		String s;
		Node child;

		// update the ID attribute if possible
		s = elem.getAttribute("ID");
		if (s != null) {
			if (s.indexOf(oldPrefix) == 0) {
				elem.setAttribute("ID", new StringBuffer(newPrefix).append(
						s.substring(oldPrefix.length())).toString());
			}
		}

		// update the value attribute if possible
		s = elem.getAttribute("value");
		if (s != null) {
			if (s.indexOf(oldPrefix) == 0) {
				elem.setAttribute("value", new StringBuffer(newPrefix).append(
						s.substring(oldPrefix.length())).toString());
			}
		}

		// look for aliases in all sub elements
		for (child = elem.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				replaceIds((Element) child, oldPrefix, newPrefix);
			}
		}
	}

	/**
	 * Maps each Reason under the platform's State, keyed by getReasonID, to its severity.
	 * compareState relies on this map to spot severity changes. Existing keys are overwritten and
	 * nothing is cleared.
	 */
	private void buildReasonMap() {
		Element plat, state;
		Iterator iter;
		Element elem;
		String reasonStr;

		if ((plat = m_doc.getElementById(m_id)) == null)
			return; // paranoia

		if ((state = DOMUtils.getChildByTagName(plat, "State")) == null)
			return; // paranoia

		iter = DOMUtils.getChildrenByTagName(state, "Reason");
		while (iter.hasNext()) {
			elem = (Element) iter.next();
			reasonStr = getReasonID(elem);
			m_reasonMap.put(reasonStr, elem.getAttribute("severity"));
		}
	}

	/**
	 * Returns the id of this <code>Platform</code>.
	 * 
	 * @return id of this Platform.
	 */
	public String getID() {
		return m_id;
	}

	/**
	 * Returns the address of this <code>Platform</code>.
	 * 
	 * @return host name or IP address associated with this Platform.
	 */
	public String getAddress() {
		return m_address;
	}

	/**
	 * Returns the name of this <code>Platform</code>.
	 * 
	 * @return name of this Platform.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns the Element of this <code>Platform</code>
	 */
	public Element getElement() {
		return m_element;
	}

	/**
	 * Returns a map of properties for this <code>Platform</code>.
	 * 
	 * @return <code>Map</code> of properties with names as keys.
	 */
	public PropertyMap getPropertyMap() {
		Element elem;

		// retrieve property map
		elem = DOMUtils.getChildByTagName(m_element, "PropertyMap");
		return new PropertyMap(elem, false);
	}

	/**
	 * A null status is stored as "Unknown". The value is written and STATUS_UPDATES fired only
	 * when it differs, and a platform without a Status child is left unchanged.
	 */
	public void setStatus(String status) {
		Element elem;
		String s;

		if (status == null) {
			status = "Unknown";
		}
		if ((elem = DOMUtils.getChildByTagName(getElement(),
				"Status")) != null) {
			s = elem.getAttribute("value");
			if (s != null && !s.equals(status)) {
				elem.setAttribute("value", status);
				m_storage.fireElementUpdate(elem, STATUS_UPDATES);
			}
		}
	}

	/**
	 * Requires the element's ID to be registered in the system map and the element to be attached
	 * to a parent before listeners are notified. The change is logged before the checks run.
	 */
	public void updateElement(Element effectedElement) {
		String id;

		logChange("Update", effectedElement);
		if ((id = effectedElement.getAttribute("ID")) == null) {
			throw new IllegalArgumentException(
					"elements to be updated must have an id");
		}
		if (m_doc.getElementById(id) == null) {
			throw new IllegalArgumentException("element's id isn't registered");
		}
		if (effectedElement.getParentNode() == null) {
			throw new IllegalArgumentException(
					"elements to be updated must have an id");
		}
		m_storage.fireElementUpdate(effectedElement, STATUS_UPDATES);
	}

	/**
	 * Rejects an id already registered. IDs in the whole subtree are registered after appending
	 * and before firing, so listeners can look up any new node by id.
	 */
	public void addElement(final Element pelement, final Element element) {
		String id;

		logChange("Add", element);
		if ((id = element.getAttribute("ID")) == null) {
			throw new IllegalArgumentException(
					"elements to be updated must have an id");
		}
		if (m_doc.getElementById(id) != null) {
			throw new IllegalArgumentException(new StringBuffer(
					"An element with id ").append(id).append(" already exists")
					.toString());
		}
		pelement.appendChild(element);
		DOMUtils.registerAllIds(element, "ID");
		m_storage.fireElementUpdate(element, STATUS_UPDATES);
	}

	/**
	 * The element must have a parent. Its subtree IDs are unregistered and listeners receive only
	 * the id, read before firing.
	 */
	public void deleteElement(final Element element) {
		String id;

		logChange("Delete", element);
		((Element) element.getParentNode()).removeChild(element);
		DOMUtils.unregisterAllIds(element, "ID");
		id = element.getAttribute("ID");
		m_storage.fireElementDelete(id, STATUS_UPDATES);
	}

	/**
	 * The comparison and the collection of deletions run under the platform's lock. The deletions
	 * themselves run after the lock is released: consoles through an amsmgr removal by console
	 * name, and all other elements through deleteElement.
	 */
	public void compareAndUpdate(final Element cacheElement) {
		LinkedList deleteList = new LinkedList();

		synchronized (this) {
			m_log.debug("jmk Platform.compareAndUpdate synchronized block entered");
			// platform already destroyed?
			if (m_element == null) {
				m_log.debug("jmk Platform.compareAndUpdate m_element null - exiting...");
			} else {
				// seed the presence set with consoles not attached to a
				// partition
				m_presenceSet.clear();
				for (Node child = m_element.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					String name;
					Element consoleElem;
					SystemMapStorage.Console console;
					String id;

					if (child.getNodeType() == Node.ELEMENT_NODE) {
						if ((name = child.getNodeName()).equals("Console")) {
							consoleElem = (Element) child;
							id = consoleElem.getAttribute("ID");
							console = getConsole(id);
							if (console != null && console.m_otherId == null) {
								m_presenceSet.add(id);
							}
						}
					}
				}
				// compare the cacheElement to our existing model
				m_elemState = "Unknown"; // pessimistic (in case of partials)
				m_elemConsoleID = null;
				compareElement(cacheElement);
				if (!m_elemState.equals("Unknown"))
					checkForDeletes(deleteList);

			}
		}
		m_log.debug("jmk Platform.compareAndUpdate synchronized block exited");

		Iterator iter = deleteList.iterator();
		while (iter.hasNext()) {
			Element elem = (Element) iter.next();
			if (elem.getTagName().equals("Console")) {
				String consoleId = elem.getAttribute("ID");
				Element refElemConsole = DOMUtils.getChildByTagName(elem,
						"PropertyMap");
				PropertyMap pmap = new PropertyMap(refElemConsole, false);
				String consoleName = pmap.getProperty("Name");
				Amsmgr amsmgr;
				int rval;

				amsmgr = new Amsmgr(Amsmgr.REMOVE_SYSTEM, consoleName,
						null, null);
				rval = amsmgr.execAndWait();
				// Any exit code other than 0 or 1 is only logged; the console element is not
				// deleted here.
				if (rval != 0 && rval != 1) { // 0 and 1 are accepted
					m_log.error(new StringBuffer("amsmgr rval ").append(rval)
							.append(" msg ").append(amsmgr.errorMsg())
							.toString());
				}
			} else {
				deleteElement(elem);
			}
		}
	}

	/**
	 * Dispatches on tag name. State and PropertyMap handlers return false, so their children are
	 * not walked; every other tag recurses into child elements in document order. That order
	 * matters: a State before a PropertyMap sets the "State" property it writes, and a partition's
	 * checkConsole runs before its own PropertyMap is merged.
	 */
	private void compareElement(final Element element) {
		boolean compareChildren = true;
		String name = element.getTagName();
		Node child;

		if (name.equals("State"))
			compareChildren = compareState(element);
		else if (name.equals("PropertyMap"))
			compareChildren = comparePropertyMap(element);
		else if (name.equals("Partition"))
			compareChildren = comparePartition(element);
		else if (name.equals("SubPartition"))
			compareChildren = compareSubPartition(element);
		else if (name.equals("Console"))
			compareChildren = true;

		if (compareChildren) { // State and PropertyMap children are skipped
			for (child = element.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					compareElement((Element) child);
				}
			}
		}
	}

	/**
	 * Queues direct Partition and Console children that are missing from the presence set. For a
	 * partition that is present, it also queues its missing SubPartitions. An absent partition is
	 * queued whole, and PropertyMap and State children are never queued.
	 */
	private void checkForDeletes(final LinkedList list) {
		String name, nname;
		Element child_elem;
		String id, chId;

		for (Node child = m_element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				nname = child.getNodeName();
				// note that PropertyMap and State cannot be deleted
				// Partitions which exist in the configuration, but not the
				// incoming element
				// are candidates for delete
				if (nname.equals("Partition") || nname.equals("Console")) {
					child_elem = (Element) child;
					id = child_elem.getAttribute("ID");
					if (!m_presenceSet.contains(id)) {
						list.add(child_elem);
					} else {
						if (nname.equals("Partition")) {
							for (Node c = child.getFirstChild(); c != null; c = c
									.getNextSibling()) {
								if (c.getNodeType() == Node.ELEMENT_NODE) {
									if ((name = c.getNodeName()).equals("SubPartition")) {
										child_elem = (Element) c;
										chId = child_elem.getAttribute("ID");
										if (!m_presenceSet.contains(chId)) {
											list.add(child_elem);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Compares against the registered element with the same ID and always returns false, so Reason
	 * children are never walked. A difference is found if the value differs, if the child node
	 * count differs (text nodes included), or if any Reason's severity differs from m_reasonMap;
	 * the loop stops at the first difference.
	 */
	private boolean compareState(final Element element) {
		Element old_elem, parent, new_elem;
		String id;
		boolean differ = false;
		Node child;

		// lookup element in main doc
		id = element.getAttribute("ID");
		old_elem = m_doc.getElementById(id);
		if (old_elem == null) {
			return false;
		}

		// quick test
		if (!old_elem.getAttribute("value").equals(
				element.getAttribute("value")))
			differ = true;
		if (element.getChildNodes().getLength() != old_elem.getChildNodes()
				.getLength())
			differ = true;
		for (child = element.getFirstChild(); child != null && !differ; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().equals("Reason")) {
					Element elem = (Element) child;
					String reasonId = getReasonID(elem);
					String severity = elem.getAttribute("severity");
					String oldSeverity = (String) m_reasonMap.get(reasonId);
					if (oldSeverity == null || !oldSeverity.equals(severity)) {
						differ = true;
					}
				}
			}
		}
		// Recorded whether or not anything changed, so later property maps in this pass get the
		// reported state.
		m_elemState = element.getAttribute("value");
		if (differ) {
			parent = (Element) old_elem.getParentNode();
			new_elem = (Element) m_doc.importNode(element, true);
			// Unregistering before the swap and registering afterwards leaves the ID pointing at
			// the new node. The reason map is then rebuilt from the replaced State.
			DOMUtils.unregisterId(old_elem, "ID");
			parent.replaceChild(new_elem, old_elem);
			DOMUtils.registerId(new_elem, "ID");
			buildReasonMap();
			updateElement(new_elem);
		}
		return false;
	}

	/**
	 * Merges the incoming properties into the registered PropertyMap with the same ID. For
	 * non-console owners it also sets State and, when a console id is active, a hidden Console
	 * property plus hostname, type and description copied from that console's Name, Type and
	 * Description. An update is fired only if the merge changed something or properties were
	 * stripped.
	 */
	private boolean comparePropertyMap(final Element element) {
		Element old_elem;
		PropertyMap pmap;
		Element ref_elem;
		PropertyMap ref_pmap;
		String id;
		boolean differ = false;
		String type;

		// lookup element in main doc
		id = element.getAttribute("ID");
		type = element.getParentNode().getNodeName();
		old_elem = m_doc.getElementById(id);
		if (old_elem == null) {
			return false;
		}

		// merge in incoming elem with current pmap
		pmap = new PropertyMap(old_elem, false);
		pmap.importElement(element, true);

		// The parent tag of the incoming element decides whether console information is injected.
		if (!type.equals("Console")) { // insert these props for non-consoles
			pmap.setProperty("State", m_elemState);
			if (m_elemConsoleID != null) { // if partitions..
				pmap.setProperty("Console", m_elemConsoleID);
				pmap.setHidden("Console", true);
				// also insert information from the referenced attached console
				ref_elem = m_doc.getElementById(m_elemConsoleID);
				if (ref_elem != null) {
					ref_elem = DOMUtils.getChildByTagName(ref_elem,
							"PropertyMap");
					ref_pmap = new PropertyMap(ref_elem, false);
					pmap.put("Operating System Hostname", ref_pmap.get("Name"));
					pmap.put("Operating System Type", ref_pmap.get("Type"));
					pmap.put("Description", ref_pmap
							.get("Description"));
				}
			} else {
				// a partition without a console drops its console properties
				if (type.equals("Partition")) {
					String port = pmap.getProperty("Port Number");
					if (port != null) {
						m_log
								.warn(new StringBuffer("***** id=").append(id)
										.append(" parentType= ").append(type)
										.append(" port=").append(port)
										.toString());
						pmap.remove("Port Number");
						pmap.remove("Console");
						pmap.remove("Operating System Hostname");
						pmap.remove("Operating System Type");
						pmap.remove("Description");
						differ = true;
					}
				}
			}
		}

		// if we didn't change anything in the incoming pmap, no update required
		if (pmap.changed().size() != 0 || differ)
			updateElement(old_elem);
		return false;
	}

	/**
	 * Marks the partition present and sets the active console id. An unregistered partition is
	 * imported and added under the matching parent. Returning true lets its sub-partitions be
	 * visited; if they were just added with it, they are already registered and are not added
	 * twice.
	 */
	private boolean comparePartition(final Element element) {
		String id = element.getAttribute("ID");

		m_presenceSet.add(id);
		checkConsole(element);

		if (m_doc.getElementById(id) == null) {
			addElement(getParent(element),
					(Element) m_doc.importNode(element, true));
		}
		return true; // sub-partitions need to be added as well
	}

	/**
	 * Same steps as comparePartition, one level down.
	 */
	private boolean compareSubPartition(final Element element) {
		String id;

		id = element.getAttribute("ID");
		m_presenceSet.add(id);
		checkConsole(element);

		if (m_doc.getElementById(id) == null) {
			addElement(getParent(element),
					(Element) m_doc.importNode(element, true));
		}
		return true;
	}

	/**
	 * Builds the console id as platform id, colon and telnetPort; for example, "P1" with "2003"
	 * gives "P1:2003". It marks that console present and links it to this partition's ID. An empty
	 * attribute clears the active console id, so the next property map gets no console
	 * information.
	 */
	private void checkConsole(final Element element) {
		String cp = element.getAttribute("telnetPort");
		m_elemConsoleID = null;
		if (cp != null && !cp.equals("")) {
			m_elemConsoleID = new StringBuffer().append(m_id).append(":")
					.append(cp).toString();
			m_presenceSet.add(m_elemConsoleID);
			SystemMapStorage.Console c = getConsole(m_elemConsoleID);
			if (c != null) {
				c.m_otherId = element.getAttribute("ID");
			}
		}
	}

	/**
	 * Maps the incoming element's parent to the system map element with the same ID. The result is
	 * null for a parentless element or an unregistered ID.
	 */
	private Element getParent(final Element element) {
		Element docParent;
		String id;

		Element parent = (Element) element.getParentNode();
		if (parent != null) {
			id = parent.getAttribute("ID");
			docParent = m_doc.getElementById(id);
		} else {
			docParent = null;
		}
		return docParent;
	}

	/**
	 * Colon-joined key of six attribute values, with locator replaced by "-" only when null.
	 * buildReasonMap and compareState must build keys the same way for severities to match. For
	 * example, cabinet "0", drawer "1", instance "2" and locator "A" give "0:1:2:A:2:2".
	 */
	private String getReasonID(final Element elem) {
		String s1, s2, s3, s4, s5;

		s1 = elem.getAttribute("cabinet");
		s2 = elem.getAttribute("drawer");
		s3 = elem.getAttribute("instance");
		s4 = elem.getAttribute("locator");
		if (s4 == null)
			s4 = "-";
		s5 = elem.getAttribute("instance");
		String sideMid = elem.getAttribute("instance");
		return new StringBuffer().append(s1).append(":").append(s2)
				.append(":").append(s3).append(":").append(s4).append(":")
				.append(s5).append(":").append(sideMid).toString();
	}

	/**
	 * Static, so the setting applies to every Platform in the process.
	 */
	public static void setChangeLogging(final boolean enable,
			final boolean includeDetail) {
		logChanges = enable;
		includeXml = includeDetail;
	}

	/**
	 * Builds a single debug message: a line with tag, id and reason, followed by the element's XML
	 * when includeXml is set. Nothing is built when logging of changes is off.
	 */
	private void logChange(final String reason, final Element element) {
		if (logChanges) {
			DOMWriter domWriter;
			PrintWriter pwriter;
			String name, id;
			StringWriter swriter;
			name = element.getTagName();
			id = element.getAttribute("ID");
			swriter = new StringWriter();
			pwriter = new PrintWriter(swriter);
			pwriter.println(new StringBuffer("Element tag=").append(name)
					.append(" id=").append(id).append(": ").append(reason)
					.toString());
			if (includeXml) {
				domWriter = new DOMWriter();
				domWriter.setOutput(pwriter);
				DOMUtils.indent(element, 0, 4);
				domWriter.write(element);
			}
			m_log.debug(swriter.toString());
		}
	}
}
