/* Stand-in for the console manager daemon cmfd that server/discovery/Cmfmgr.java talks to on
 * TCP 127.0.0.1:6500. It answers the commands Cmfmgr sends (console, who, portholder,
 * mapped_port, clear, msg, force) in the binary reply format Cmfmgr parses. The consoles come from
 * <ams>/config/SystemMap.xml, re-read when the file changes. The daemon keeps who holds which
 * console, and msg appends its text to <ams>/logs/cmf.dated/current/<console>.log. It connects to
 * no console itself.
 *
 * Usage: java com.hp.asd.spm.stubs.cmfd.CmfdDaemon [amsDir]
 * amsDir defaults to the system property systemmap.ams.directory (else /usr/opt/ams).
 */
package com.hp.asd.spm.stubs.cmfd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CmfdDaemon implements Runnable
{
    /* The handshake token: SystemMapStorage.wrapConsoleName("@@@@") */
    private static final String TOKEN = "@@@@";

    /* Reply header types */
    private static final int RESULT = 1;
    private static final int ERROR  = 2;
    private static final int ACK    = 3;

    /* Status and mode values, sent as ASCII digits */
    private static final String STATUS_OPEN     = "0";
    private static final String STATUS_IN_USE   = "1";
    private static final String STATUS_DISABLED = "5";
    private static final String MODE_NONE       = "0";
    private static final String MODE_EX         = "3";

    /* A command has no terminator: it ends when the client stops writing for this long */
    private static final int QUIET_MS = 50;

    private static File  m_amsDir;
    private static File  m_mapFile;
    private static long  m_mapTime = -1, m_mapLength = -1;
    private static List  m_consoles = new ArrayList();   // of Console, in file order
    private static Map   m_holders  = new HashMap();     // console name -> Holder

    private final Socket m_socket;
    private String m_user;
    private String m_addr;

    /** One console of SystemMap.xml. */
    private static class Console
    {
        String name, address, model, platform;
        int port, mgmPort, mappedPort;
        boolean enabled, auth;
    }

    /** Who holds a console, and how. */
    private static class Holder
    {
        String user, addr, mode;
        Holder(String user, String addr, String mode) {this.user = user; this.addr = addr; this.mode = mode;}
    }

    public static void main(String[] args) throws IOException
    {
        String ams = System.getProperty("systemmap.ams.directory", "/usr/opt/ams");
        if (args.length > 0) ams = args[0];
        m_amsDir = new File(ams);
        m_mapFile = new File(m_amsDir, "config/SystemMap.xml");
        consoles();
        ServerSocket server = new ServerSocket(6500, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:6500, map " + m_mapFile);
        while (true)
        {
            Thread t = new Thread(new CmfdDaemon(server.accept()), "cmfd-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private CmfdDaemon(Socket socket)
    {
        m_socket = socket;
    }

    public void run()
    {
        try
        {
            InputStream in = m_socket.getInputStream();
            OutputStream out = m_socket.getOutputStream();
            String line = readLine(in);
            if (line == null)
                return;
            if (!handshake(line))
            {
                reply(out, ERROR, 0, error("bad command token"));
                return;
            }
            String command;
            while ((command = readCommand(in)) != null)
                answer(command, out);
        }
        catch (IOException e)
        {
            log("connection error: " + e);
        }
        finally
        {
            try {m_socket.close();} catch (IOException e) {}
        }
    }

    /** "<token>" or "<token> user=<u> addr=<ip>" */
    private boolean handshake(String line)
    {
        if (line.endsWith("\r"))
            line = line.substring(0, line.length() - 1);
        if (!(line.equals(TOKEN) || line.startsWith(TOKEN + " ")))
            return false;
        int u = line.indexOf(" user=");
        int a = line.lastIndexOf(" addr=");
        if (u >= 0 && a > u)
        {
            m_user = line.substring(u + 6, a);
            m_addr = line.substring(a + 6);
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                return null;
            buf.write(c);
        }
        return buf.toString();
    }

    /** Waits for a command, then takes everything that arrives until the client goes quiet. */
    private String readCommand(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        m_socket.setSoTimeout(0);
        int n = in.read(b);
        if (n < 0)
            return null;
        buf.write(b, 0, n);
        m_socket.setSoTimeout(QUIET_MS);
        try
        {
            while ((n = in.read(b)) > 0)
                buf.write(b, 0, n);
        }
        catch (SocketTimeoutException e)
        {
        }
        return buf.toString();
    }

    private void answer(String command, OutputStream out) throws IOException
    {
        String verb = command, arg = "";
        int sp = command.indexOf(' ');
        if (sp >= 0)
        {
            verb = command.substring(0, sp);
            arg = command.substring(sp + 1);
        }
        if (verb.equals("console"))
        {
            List list = consoles();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Iterator it = list.iterator(); it.hasNext();)
            {
                Console c = (Console) it.next();
                Holder h = holder(c.name);
                str(body, c.name, 64);
                str(body, c.address, 64);
                u16(body, c.port);
                u16(body, c.mgmPort);
                str(body, c.model, 64);
                str(body, c.platform, 64);
                str(body, !c.enabled ? STATUS_DISABLED : h != null ? STATUS_IN_USE : STATUS_OPEN, 2);
                str(body, h != null ? h.mode : MODE_NONE, 2);
            }
            reply(out, RESULT, list.size(), body.toByteArray());
        }
        else if (verb.equals("mapped_port"))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int count = 0;
            for (Iterator it = consoles().iterator(); it.hasNext();)
            {
                Console c = (Console) it.next();
                if (c.mappedPort <= 0)
                    continue;
                str(body, c.name, 64);
                str(body, c.address, 64);
                u16(body, c.port);
                u16(body, c.mappedPort);
                u16(body, c.auth ? 1 : 0);
                count++;
            }
            reply(out, RESULT, count, body.toByteArray());
        }
        else if (verb.equals("who") || verb.equals("portholder") || verb.equals("clear") || verb.equals("force"))
        {
            Console c = find(arg);
            if (c == null)
            {
                reply(out, ERROR, 0, error("unknown console " + arg));
                return;
            }
            Holder h = holder(c.name);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (verb.equals("who"))
            {
                if (h != null)
                {
                    str(body, h.user, 32);
                    str(body, h.addr, 64);
                    str(body, h.mode, 2);
                }
                reply(out, RESULT, h != null ? 1 : 0, body.toByteArray());
            }
            else if (verb.equals("portholder"))
            {
                if (h == null)
                {
                    reply(out, ERROR, 0, error("console " + c.name + " is not held"));
                    return;
                }
                str(body, h.addr, 64);
                reply(out, RESULT, 1, body.toByteArray());
            }
            else if (verb.equals("clear"))
            {
                synchronized (CmfdDaemon.class) {m_holders.remove(c.name);}
                log("clear " + c.name + " by " + m_user + " (" + m_addr + ")");
                reply(out, ACK, 0, null);
            }
            else if (m_user == null)
                reply(out, ERROR, 0, error("force needs user and addr"));
            else if (!c.enabled)
                reply(out, ERROR, 0, error("console " + c.name + " is disabled"));
            else
            {
                synchronized (CmfdDaemon.class) {m_holders.put(c.name, new Holder(m_user, m_addr, MODE_EX));}
                log("force " + c.name + " for " + m_user + " (" + m_addr + ")");
                reply(out, ACK, 0, null);
            }
        }
        else if (verb.equals("msg"))
        {
            List targets = new ArrayList();
            String text;
            if (arg.equals("-") || arg.startsWith("- "))
            {
                targets.addAll(consoles());
                text = arg.length() > 2 ? arg.substring(2) : "";
            }
            else
            {
                /* the longest console name that the argument starts with, as names may hold spaces */
                Console best = null;
                for (Iterator it = consoles().iterator(); it.hasNext();)
                {
                    Console c = (Console) it.next();
                    if ((arg.equals(c.name) || arg.startsWith(c.name + " "))
                        && (best == null || c.name.length() > best.name.length()))
                        best = c;
                }
                if (best == null)
                {
                    reply(out, ERROR, 0, error("unknown console " + arg));
                    return;
                }
                targets.add(best);
                text = arg.length() > best.name.length() ? arg.substring(best.name.length() + 1) : "";
            }
            String from = m_user == null ? "" : " from " + m_user + " (" + m_addr + ")";
            String entry = "*** Message" + from + " at " + new Date() + ": " + text + "\n";
            for (Iterator it = targets.iterator(); it.hasNext();)
                if (!appendLog(((Console) it.next()).name, entry))
                {
                    reply(out, ERROR, 0, error("cannot write the console log"));
                    return;
                }
            reply(out, ACK, 0, null);
        }
        else
            reply(out, ERROR, 0, error("unknown command " + verb));
    }

    private static synchronized boolean appendLog(String name, String entry)
    {
        File dir = new File(m_amsDir, "logs/cmf.dated/current");
        File file = new File(dir, name + ".log");
        if (!dir.equals(file.getParentFile()))
            return false;  // a name with a path separator
        dir.mkdirs();
        try
        {
            FileOutputStream f = new FileOutputStream(file, true);
            try {f.write(entry.getBytes());} finally {f.close();}
            return true;
        }
        catch (IOException e)
        {
            log("cannot write " + file + ": " + e);
            return false;
        }
    }

    private static synchronized Holder holder(String name)
    {
        return (Holder) m_holders.get(name);
    }

    private static Console find(String name)
    {
        for (Iterator it = consoles().iterator(); it.hasNext();)
        {
            Console c = (Console) it.next();
            if (c.name.equals(name))
                return c;
        }
        return null;
    }

    /** The consoles of SystemMap.xml, read again whenever the file changes. */
    private static synchronized List consoles()
    {
        if (m_mapFile.lastModified() == m_mapTime && m_mapFile.length() == m_mapLength)
            return m_consoles;
        m_mapTime = m_mapFile.lastModified();
        m_mapLength = m_mapFile.length();
        List list = new ArrayList();
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);} catch (Exception e) {}
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Element root = db.parse(m_mapFile).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (tag(n, "Console"))
                    addConsole(list, (Element) n, null);
                else if (tag(n, "Platform"))
                {
                    Map pmap = properties((Element) n);
                    for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
                        if (tag(k, "Console"))
                            addConsole(list, (Element) k, pmap);
                }
            }
        }
        catch (Exception e)
        {
            log("cannot read " + m_mapFile + ", keeping " + m_consoles.size() + " consoles: " + e);
            return m_consoles;
        }
        m_consoles = list;
        HashMap names = new HashMap();
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Console c = (Console) it.next();
            names.put(c.name, c);
        }
        synchronized (CmfdDaemon.class) {m_holders.keySet().retainAll(names.keySet());}
        log("read " + list.size() + " consoles from " + m_mapFile);
        return list;
    }

    /** A console element; platform is the owning platform's properties, or null for a generic one. */
    private static void addConsole(List list, Element elem, Map platform)
    {
        Map p = properties(elem);
        Console c = new Console();
        c.name = (String) p.get("Name");
        if (c.name == null || c.name.length() == 0)
            return;
        String id = elem.getAttribute("ID");
        c.address = value(p, "Address", platform == null ? null : (String) platform.get("Address"));
        c.port = number(value(p, "Port Number", id.substring(id.lastIndexOf(':') + 1)));
        c.mgmPort = platform == null ? 0 : number((String) platform.get("Port Number"));
        c.model = value(p, "Model", platform == null ? null : (String) platform.get("Model"));
        c.platform = platform == null ? "" : value(platform, "Name", "");
        c.enabled = !"false".equals(p.get("Enable")) && (platform == null || !"false".equals(platform.get("Enable")));
        c.mappedPort = number((String) p.get("Mapped Port"));
        c.auth = "true".equals(p.get("Auth Enabled"));
        list.add(c);
    }

    /** name -> value of the element's PropertyMap child */
    private static Map properties(Element elem)
    {
        Map map = new HashMap();
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
            if (tag(n, "PropertyMap"))
                for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling())
                    if (tag(p, "Property"))
                        map.put(((Element) p).getAttribute("name"), ((Element) p).getAttribute("value"));
        return map;
    }

    private static boolean tag(Node n, String name)
    {
        if (n.getNodeType() != Node.ELEMENT_NODE)
            return false;
        String tag = n.getNodeName();
        return tag.substring(tag.indexOf(':') + 1).equals(name);
    }

    private static String value(Map map, String key, String dflt)
    {
        String v = (String) map.get(key);
        return (v == null || v.length() == 0) ? (dflt == null ? "" : dflt) : v;
    }

    private static int number(String s)
    {
        try {return Integer.parseInt(s.trim());} catch (Exception e) {return 0;}
    }

    /** A NUL-terminated string in a field of len bytes (cut to len - 1 bytes). */
    private static void str(ByteArrayOutputStream out, String s, int len)
    {
        byte[] b = (s == null ? "" : s).getBytes();
        int n = Math.min(b.length, len - 1);
        out.write(b, 0, n);
        for (int i = n; i < len; i++)
            out.write(0);
    }

    private static void u16(ByteArrayOutputStream out, int v)
    {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private static void u32(ByteArrayOutputStream out, int v)
    {
        u16(out, v & 0xFFFF);
        u16(out, (v >>> 16) & 0xFFFF);
    }

    private static byte[] error(String text)
    {
        log("error: " + text);
        return text.getBytes();
    }

    /** The 8-byte header (for an error the count is the text length), then the body. */
    private static void reply(OutputStream out, int type, int count, byte[] body) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        u32(buf, type);
        u32(buf, type == ERROR ? body.length : count);
        if (body != null)
            buf.write(body, 0, body.length);
        out.write(buf.toByteArray());
        out.flush();
    }

    private static void log(String text)
    {
        System.out.println(new Date() + " cmfd: " + text);
    }
}
