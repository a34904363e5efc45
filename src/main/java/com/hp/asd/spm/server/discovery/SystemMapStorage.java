package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.Constants;
import com.hp.asd.spm.mpmuintf.PlatformStorage;
import com.hp.asd.spm.server.SPMServer;
import com.hp.asd.util.common.DOMUtils;
import com.hp.asd.util.common.DOMWriter;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.soap.SOAPException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the live system map: the SystemMap.xml document, a Platform for each platform element and
 * a Console for each console. Changes are made through amsmgr, which rewrites SystemMap.xml; the
 * file is then read again and merged into the live map, and every change goes to the clients'
 * update queues.
 */
public class SystemMapStorage implements PlatformStorage, SystemMapConfig, Constants {
	static Logger m_log = Logger.getLogger(SystemMapStorage.class);

	private static SystemMapStorage m_instance = null;

	/** The live map; IDs are registered before a Platform is built on one of its elements. */
	Document m_systemMap;
	/** Delay between the refreshes of a synchronous refresher, in ms; 0 turns them off. */
	long m_refreshPeriod = 60000L;

	private DOMFile m_file;
	private UpdateBuilder m_builder = new UpdateBuilder(DOMUtils.newDocument());
	private long m_nextRefreshID = 0;
	private boolean m_started = false;
	private ChangeListener m_changeListener = null;

	private TreeMap m_platforms = new TreeMap();       // platform ID -> Platform
	private TreeMap m_consoles = new TreeMap();        // console ID -> Console
	private TreeMap m_genericConsoles = new TreeMap(); // console ID -> Console
	private ArrayList m_refreshers = new ArrayList();
	private HashMap m_modelRefreshers = new HashMap(); // model -> Refresher

	/**
	 * One console of the map: a platform's (ID "platformId:telnetPort") or a generic one.
	 */
	public static class Console {
		String m_consoleId;
		String m_name;
		String m_otherId = null;
		Element m_element;
		Platform m_platform;

		Console(Element elem, Platform platform) {
			m_element = elem;
			m_platform = platform;
			m_consoleId = elem.getAttribute("ID");
			m_name = getPropertyMap().getProperty("Name");
		}

		PropertyMap getPropertyMap() {
			return new PropertyMap(DOMUtils.getChildByTagName(m_element, "PropertyMap"), false);
		}

		public Element getElement() {
			return m_element;
		}

		public String getAddress() {
			String address = getPropertyMap().getProperty("Address");
			return (address == null && m_platform != null) ? m_platform.getAddress() : address;
		}

		public String getPort() {
			return getPropertyMap().getProperty("Port Number");
		}

		public String getName() {
			return m_name;
		}

		public String getId() {
			return m_consoleId;
		}

		public String getOtherId() {
			return m_otherId;
		}
	}

	private SystemMapStorage() {
		m_file = new DOMFile(resolve(SYSMAPPATH, DEFAULT_SYSMAPPATH).getPath());
		load();
	}

	public static synchronized SystemMapStorage getInstance() {
		if (m_instance == null) {
			m_instance = new SystemMapStorage();
		}
		return m_instance;
	}

	/**
	 * The instance, or null before getInstance created it.
	 */
	public static SystemMapStorage systemMapStorage() {
		return m_instance;
	}

	/**
	 * The AMS directory (systemmap.ams.directory) against which relative paths are resolved.
	 */
	public static File getDirectory() {
		return new File(System.getProperty(SMC_DIRECTORY, DEFAULT_SMCDIRECTORY));
	}

	private static File resolve(String property, String def) {
		File f = new File(System.getProperty(property, def));
		return f.isAbsolute() ? f : new File(getDirectory(), f.getPath());
	}

	/**
	 * The token cmfd takes before a command; it is sent as it is.
	 */
	public static String wrapConsoleName(String name) {
		return name;
	}

	// ------------------------------------------------------------------
	// start and stop
	// ------------------------------------------------------------------

	/**
	 * Reads SystemMap.xml and builds the platforms and consoles.
	 */
	private synchronized void load() {
		m_file.synchronizeFromFile();
		m_systemMap = m_file.getDocument();
		if (m_systemMap == null) {
			throw new IllegalStateException("cannot read " + m_file.getPath());
		}
		Element root = m_systemMap.getDocumentElement();
		DOMUtils.registerAllIds(m_systemMap, "ID");
		Element period = DOMUtils.getChildByTagName(root, "RefreshPeriod");
		if (period != null) {
			m_refreshPeriod = Long.parseLong(period.getAttribute("value")) * 1000L;
		}
		for (Iterator iter = DOMUtils.getChildrenByTagName(root, "Platform"); iter.hasNext();) {
			newPlatform((Element) iter.next());
		}
		for (Iterator iter = DOMUtils.getChildrenByTagName(root, "Console"); iter.hasNext();) {
			newConsole((Element) iter.next(), null);
		}
	}

	/**
	 * Makes and starts the refreshers of Refreshers.xml, then attaches each platform to the one of
	 * its model, and starts the reload listener and the console status polls.
	 */
	public synchronized void start() throws Exception {
		DOMFile refreshers = new DOMFile(resolve(REFRESHERPATH, DEFAULT_REFRESHERPATH).getPath());
		refreshers.synchronizeFromFile();
		Element root = refreshers.getDocument().getDocumentElement();
		for (Iterator iter = DOMUtils.getChildrenByTagName(root, TAG_REFRESHER); iter.hasNext();) {
			Element elem = (Element) iter.next();
			String className = DOMUtils.getChildByTagName(elem, TAG_CLASS).getTextContent().trim();
			Refresher refresher = (Refresher) Class.forName(className).newInstance();
			refresher.init(elem);
			m_refreshers.add(refresher);
			for (Iterator models = DOMUtils.getChildrenByTagName(elem, TAG_MODEL); models.hasNext();) {
				m_modelRefreshers.put(((Element) models.next()).getTextContent().trim(), refresher);
			}
		}
		for (Iterator iter = m_refreshers.iterator(); iter.hasNext();) {
			((Refresher) iter.next()).start();
		}
		m_started = true;
		for (Iterator iter = m_platforms.values().iterator(); iter.hasNext();) {
			attach((Platform) iter.next());
		}
		m_changeListener = new ChangeListener(this);
		m_changeListener.start();
		SPMServer.spmServer().schedule(new ConsoleStatusTask(this), 0);
	}

	public synchronized void stop() {
		m_started = false;
		if (m_changeListener != null) {
			java.net.DatagramSocket socket = m_changeListener.m_socket;
			m_changeListener.signalToStop();
			if (socket != null) {
				// the listener's receive returns on a packet that is not "reload", then its loop ends
				byte[] packet = { 4, 0, 0, 0, 's', 't', 'o', 'p' };
				try {
					socket.send(new java.net.DatagramPacket(packet, packet.length, socket.getLocalAddress(), socket.getLocalPort()));
					m_changeListener.join(1000);
				} catch (Exception e) {
					m_log.warn("stopping the change listener: " + e);
				}
				socket.close();
			}
			m_changeListener = null;
		}
		for (Iterator iter = m_platforms.values().iterator(); iter.hasNext();) {
			((Platform) iter.next()).setRefresher(null);
		}
		for (Iterator iter = m_refreshers.iterator(); iter.hasNext();) {
			((Refresher) iter.next()).stop();
		}
		m_refreshers.clear();
		m_modelRefreshers.clear();
	}

	private void attach(Platform platform) {
		if (m_started) {
			cancelRefresh(platform);
			platform.setRefresher((Refresher) m_modelRefreshers.get(platform.getPropertyMap().getProperty("Model")));
		}
	}

	// ------------------------------------------------------------------
	// the live map
	// ------------------------------------------------------------------

	/**
	 * The whole map; the queue, already subscribed, is emptied and gets the updates that follow.
	 */
	public synchronized Element getSystemMap(UpdateQueue q) {
		q.clear();
		return (Element) m_systemMap.getDocumentElement().cloneNode(true);
	}

	/**
	 * The map as indented text.
	 */
	public synchronized String systemMap() {
		StringWriter sw = new StringWriter();
		DOMWriter writer = new DOMWriter();
		writer.setOutput(sw);
		writer.write(m_systemMap.getDocumentElement().cloneNode(true));
		return sw.toString();
	}

	private Platform newPlatform(Element elem) {
		addStatus(elem);
		Platform platform = new Platform(this, elem, new PropertyMap(DOMUtils.getChildByTagName(elem, "PropertyMap"), false));
		m_platforms.put(platform.getID(), platform);
		for (Iterator iter = DOMUtils.getChildrenByTagName(elem, "Console"); iter.hasNext();) {
			platform.m_consoleList.add(newConsole((Element) iter.next(), platform));
		}
		Element cache = DOMUtils.getChildByTagName(elem, "Cache");
		platform.checkForCacheChange(cache);
		if (cache != null) { // the platform keeps its own copy
			elem.removeChild(cache);
		}
		attach(platform);
		return platform;
	}

	private Console newConsole(Element elem, Platform platform) {
		addStatus(elem);
		Console console = new Console(elem, platform);
		m_consoles.put(console.m_consoleId, console);
		if (platform == null) {
			m_genericConsoles.put(console.m_consoleId, console);
		}
		return console;
	}

	/**
	 * Platforms and consoles carry a Status; it is added to the live map when the file has none.
	 */
	private void addStatus(Element elem) {
		if (DOMUtils.getChildByTagName(elem, "Status") == null) {
			Element status = m_systemMap.createElementNS(elem.getNamespaceURI(), "Status");
			status.setAttribute("ID", elem.getAttribute("ID") + ".status");
			status.setAttribute("value", "Unknown");
			elem.appendChild(status);
			DOMUtils.registerId(status, "ID");
		}
	}

	/**
	 * Reads SystemMap.xml again if it changed and merges it into the live map: new platforms and
	 * consoles are added, changed properties and caches are taken over, and the ones that are gone
	 * are removed.
	 */
	public synchronized void reload() {
		if (!m_file.synchronizeFromFile()) {
			return;
		}
		Element root = m_systemMap.getDocumentElement();
		HashSet seen = new HashSet();
		for (Node node = m_file.getDocument().getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String id = elem.getAttribute("ID");
			if (elem.getTagName().equals("Platform")) {
				seen.add(id);
				Platform platform = (Platform) m_platforms.get(id);
				if (platform == null) {
					fireElementUpdate(newPlatform(importElement(root, elem)).getElement(), CONFIG_UPDATES);
				} else {
					mergePlatform(platform, elem);
				}
			} else if (elem.getTagName().equals("Console")) {
				seen.add(id);
				Console console = (Console) m_genericConsoles.get(id);
				if (console == null) {
					fireElementUpdate(newConsole(importElement(root, elem), null).getElement(), CONFIG_UPDATES);
				} else {
					mergeConsole(console, elem);
				}
			}
		}
		Iterator iter = new ArrayList(m_platforms.values()).iterator();
		while (iter.hasNext()) {
			Platform platform = (Platform) iter.next();
			if (!seen.contains(platform.getID())) {
				removePlatform(platform);
			}
		}
		iter = new ArrayList(m_genericConsoles.values()).iterator();
		while (iter.hasNext()) {
			Console console = (Console) iter.next();
			if (!seen.contains(console.m_consoleId)) {
				removeConsoleElement(console);
			}
		}
	}

	private Element importElement(Element parent, Element elem) {
		Element copy = (Element) m_systemMap.importNode(elem, true);
		parent.appendChild(copy);
		DOMUtils.registerAllIds(copy, "ID");
		return copy;
	}

	private void mergePlatform(Platform platform, Element elem) {
		String model = platform.getPropertyMap().getProperty("Model");
		mergeProperties(platform.getElement(), elem);
		PropertyMap pmap = platform.getPropertyMap();
		platform.m_name = pmap.getProperty("Name");
		platform.m_address = pmap.getProperty("Address");
		HashSet seen = new HashSet();
		for (Iterator iter = DOMUtils.getChildrenByTagName(elem, "Console"); iter.hasNext();) {
			Element consoleElem = (Element) iter.next();
			String id = consoleElem.getAttribute("ID");
			seen.add(id);
			Console console = platform.getConsole(id);
			if (console == null) {
				console = newConsole(importElement(platform.getElement(), consoleElem), platform);
				platform.m_consoleList.add(console);
				fireElementUpdate(console.getElement(), CONFIG_UPDATES);
			} else {
				mergeConsole(console, consoleElem);
			}
		}
		Iterator iter = new ArrayList(platform.m_consoleList).iterator();
		while (iter.hasNext()) {
			Console console = (Console) iter.next();
			if (!seen.contains(console.m_consoleId)) {
				platform.m_consoleList.remove(console);
				removeConsoleElement(console);
			}
		}
		platform.checkForCacheChange(DOMUtils.getChildByTagName(elem, "Cache"));
		String newModel = pmap.getProperty("Model");
		if (newModel == null ? model != null : !newModel.equals(model)) {
			attach(platform);
		}
	}

	private void mergeConsole(Console console, Element elem) {
		mergeProperties(console.m_element, elem);
		console.m_name = console.getPropertyMap().getProperty("Name");
	}

	/**
	 * Takes over the properties of the file's element into the live one.
	 */
	private void mergeProperties(Element live, Element elem) {
		Element livePmap = DOMUtils.getChildByTagName(live, "PropertyMap");
		if (new PropertyMap(livePmap, false).importElement(DOMUtils.getChildByTagName(elem, "PropertyMap"), true)) {
			fireElementUpdate(livePmap, CONFIG_UPDATES);
		}
	}

	private void removePlatform(Platform platform) {
		m_platforms.remove(platform.getID());
		Iterator iter = platform.m_consoleList.iterator();
		while (iter.hasNext()) {
			m_consoles.remove(((Console) iter.next()).m_consoleId);
		}
		platform.setRefresher(null);
		cancelRefresh(platform);
		Element elem = platform.getElement();
		platform.destroy();
		removeElement(elem);
	}

	private void removeConsoleElement(Console console) {
		m_consoles.remove(console.m_consoleId);
		m_genericConsoles.remove(console.m_consoleId);
		removeElement(console.m_element);
	}

	private void removeElement(Element elem) {
		elem.getParentNode().removeChild(elem);
		DOMUtils.unregisterAllIds(elem, "ID");
		fireElementDelete(elem.getAttribute("ID"), CONFIG_UPDATES);
	}

	/**
	 * Sends an ElementUpdate of the element, under its parent's ID, to every subscribed queue.
	 */
	public void fireElementUpdate(Element elem, int cat) {
		Element update;
		synchronized (m_builder) {
			Node parent = elem.getParentNode();
			update = m_builder.updateElement(parent instanceof Element ? ((Element) parent).getAttribute("ID") : "");
			update.appendChild(m_builder.getDocument().importNode(elem, true));
		}
		UpdateQueue.addToSubscribed(update, cat);
	}

	public void fireElementDelete(String id, int cat) {
		Element update;
		synchronized (m_builder) {
			update = m_builder.deleteElement(id);
		}
		UpdateQueue.addToSubscribed(update, cat);
	}

	// ------------------------------------------------------------------
	// lists of the configuration directories
	// ------------------------------------------------------------------

	private static String[] list(String property, String def) {
		String[] names = resolve(property, def).list();
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	public String[] getModels() {
		return list(MODELSPATH, DEFAULT_MODELSPATH);
	}

	public String[] getOstypes() {
		return list(OSTYPESPATH, DEFAULT_OSTYPESPATH);
	}

	/**
	 * A Templates element holding the Template root of each file in the templates directory.
	 */
	public Element getTemplates() {
		Document doc = DOMUtils.newDocument();
		Element templates = doc.createElementNS(SYSTEM_MAP_NS_URI, TAG_TEMPLATE_LIST);
		doc.appendChild(templates);
		File dir = resolve(TEMPLATESPATH, DEFAULT_TEMPLATESPATH);
		String[] names = list(TEMPLATESPATH, DEFAULT_TEMPLATESPATH);
		for (int i = 0; i < names.length; i++) {
			DOMFile file = new DOMFile(dir, names[i]);
			if (file.synchronizeFromFile()) {
				templates.appendChild(doc.importNode(file.getDocument().getDocumentElement(), true));
			}
		}
		return templates;
	}

	// ------------------------------------------------------------------
	// changes through amsmgr
	// ------------------------------------------------------------------

	/**
	 * Runs amsmgr and reads the map again; a failed run is an AmsmgrException.
	 */
	private void amsmgr(int type, String key, String platKey, PropertyMap props) throws AmsmgrException {
		Amsmgr amsmgr = new Amsmgr(type, key, platKey, props);
		int rc = amsmgr.execAndWait();
		if (rc != Amsmgr.SUCCESS) {
			throw new AmsmgrException(rc, amsmgr.errorMsg());
		}
		reload();
	}

	private synchronized void checkName(String name, String oldName) {
		if (name == null || name.equals(oldName)) {
			return;
		}
		if (getNames().contains(name)) {
			throw new NonUniqueNameException("name \"" + name + "\" is already in use");
		}
	}

	private synchronized Platform getPlatform(String platformId) throws SOAPException {
		Platform platform = (Platform) m_platforms.get(platformId);
		if (platform == null) {
			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_CLIENT, "unknown platform " + platformId);
		}
		return platform;
	}

	private synchronized Console getConsole(String consoleId) throws SOAPException {
		Console console = (Console) m_consoles.get(consoleId);
		if (console == null) {
			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_CLIENT, "unknown console " + consoleId);
		}
		return console;
	}

	public void addPlatform(String address, PropertyMap props) throws SOAPException {
		String name = props.getProperty("Name");
		checkName(name, null);
		amsmgr(Amsmgr.ADD_PLATFORM, name == null ? "" : name, null, props); // amsmgr refuses an empty name
	}

	public void setProperties(String platformId, PropertyMap props) throws SOAPException {
		Platform platform = getPlatform(platformId);
		checkName(props.getProperty("Name"), platform.getName());
		amsmgr(Amsmgr.UPDATE_PLATFORM, platform.getName(), null, changes(platform.getElement(), props));
	}

	public void deletePlatform(String platformId) throws SOAPException {
		amsmgr(Amsmgr.REMOVE_PLATFORM, getPlatform(platformId).getName(), null, null);
	}

	public void refreshPlatform(String platformId) throws SOAPException {
		Platform platform = getPlatform(platformId);
		if (platform.m_refresher != null) {
			cancelRefresh(platform);
			platform.refresh(null, 0);
		}
	}

	public void addConsoleGeneric(String name, PropertyMap props) throws SOAPException {
		checkName(name, null);
		amsmgr(Amsmgr.ADD_SYSTEMGENERIC, name, null, props);
	}

	public boolean isMBMConsoleId(String consoleId) {
		Console console = (Console) m_consoles.get(consoleId);
		return console != null && console.m_platform != null;
	}

	public void removeConsole(String consoleId) throws SOAPException {
		amsmgr(Amsmgr.REMOVE_SYSTEM, getConsole(consoleId).m_name, null, null);
	}

	public void setConsoleProperties(String consoleId, PropertyMap props) throws SOAPException {
		Console console = getConsole(consoleId);
		checkName(props.getProperty("Name"), console.m_name);
		amsmgr(Amsmgr.UPDATE_SYSTEM, console.m_name, null, changes(console.m_element, props));
	}

	/**
	 * The given values put onto a copy of the element's properties: its changed() names each value
	 * that differs from the map's, an emptied one too.
	 */
	private static PropertyMap changes(Element elem, PropertyMap props) {
		PropertyMap copy = new PropertyMap(DOMUtils.getChildByTagName(elem, "PropertyMap"), true);
		for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			copy.setProperty(name, props.getProperty(name));
		}
		return copy;
	}

	public String getPlatformID(String consoleId) throws SOAPException {
		return getConsole(consoleId).m_platform.getID();
	}

	// ------------------------------------------------------------------
	// refreshes
	// ------------------------------------------------------------------

	/**
	 * Seconds; a negative period counts as 0, which stops the periodic refreshes. A new period
	 * starts them again at once.
	 */
	public void setAutoRefreshPeriod(long seconds) {
		long old = m_refreshPeriod;
		m_refreshPeriod = Math.max(0, seconds) * 1000L;
		if (m_refreshPeriod != 0 && m_refreshPeriod != old) {
			restartRefreshes(null);
		}
	}

	public long getAutoRefreshPeriod() {
		return m_refreshPeriod / 1000L;
	}

	/**
	 * Thread-safe without the storage's lock, which a platform's lock must not wait for.
	 */
	public long getNextRefreshID() {
		synchronized (m_builder) {
			return m_nextRefreshID++;
		}
	}

	/**
	 * The refreshes of one refreshAll: when the last one ends, the queue gets a CompletedTask.
	 */
	private class RefreshRequest {
		UpdateQueue m_queue;
		String m_id;
		int m_pending;

		RefreshRequest(UpdateQueue queue, String id) {
			m_queue = queue;
			m_id = id;
		}

		synchronized void done() {
			if (--m_pending == 0) {
				Element update;
				synchronized (m_builder) {
					Document doc = m_builder.getDocument();
					update = m_builder.completedTask(m_id, doc.createElementNS(SYSTEM_MAP_NS_URI, TAG_SYSTEM_MAP));
				}
				m_queue.add(update, TASK_UPDATES);
			}
		}
	}

	/**
	 * Refreshes every platform that has a refresher, after reading the map again when discover
	 * is set; returns the request ID of the CompletedTask that follows.
	 */
	public String refreshAll(UpdateQueue q, boolean discover) {
		if (discover) {
			reload();
		}
		RefreshRequest request = new RefreshRequest(q, "refresh" + getNextRefreshID());
		synchronized (request) {
			request.m_pending = 1 + restartRefreshes(request);
		}
		request.done();
		return request.m_id;
	}

	private synchronized int restartRefreshes(RefreshRequest request) {
		int n = 0;
		for (Iterator iter = m_platforms.values().iterator(); iter.hasNext();) {
			Platform platform = (Platform) iter.next();
			if (platform.m_refresher != null && (request != null || platform.m_refresher.isSynchronous())) {
				cancelRefresh(platform);
				platform.refresh(request, 0);
				n++;
			}
		}
		return n;
	}

	/**
	 * Cancels the platform's pending periodic refresh before a new one is scheduled, so that one
	 * chain of refreshes runs and none is left for a removed platform. A refreshAll's task is left
	 * to run, since its request waits for it.
	 */
	private static void cancelRefresh(Platform platform) {
		RefreshTask task = platform.m_refreshTask;
		if (task != null && !(task.m_context instanceof RefreshRequest)) {
			task.cancel();
		}
	}

	/**
	 * Ends a refresh: counts it for its refreshAll, and schedules the platform's next refresh when
	 * it is the platform's newest task.
	 */
	public void cleanupTask(RefreshTask task) {
		if (task.m_context instanceof RefreshRequest) {
			((RefreshRequest) task.m_context).done();
		}
		Platform platform = task.getPlatform();
		synchronized (platform) {
			if (platform.m_refreshTask == task && (m_refreshPeriod > 0 || platform.havingAnap())) {
				platform.scheduleNextRefresh();
			}
		}
	}

	/**
	 * Sets the Status of every console from cmfd's answer and polls again after nextMs.
	 */
	public void refreshConsoleStatus(HashMap status, long nextMs) {
		synchronized (this) {
			if (!m_started) {
				return;
			}
			for (Iterator iter = m_consoles.values().iterator(); iter.hasNext();) {
				Console console = (Console) iter.next();
				String value = (String) status.get(console.m_name);
				Element elem = DOMUtils.getChildByTagName(console.m_element, "Status");
				if (value == null) {
					value = "Unknown";
				}
				if (!value.equals(elem.getAttribute("value"))) {
					elem.setAttribute("value", value);
					fireElementUpdate(elem, STATUS_UPDATES);
				}
			}
		}
		SPMServer.spmServer().schedule(new ConsoleStatusTask(this), nextMs);
	}

	// ------------------------------------------------------------------
	// views for the test servlet
	// ------------------------------------------------------------------

	private synchronized TreeSet getNames() {
		ArrayList names = new ArrayList();
		for (Iterator iter = m_platforms.values().iterator(); iter.hasNext();) {
			names.add(((Platform) iter.next()).getName());
		}
		for (Iterator iter = m_consoles.values().iterator(); iter.hasNext();) {
			names.add(((Console) iter.next()).m_name);
		}
		names.removeAll(java.util.Collections.singleton(null));
		return new TreeSet(names);
	}

	public Iterator namesIterator() {
		return getNames().iterator();
	}

	public synchronized Iterator platformMapIterator() {
		return new TreeMap(m_platforms).entrySet().iterator();
	}

	/**
	 * Entries "address:port" -> Console.
	 */
	public synchronized Iterator consoleMapIterator() {
		TreeMap map = new TreeMap();
		for (Iterator iter = m_consoles.values().iterator(); iter.hasNext();) {
			Console console = (Console) iter.next();
			map.put(console.getAddress() + ":" + console.getPort(), console);
		}
		return map.entrySet().iterator();
	}

	public synchronized Iterator consoleGenericMapIterator() {
		return new TreeMap(m_genericConsoles).entrySet().iterator();
	}
}
