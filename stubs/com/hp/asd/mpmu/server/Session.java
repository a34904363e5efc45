/* Stand-in for the MPMU server API (com.hp.asd.mpmu.server): a client session. It serves marvel
 * models and events from data files in <ams>/data/mpmu/ (see Server), everything read from the
 * files, nothing made up:
 *   <id>.xml         one marvel: root <Marvel id="<id>" pmuAddress=... [name, state, ...]> in the
 *                    namespace http://schemas.amsd.com/mpmu/marvel/general, whose children
 *                    <Physical id>, <Environment id> and <Logical id> are the views "physical",
 *                    "environment" and "logical". Elements below them should carry unique ids;
 *                    an element without one counts as content of its parent.
 *   <id>.events.xml  <Events> with <Event .../> children: the view "events".
 * Files are re-read when their time stamp or size changes. Changes reach the client as update
 * packets <UpdatePacket packetID="n"> (n counts up from 1) holding ElementDelete elementID,
 * AttributeUpdate parentElementID name value, AttributeDelete parentElementID name and
 * ElementUpdate parentElementID (wrapping the element) children, in that order for each change,
 * for the client's <Marvels id="MVS"> model; an events packet holds the new Event elements, each
 * sent once per session. A vanished model file is reported once as state="removed" on the Marvel. */
package com.hp.asd.mpmu.server;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Session
{
    private static final String MARVEL_NS = "http://schemas.amsd.com/mpmu/marvel/general";
    private static final String MODEL_ROOT_ID = "MVS";
    private static final String EVENTS_VIEW = "events";
    private static final String EVENTS_SUFFIX = ".events.xml";
    private static final String REMOVED = "removed";
    /** view name, element name in the model file */
    private static final String[][] VIEWS = {
        { "physical", "Physical" }, { "environment", "Environment" }, { "logical", "Logical" } };

    private static Logger m_log = Logger.getLogger(Session.class);

    private DocumentBuilder m_builder;
    private boolean m_loggedOn = false;
    private long m_nextPacketID = 1;
    /** the packet not yet handed out, if any */
    private LinkedList m_queue = new LinkedList();
    /** the packet handed out last and not yet acknowledged */
    private Element m_pending = null;
    /** File -> Loaded */
    private Map m_files = new HashMap();
    /** marvel id -> Model, for marvels with at least one subscribed model view */
    private Map m_models = new LinkedHashMap();
    /** marvel id -> EventFeed */
    private Map m_events = new LinkedHashMap();

    private static class Loaded
    {
        long mtime;
        long length;
        Document doc;
    }

    private static class Model
    {
        String id;
        /** the parsed Marvel element last compared */
        Element root = null;
        /** the Marvel element (attributes only) as the client has it; null until sent */
        Element shell = null;
        /** subscribed view -> view element last sent, null until sent */
        Map views = new LinkedHashMap();
    }

    private static class EventFeed
    {
        String id;
        boolean subscribed;
        Document doc = null;
        /** keys of the events already sent; kept until Logoff */
        HashSet sent = new HashSet();
    }

    public Session()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        try {
            m_builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("no XML parser: " + e.getMessage());
        }
    }

    public synchronized void TrustedLogon()
    {
        if (!Server.isStarted())
            throw new IllegalStateException("MPMU server not started");
        m_loggedOn = true;
    }

    public synchronized void Logoff()
    {
        m_loggedOn = false;
        m_queue.clear();
        m_pending = null;
        m_files.clear();
        m_models.clear();
        m_events.clear();
    }

    /**
     * Returns &lt;MarvelList&gt; with one &lt;Marvel id pmuAddress [name]/&gt; per readable model
     * file whose root is a Marvel with the file's id.
     */
    public synchronized Element GetMarvelList()
    {
        checkLoggedOn();
        Document doc = m_builder.newDocument();
        Element list = doc.createElementNS(MARVEL_NS, "MarvelList");
        doc.appendChild(list);
        File[] files = Server.getDataDirectory().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (!name.endsWith(".xml") || name.endsWith(EVENTS_SUFFIX))
                    continue;
                String id = name.substring(0, name.length() - 4);
                Element marvel = readMarvel(id);
                if (marvel != null) {
                    Element entry = doc.createElementNS(MARVEL_NS, "Marvel");
                    entry.setAttribute("id", id);
                    entry.setAttribute("pmuAddress", marvel.getAttribute("pmuAddress"));
                    if (marvel.hasAttribute("name"))
                        entry.setAttribute("name", marvel.getAttribute("name"));
                    list.appendChild(entry);
                }
            }
        }
        return list;
    }

    /**
     * A new model view is sent whole with the next packet, preceded by the Marvel element itself
     * if the client does not have it yet. That packet is made when the client next asks, so views
     * subscribed together arrive in one packet. Subscribing twice changes nothing.
     */
    public synchronized void Subscribe(String id, String view)
    {
        checkLoggedOn();
        if (EVENTS_VIEW.equals(view)) {
            EventFeed feed = (EventFeed) m_events.get(id);
            if (feed == null) {
                feed = new EventFeed();
                feed.id = id;
                m_events.put(id, feed);
            }
            feed.subscribed = true;
        } else {
            viewTag(view);
            Model m = (Model) m_models.get(id);
            if (m == null) {
                m = new Model();
                m.id = id;
                m_models.put(id, m);
            }
            if (!m.views.containsKey(view))
                m.views.put(view, null);
        }
    }

    /**
     * Sends nothing. Once no model view of a marvel is left, the session forgets what the client
     * had of it, so a new subscription starts with the whole Marvel again.
     */
    public synchronized void Unsubscribe(String id, String view)
    {
        checkLoggedOn();
        if (EVENTS_VIEW.equals(view)) {
            EventFeed feed = (EventFeed) m_events.get(id);
            if (feed != null)
                feed.subscribed = false;
        } else {
            viewTag(view);
            Model m = (Model) m_models.get(id);
            if (m != null) {
                m.views.remove(view);
                if (m.views.isEmpty())
                    m_models.remove(id);
            }
        }
    }

    /**
     * Re-sends a subscribed model view whole (after re-reading its file), or sends any new events;
     * does nothing for a view that is not subscribed.
     */
    public synchronized void Update(String id, String view)
    {
        checkLoggedOn();
        Element packet = newPacket();
        if (EVENTS_VIEW.equals(view)) {
            EventFeed feed = (EventFeed) m_events.get(id);
            if (feed != null && feed.subscribed)
                pollEvents(feed, packet);
        } else {
            viewTag(view);
            Model m = (Model) m_models.get(id);
            if (m != null && m.views.containsKey(view))
                pollModel(m, packet, view);
        }
        queue(packet);
    }

    /**
     * Looks at the data files first, so a change made to them since the last call is reported.
     */
    public synchronized boolean IsUpdatePacketAvailable()
    {
        checkLoggedOn();
        poll();
        return m_pending != null || !m_queue.isEmpty();
    }

    /**
     * Returns the unacknowledged packet again, else the next one, else null.
     */
    public synchronized Element GetUpdatePacket()
    {
        checkLoggedOn();
        if (m_pending == null) {
            if (m_queue.isEmpty())
                poll();
            if (!m_queue.isEmpty())
                m_pending = (Element) m_queue.removeFirst();
        }
        return m_pending;
    }

    /**
     * Frees the packet handed out last if packetID is its id; any other id is ignored.
     */
    public synchronized void AcknowledgeUpdatePacket(String packetID)
    {
        checkLoggedOn();
        if (m_pending != null && m_pending.getAttribute("packetID").equals(packetID))
            m_pending = null;
        else
            m_log.debug("acknowledge of packet " + packetID + " which is not pending");
    }

    //-- internals

    private void checkLoggedOn()
    {
        if (!m_loggedOn)
            throw new IllegalStateException("MPMU session not logged on");
    }

    private static String viewTag(String view)
    {
        for (int i = 0; i < VIEWS.length; i++) {
            if (VIEWS[i][0].equals(view))
                return VIEWS[i][1];
        }
        throw new IllegalArgumentException("unknown view " + view);
    }

    private static File modelFile(String id)
    {
        return new File(Server.getDataDirectory(), id + ".xml");
    }

    private static File eventsFile(String id)
    {
        return new File(Server.getDataDirectory(), id + EVENTS_SUFFIX);
    }

    /**
     * The parsed file, parsed again only when its time stamp or size changed; null if the file
     * is missing or unreadable.
     */
    private Document load(File f)
    {
        if (!f.isFile()) {
            m_files.remove(f);
            return null;
        }
        long mtime = f.lastModified();
        long length = f.length();
        Loaded l = (Loaded) m_files.get(f);
        if (l == null || l.mtime != mtime || l.length != length) {
            l = new Loaded();
            l.mtime = mtime;
            l.length = length;
            try {
                l.doc = m_builder.parse(f);
                stripWhitespace(l.doc.getDocumentElement());
            } catch (Exception e) {
                m_log.error("cannot read " + f + ": " + e.getMessage());
                l.doc = null;
            }
            m_files.put(f, l);
        }
        return l.doc;
    }

    /**
     * Drops whitespace-only text, so indentation in the files does not reach the client's model.
     */
    private static void stripWhitespace(Node parent)
    {
        Node n = parent.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)
                parent.removeChild(n);
            else if (n.getNodeType() == Node.ELEMENT_NODE)
                stripWhitespace(n);
            n = next;
        }
    }

    /**
     * The Marvel root of the model file for id, or null.
     */
    private Element readMarvel(String id)
    {
        Document doc = load(modelFile(id));
        if (doc == null)
            return null;
        Element root = doc.getDocumentElement();
        if (!"Marvel".equals(localName(root)) || !MARVEL_NS.equals(root.getNamespaceURI())
            || !id.equals(root.getAttribute("id"))) {
            m_log.debug("file " + modelFile(id) + " does not hold <Marvel id=\"" + id + "\">");
            return null;
        }
        return root;
    }

    private void poll()
    {
        Element packet = newPacket();
        for (Iterator it = m_models.values().iterator(); it.hasNext(); )
            pollModel((Model) it.next(), packet, null);
        for (Iterator it = m_events.values().iterator(); it.hasNext(); ) {
            EventFeed feed = (EventFeed) it.next();
            if (feed.subscribed)
                pollEvents(feed, packet);
        }
        queue(packet);
    }

    /**
     * Adds to packet what changed in one marvel's file since the last call, or, for fullView, that
     * view whole.
     */
    private void pollModel(Model m, Element packet, String fullView)
    {
        Document doc = packet.getOwnerDocument();
        if (!modelFile(m.id).isFile()) {
            if (m.shell != null && !REMOVED.equals(m.shell.getAttribute("state"))) {
                m.shell.setAttribute("state", REMOVED);
                packet.appendChild(attributeOp(doc, "AttributeUpdate", m.id, "state", REMOVED));
            }
            return;
        }
        Element root = readMarvel(m.id);
        if (root == null)
            return;   // unreadable for now: the client keeps what it has
        boolean unsent = m.views.containsValue(null);
        if (root == m.root && fullView == null && !unsent)
            return;

        DocumentFragment deletes = doc.createDocumentFragment();
        DocumentFragment others = doc.createDocumentFragment();
        if (m.shell == null)
            others.appendChild(elementUpdate(doc, MODEL_ROOT_ID, root, false));
        else
            diffAttributes(m.shell, root, others);
        m.shell = (Element) root.cloneNode(false);
        m.root = root;

        for (Iterator it = m.views.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String view = (String) entry.getKey();
            Element was = (Element) entry.getValue();
            Element now = childElement(root, viewTag(view));
            if (now != null && now.getAttribute("id").length() == 0) {
                m_log.warn("view " + view + " of marvel " + m.id + " has no id; not sent");
                now = null;
            }
            if (now != null && (was == null || view.equals(fullView)))
                others.appendChild(elementUpdate(doc, m.id, now, true));
            else
                diff(was, now, m.id, deletes, others);
            entry.setValue(now);
        }
        packet.appendChild(deletes);
        packet.appendChild(others);
    }

    /**
     * Compares two versions of an element with ids, adding ElementDelete ops to deletes and all
     * other ops to others. An element whose content without ids changed is sent whole.
     */
    private void diff(Element was, Element now, String parentId, Node deletes, Node others)
    {
        Document doc = deletes.getOwnerDocument();
        if (now == null) {
            if (was != null)
                deletes.appendChild(elementDelete(doc, was.getAttribute("id")));
            return;
        }
        if (was == null) {
            others.appendChild(elementUpdate(doc, parentId, now, true));
            return;
        }
        String id = now.getAttribute("id");
        if (!id.equals(was.getAttribute("id")) || !localName(was).equals(localName(now))
            || !sameContent(was, now)) {
            if (!id.equals(was.getAttribute("id")))
                deletes.appendChild(elementDelete(doc, was.getAttribute("id")));
            others.appendChild(elementUpdate(doc, parentId, now, true));
            return;
        }
        diffAttributes(was, now, others);
        Map wasKids = childrenWithId(was);
        Map nowKids = childrenWithId(now);
        for (Iterator it = nowKids.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            diff((Element) wasKids.get(entry.getKey()), (Element) entry.getValue(), id, deletes,
                 others);
        }
        for (Iterator it = wasKids.keySet().iterator(); it.hasNext(); ) {
            String kid = (String) it.next();
            if (!nowKids.containsKey(kid))
                deletes.appendChild(elementDelete(doc, kid));
        }
    }

    private void diffAttributes(Element was, Element now, Node others)
    {
        Document doc = others.getOwnerDocument();
        String id = now.getAttribute("id");
        NamedNodeMap attrs = now.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (isPlainAttribute(name)
                && (!was.hasAttribute(name) || !was.getAttribute(name).equals(a.getValue())))
                others.appendChild(attributeOp(doc, "AttributeUpdate", id, name, a.getValue()));
        }
        attrs = was.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = ((Attr) attrs.item(i)).getName();
            if (isPlainAttribute(name) && !now.hasAttribute(name))
                others.appendChild(attributeOp(doc, "AttributeDelete", id, name, null));
        }
    }

    private static boolean isPlainAttribute(String name)
    {
        return !name.equals("id") && !name.equals("xmlns") && !name.startsWith("xmlns:");
    }

    /**
     * Compares the children that are not elements with ids.
     */
    private static boolean sameContent(Element was, Element now)
    {
        List a = content(was);
        List b = content(now);
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++) {
            if (!((Node) a.get(i)).isEqualNode((Node) b.get(i)))
                return false;
        }
        return true;
    }

    private static List content(Element e)
    {
        List list = new LinkedList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) n).getAttribute("id").length() == 0)
                    list.add(n);
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                list.add(n);
            }
        }
        return list;
    }

    private static Map childrenWithId(Element e)
    {
        Map map = new LinkedHashMap();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String id = ((Element) n).getAttribute("id");
                if (id.length() > 0)
                    map.put(id, n);
            }
        }
        return map;
    }

    /**
     * Adds the Event elements of the events file not sent before.
     */
    private void pollEvents(EventFeed feed, Element packet)
    {
        Document doc = load(eventsFile(feed.id));
        if (doc == null || doc == feed.doc)
            return;
        feed.doc = doc;
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null;
             n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "Event".equals(localName(n))) {
                Element event = (Element) n;
                String key = event.getAttribute("uniqueTag");
                if (key.length() == 0)
                    key = event.getAttribute("id") + "|" + event.getAttribute("timeStamp") + "|"
                          + event.getAttribute("description");
                if (feed.sent.add(key))
                    packet.appendChild(packet.getOwnerDocument().importNode(event, true));
            }
        }
    }

    private Element newPacket()
    {
        Document doc = m_builder.newDocument();
        Element packet = doc.createElementNS(null, "UpdatePacket");
        doc.appendChild(packet);
        return packet;
    }

    /**
     * At most one packet waits to be fetched: a new update joins the one waiting.
     */
    private void queue(Element packet)
    {
        if (!packet.hasChildNodes())
            return;
        if (!m_queue.isEmpty()) {
            Element waiting = (Element) m_queue.getLast();
            for (Node n = packet.getFirstChild(); n != null; n = n.getNextSibling())
                waiting.appendChild(waiting.getOwnerDocument().importNode(n, true));
            return;
        }
        packet.setAttribute("packetID", Long.toString(m_nextPacketID++));
        m_queue.add(packet);
    }

    private static Element elementUpdate(Document doc, String parentId, Element content,
                                         boolean deep)
    {
        Element op = doc.createElementNS(null, "ElementUpdate");
        op.setAttribute("parentElementID", parentId);
        op.appendChild(doc.importNode(content, deep));
        return op;
    }

    private static Element elementDelete(Document doc, String id)
    {
        Element op = doc.createElementNS(null, "ElementDelete");
        op.setAttribute("elementID", id);
        return op;
    }

    private static Element attributeOp(Document doc, String tag, String parentId, String name,
                                       String value)
    {
        Element op = doc.createElementNS(null, tag);
        op.setAttribute("parentElementID", parentId);
        op.setAttribute("name", name);
        if (value != null)
            op.setAttribute("value", value);
        return op;
    }

    private static Element childElement(Element parent, String localName)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(n)))
                return (Element) n;
        }
        return null;
    }

    private static String localName(Node n)
    {
        return (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
    }
}
