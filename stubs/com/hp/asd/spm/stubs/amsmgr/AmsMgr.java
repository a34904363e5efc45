/*
 * Stand-in for the manager command bin/amsmgr that server/discovery/Amsmgr.java and
 * server/ParameterFile.java run as a child process. It edits <dir>/config/SystemMap.xml (dir is the
 * system property systemmap.ams.directory) for the add, update and remove forms, and reads or
 * rewrites one KEY=VALUE line of a plain config file for the -config forms.
 *
 * Exit codes: 0 done (stdout: the new ID on an add, the value on -get, else nothing),
 * 1 the named platform, console or file does not exist, 2 bad request (usage, unknown option, bad
 * flag, missing or duplicate name), 3 read or write failure. Messages go to stderr.
 */
package com.hp.asd.spm.stubs.amsmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AmsMgr
{
    /** Property options and the Property names they set, in the order an add writes them. */
    static final String[][] OPTS = {
        {"-comment", "Description"}, {"-addr", "Address"}, {"-model", "Model"},
        {"-template", "Template"}, {"-port", "Port Number"}, {"-type", "Type"},
        {"-enable", "Enable"}, {"-logging", "Logging Enabled"}, {"-events", "Events Enabled"},
        {"-auth", "Auth Enabled"}, {"-evfile", "Event File"}, {"-first_ts_port", "First TS Port"},
        {"-last_ts_port", "Last TS Port"}, {"-mport", "Mapped Port"}};
    static final String FLAGS = " -enable -logging -events -auth ";

    static final int NOT_FOUND = 1, BAD_REQUEST = 2, IO_ERROR = 3;

    static class Failure extends Exception
    {
        int m_rc;
        Failure(int rc, String msg) { super(msg); m_rc = rc; }
    }

    File m_dir;
    File m_xml;
    Document m_doc;
    Element m_root;
    String m_out = "";

    public static void main(String[] args)
    {
        int rc = 0;
        try {
            AmsMgr mgr = new AmsMgr();
            mgr.run(args);
            System.out.print(mgr.m_out);
            System.out.flush();
        } catch (Failure f) {
            System.err.println("amsmgr: " + f.getMessage());
            rc = f.m_rc;
        } catch (Exception e) {
            System.err.println("amsmgr: " + e);
            rc = IO_ERROR;
        }
        System.exit(rc);
    }

    static Failure bad(String msg) { return new Failure(BAD_REQUEST, msg); }

    static String value(String[] args, int i) throws Failure
    {
        if (i >= args.length) throw bad(args[i - 1] + " needs a value");
        return args[i];
    }

    void run(String[] args) throws Exception
    {
        m_dir = new File(System.getProperty("systemmap.ams.directory", "/usr/opt/ams"));
        m_xml = new File(m_dir, "config/SystemMap.xml");
        String verb = null, object = null, name = null, newname = null;
        String config = null, get = null, set = null;
        Map<String, String> props = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-add") || a.equals("-update") || a.equals("-remove")) {
                if (verb != null) throw bad("only one of -add, -update, -remove");
                verb = a;
                object = value(args, ++i);
            } else if (a.equals("-name")) {
                name = value(args, ++i);
            } else if (a.equals("-newname")) {
                newname = value(args, ++i);
            } else if (a.equals("-config")) {
                config = value(args, ++i);
            } else if (a.equals("-get")) {
                get = value(args, ++i);
            } else if (a.equals("-set")) {
                set = value(args, ++i);
            } else {
                String prop = null;
                for (int k = 0; k < OPTS.length; k++) {
                    if (OPTS[k][0].equals(a)) prop = OPTS[k][1];
                }
                if (prop == null) throw bad("unknown option " + a);
                String v = value(args, ++i);
                if (FLAGS.indexOf(" " + a + " ") >= 0) {
                    if (v.equals("1")) v = "true";
                    else if (v.equals("0")) v = "false";
                    else throw bad(a + " takes 1 or 0, not '" + v + "'");
                }
                props.put(prop, v);
            }
        }

        if (config != null) {
            if (verb != null || name != null || newname != null
                || !props.isEmpty() || (get == null) == (set == null)) {
                throw bad("usage: -config FILE -get KEY | -config FILE -set KEY=VALUE");
            }
            if (get != null) configGet(new File(config), get);
            else configSet(new File(config), set);
            return;
        }
        if (verb == null || get != null || set != null) {
            throw bad("usage: -add|-update|-remove platform|system -name NAME ...");
        }
        if (newname != null && !verb.equals("-update")) throw bad("-newname only with -update");
        if (verb.equals("-remove") && !props.isEmpty()) throw bad("-remove takes no properties");
        if (!object.equals("platform") && !object.equals("system")) {
            throw bad("unknown object '" + object + "'");
        }
        if (name == null || name.length() == 0) throw bad(verb + " " + object + " needs -name");

        load();
        if (object.equals("platform")) {
            if (verb.equals("-add")) addPlatform(name, props);
            else if (verb.equals("-update")) update(platform(name), newname, props);
            else removePlatform(name);
        } else {
            if (verb.equals("-add")) addConsole(name, props);
            else if (verb.equals("-update")) update(console(name), newname, props);
            else removeConsole(name);
        }
        save();
        notifyServer();
    }

    // ---------------------------------------------------------------- SystemMap.xml

    void load() throws Exception
    {
        if (!m_xml.isFile()) throw new Failure(IO_ERROR, "cannot read " + m_xml);
        m_doc = parse(m_xml);
        m_root = m_doc.getDocumentElement();
    }

    static Document parse(File f) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setCoalescing(true);
        dbf.setValidating(false);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder().parse(f);
    }

    /** Whitespace-only text is dropped so the indenting writer gives the same shape each time. */
    static void stripBlank(Node n)
    {
        Node c = n.getFirstChild();
        while (c != null) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
                n.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                stripBlank(c);
            }
            c = next;
        }
    }

    void save() throws Exception
    {
        stripBlank(m_doc);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // top-level comments each on a line of their own, then the map
        StringWriter text = new StringWriter();
        for (Node n = m_doc.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.COMMENT_NODE) {
                text.write("<!--" + n.getNodeValue() + "-->\n");
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                StringWriter e = new StringWriter();
                t.transform(new DOMSource(n), new StreamResult(e));
                text.write(e.toString().trim() + "\n");
            }
        }
        File dir = m_xml.getAbsoluteFile().getParentFile();
        File tmp = File.createTempFile("." + m_xml.getName() + ".", ".tmp", dir);
        long before = m_xml.lastModified();
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                w.write(text.toString().trim());
                w.write("\n");
            } finally {
                w.close();
            }
            if (!tmp.renameTo(m_xml)) throw new Failure(IO_ERROR, "cannot replace " + m_xml);
        } finally {
            tmp.delete();
        }
        // The server re-reads the file only when its modification time changes.
        if (m_xml.lastModified() == before) m_xml.setLastModified(before + 1000);
    }

    /** One datagram "reload" to the server's change listener: {uint32 LE length, text}. */
    void notifyServer()
    {
        byte[] text = "reload\0".getBytes();
        byte[] buf = new byte[4 + text.length];
        buf[0] = (byte) text.length;
        System.arraycopy(text, 0, buf, 4, text.length);
        try {
            DatagramSocket s = new DatagramSocket();
            try {
                s.send(new DatagramPacket(buf, buf.length,
                                          InetAddress.getByName("127.0.0.1"), 5100));
            } finally {
                s.close();
            }
        } catch (IOException e) {
            // nobody listening; the file is written anyway
        }
    }

    // ---------------------------------------------------------------- DOM helpers

    Element create(String tag)
    {
        return m_doc.createElementNS(m_root.getNamespaceURI(), tag);
    }

    static List<Element> children(Element parent, String tag)
    {
        List<Element> l = new ArrayList<Element>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(tag)) {
                l.add((Element) c);
            }
        }
        return l;
    }

    static Element child(Element parent, String tag)
    {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    static String getProp(Element owner, String name)
    {
        Element pmap = child(owner, "PropertyMap");
        if (pmap != null) {
            for (Element p : children(pmap, "Property")) {
                if (name.equals(p.getAttribute("name"))) return p.getAttribute("value");
            }
        }
        return null;
    }

    void setProp(Element owner, String name, String value)
    {
        Element pmap = child(owner, "PropertyMap");
        if (pmap == null) {
            pmap = create("PropertyMap");
            pmap.setAttribute("ID", owner.getAttribute("ID") + ".pmap");
            insertBefore(owner, pmap, new String[] {"Console", "Partition", "Cache"});
        }
        for (Element p : children(pmap, "Property")) {
            if (name.equals(p.getAttribute("name"))) {
                p.setAttribute("value", value);
                return;
            }
        }
        Element p = create("Property");
        p.setAttribute("name", name);
        p.setAttribute("value", value);
        pmap.appendChild(p);
    }

    /** A new PropertyMap ID=<id>.pmap holding Name first, then the given properties. */
    void newPropertyMap(Element owner, String name, Map<String, String> props)
    {
        setProp(owner, "Name", name);       // creates PropertyMap ID=<id>.pmap
        for (int k = 0; k < OPTS.length; k++) {
            String v = props.get(OPTS[k][1]);
            if (v != null) setProp(owner, OPTS[k][1], v);
        }
    }

    void updateProps(Element owner, Map<String, String> props)
    {
        for (Iterator<Map.Entry<String, String>> i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            setProp(owner, e.getKey(), e.getValue());
        }
    }

    Set<String> ids()
    {
        Set<String> s = new HashSet<String>();
        NodeList all = m_doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String id = ((Element) all.item(i)).getAttribute("ID");
            if (id.length() > 0) s.add(id);
        }
        return s;
    }

    /** prefix + (1 + the highest number already used as prefix + number). */
    String newId(String prefix)
    {
        Set<String> ids = ids();
        int max = 0;
        for (String id : ids) {
            if (id.startsWith(prefix) && id.length() > prefix.length()
                && id.substring(prefix.length()).matches("[0-9]{1,9}")) {
                max = Math.max(max, Integer.parseInt(id.substring(prefix.length())));
            }
        }
        int n = max + 1;
        while (ids.contains(prefix + n)) n++;
        return prefix + n;
    }

    /** Looks an element up by its Name property, then by its ID. */
    static Element find(List<Element> list, String key)
    {
        for (Element e : list) {
            if (key.equals(getProp(e, "Name"))) return e;
        }
        for (Element e : list) {
            if (key.equals(e.getAttribute("ID"))) return e;
        }
        return null;
    }

    static Element findByName(List<Element> list, String name)
    {
        for (Element e : list) {
            if (name.equals(getProp(e, "Name"))) return e;
        }
        return null;
    }

    List<Element> consoles()
    {
        List<Element> l = children(m_root, "Console");
        for (Element p : children(m_root, "Platform")) {
            l.addAll(children(p, "Console"));
        }
        return l;
    }

    /** Platforms and consoles share one set of names. */
    Element named(String name)
    {
        List<Element> l = consoles();
        l.addAll(children(m_root, "Platform"));
        return findByName(l, name);
    }

    Element platform(String key) throws Failure
    {
        Element p = find(children(m_root, "Platform"), key);
        if (p == null) throw new Failure(NOT_FOUND, "no platform '" + key + "'");
        return p;
    }

    Element console(String key) throws Failure
    {
        Element c = find(consoles(), key);
        if (c == null) throw new Failure(NOT_FOUND, "no system '" + key + "'");
        return c;
    }

    /** Inserts before the first child with one of the tags, or appends. */
    static void insertBefore(Element parent, Element e, String[] tags)
    {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            for (int k = 0; k < tags.length; k++) {
                if (c.getNodeName().equals(tags[k])) {
                    parent.insertBefore(e, c);
                    return;
                }
            }
        }
        parent.appendChild(e);
    }

    // ---------------------------------------------------------------- platforms

    void addPlatform(String name, Map<String, String> props) throws Failure
    {
        if (named(name) != null) {
            throw bad("name '" + name + "' already in use");
        }
        String id = newId("p");
        Element p = create("Platform");
        p.setAttribute("ID", id);
        Element state = create("State");
        state.setAttribute("ID", id + ".state");
        state.setAttribute("value", "Unknown");
        p.appendChild(state);
        Element status = create("Status");
        status.setAttribute("ID", id + ".status");
        status.setAttribute("value", "Unknown");
        p.appendChild(status);
        newPropertyMap(p, name, props);
        // after the last platform, before the generic consoles
        insertBefore(m_root, p, new String[] {"Console"});
        m_out = id;
    }

    /** A platform's or system's new name and properties. */
    void update(Element e, String newname, Map<String, String> props) throws Failure
    {
        checkNewName(e, newname);
        if (newname != null) setProp(e, "Name", newname);
        updateProps(e, props);
    }

    /** A new name must be non-empty and not the name of another platform or system. */
    void checkNewName(Element e, String newname) throws Failure
    {
        if (newname != null) {
            if (newname.length() == 0) throw bad("empty -newname");
            Element other = named(newname);
            if (other != null && other != e) {
                throw bad("name '" + newname + "' already in use");
            }
        }
    }

    void removePlatform(String key) throws Failure
    {
        Element p = platform(key);
        m_root.removeChild(p);      // its consoles, partitions and cache go with it
    }

    // ---------------------------------------------------------------- consoles

    /** A generic console, after the last one. */
    void addConsole(String name, Map<String, String> props) throws Failure
    {
        if (named(name) != null) {
            throw bad("name '" + name + "' already in use");
        }
        Element c = create("Console");
        String id = newId("gen");
        c.setAttribute("ID", id);
        m_root.appendChild(c);
        newPropertyMap(c, name, props);
        m_out = id;
    }

    void removeConsole(String key) throws Failure
    {
        Element c = console(key);
        c.getParentNode().removeChild(c);
    }

    // ---------------------------------------------------------------- -config files

    static List<String> readLines(File f) throws Exception
    {
        if (!f.isFile()) throw new Failure(NOT_FOUND, "no file " + f);
        List<String> l = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            for (String s = r.readLine(); s != null; s = r.readLine()) l.add(s);
        } finally {
            r.close();
        }
        return l;
    }

    /** Index of '=' when the line sets key, else -1. */
    static int keyAt(String line, String key)
    {
        String s = line.trim();
        int eq = s.indexOf('=');
        if (s.startsWith("#") || eq <= 0 || !s.substring(0, eq).trim().equals(key)) return -1;
        return line.indexOf('=');
    }

    static void checkKey(String key) throws Failure
    {
        if (key.length() == 0 || !key.matches("[^=#\\s]+")) throw bad("bad key '" + key + "'");
    }

    /** The last KEY=VALUE line wins; an unset key prints nothing. */
    void configGet(File f, String key) throws Exception
    {
        checkKey(key);
        String value = "";
        for (String line : readLines(f)) {
            int eq = keyAt(line, key);
            if (eq >= 0) value = line.substring(eq + 1).trim();
        }
        m_out = value;
    }

    /** Rewrites every KEY= line, or appends one. */
    void configSet(File f, String kv) throws Exception
    {
        int at = kv.indexOf('=');
        if (at < 0) throw bad("-set needs KEY=VALUE");
        String key = kv.substring(0, at), value = kv.substring(at + 1);
        checkKey(key);
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) throw bad("value has a line break");
        List<String> lines = readLines(f);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = keyAt(line, key);
            if (eq >= 0) {
                lines.set(i, line.substring(0, eq + 1) + value);
                found = true;
            }
        }
        if (!found) lines.add(key + "=" + value);
        File dir = f.getAbsoluteFile().getParentFile();
        File tmp = File.createTempFile("." + f.getName() + ".", ".tmp", dir);
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                for (String line : lines) w.write(line + "\n");
            } finally {
                w.close();
            }
            if (!tmp.renameTo(f)) throw new Failure(IO_ERROR, "cannot replace " + f);
        } finally {
            tmp.delete();
        }
    }
}
