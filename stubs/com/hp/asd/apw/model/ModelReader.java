/*
 * Part of the stand-in for the partition-manager model (com.hp.asd.apw.model): builds the
 * PPartitionMap and PHardware trees from a data file's <hardware> and <partitions> elements.
 * The file shape is described in src/main/ams/data/apw/wildfire1.xml.
 */
package com.hp.asd.apw.model;

import com.hp.asd.util.common.DOMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ModelReader implements PConstants {

    /** Component id to PComponent, for cables and partition assignments. */
    private final Map m_ids = new HashMap();

    /** Components with a cable attribute, paired with its value. */
    private final List m_cabled = new ArrayList();

    PPartitionMap read(Element machine) {
        PHardware hw = new PHardware();
        Element e = DOMUtils.getChildByTagName(machine, "hardware");
        if (e != null) {
            hw.m_firstChild = link(components(e, new ArrayList()));
        }
        for (int i = 0; i < m_cabled.size(); i += 2) {
            PComponent c = (PComponent) m_cabled.get(i);
            String ref = (String) m_cabled.get(i + 1);
            // an empty cable attribute means "not connected"
            if (ref.length() > 0) {
                c.m_cable = lookup(ref);
            }
        }
        PPartitionMap map = new PPartitionMap(hw);
        e = DOMUtils.getChildByTagName(machine, "partitions");
        if (e != null) {
            partitions(e, map, map);
        }
        return map;
    }

    /** Appends the components under parent to out; cabinet elements only group. */
    private List components(Element parent, List out) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("cabinet")) {
                components(e, out);
                continue;
            }
            int type;
            if (tag.equals("node")) {
                type = COMP_NODE;
            } else if (tag.equals("iobox")) {
                type = COMP_IOBOX;
            } else if (tag.equals("link")) {
                type = COMP_DRAWER_LINK;
            } else if (tag.equals("component")) {
                type = intAttr(e, "type", -1);
            } else {
                throw new IllegalArgumentException("unknown element <" + tag
                        + "> in <hardware>");
            }
            int status = intAttr(e, "status", 0);
            PComponent c;
            if (type == COMP_NODE || type == COMP_IOBOX) {
                c = new PGraphical(type, status, intAttr(e, "cpus", 0),
                        intAttr(e, "size", -1), intAttr(e, "risers", 0));
            } else {
                c = new PComponent(type, status);
            }
            String id = e.getAttribute("id");
            if (id.length() > 0 && m_ids.put(id, c) != null) {
                throw new IllegalArgumentException("duplicate id \"" + id + "\"");
            }
            if (e.hasAttribute("cable")) {
                m_cabled.add(c);
                m_cabled.add(e.getAttribute("cable").trim());
            }
            c.m_firstChild = link(components(e, new ArrayList()));
            out.add(c);
        }
        return out;
    }

    private void partitions(Element parent, PPartitionMap owner,
            AssignmentManager holder) {
        PPartition last = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if (!e.getTagName().equals("partition")) {
                throw new IllegalArgumentException("unknown element <"
                        + e.getTagName() + "> in <" + parent.getTagName() + ">");
            }
            if (!e.hasAttribute("key")) {
                throw new IllegalArgumentException("<partition> without key");
            }
            int key = intAttr(e, "key", -1);
            if (hasChild(holder, key)) {
                throw new IllegalArgumentException("duplicate partition key "
                        + key);
            }
            // top-level partitions are hard partitions, nested ones sub-partitions
            int type = intAttr(e, "type", (holder == owner) ? PART_HARD : 1);
            List boxes = new ArrayList();
            StringTokenizer st = new StringTokenizer(e.getAttribute("nodes"));
            while (st.hasMoreTokens()) {
                String ref = st.nextToken();
                PComponent c = lookup(ref);
                if (!(c instanceof PGraphical)) {
                    throw new IllegalArgumentException("\"" + ref
                            + "\" is not a node or I/O box");
                }
                boxes.add(c);
            }
            PPartition p = new PPartition(key, type, intAttr(e, "status", -1),
                    intAttr(e, "telnetPort", -1), (PGraphical[]) boxes
                            .toArray(new PGraphical[boxes.size()]));
            p.m_owner = owner;
            p.m_parent = holder;
            if (last == null) {
                holder.m_firstChild = p;
            } else {
                last.m_next = p;
            }
            last = p;
            holder.m_numChildren++;
            partitions(e, owner, p);
        }
    }

    private static boolean hasChild(AssignmentManager holder, int key) {
        for (PPartition p = holder.m_firstChild; p != null; p = p.m_next) {
            if (p.m_key == key) {
                return true;
            }
        }
        return false;
    }

    private PComponent lookup(String id) {
        PComponent c = (PComponent) m_ids.get(id);
        if (c == null) {
            throw new IllegalArgumentException("no component with id \"" + id
                    + "\"");
        }
        return c;
    }

    private static PComponent link(List l) {
        for (int i = 0; i + 1 < l.size(); i++) {
            ((PComponent) l.get(i)).m_next = (PComponent) l.get(i + 1);
        }
        return l.isEmpty() ? null : (PComponent) l.get(0);
    }

    /** An integer attribute, or def when it is absent or empty. */
    public static int intAttr(Element e, String name, int def) {
        String v = e.getAttribute(name).trim();
        if (v.length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException x) {
            throw new IllegalArgumentException("<" + e.getTagName() + " "
                    + name + "=\"" + v + "\">: not a number");
        }
    }
}
