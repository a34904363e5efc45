/*
 * Keeps a set of IP addresses as a LinkedList of inclusive Range objects ordered by start address,
 * with overlapping entries merged into one. Ranges come from an XML element's IncludeRange and
 * Include children, or from include and includeRange calls. contains scans the list, and toXML
 * writes it back, emitting Include for ranges of one address. Every ordering decision rests on the
 * static compare, which weighs raw address bytes as unsigned values. The public methods are
 * synchronized on the instance.
 */
package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.SystemMapConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class to parse address ranges
 */
public class AddressSet implements SystemMapConstants {

    /**
     * Inclusive interval from m_start to m_end; merge mutates it in place, so the list holds and
     * updates these objects directly.
     */
    final class Range {

        InetAddress m_start;
        InetAddress m_end;

        Range(InetAddress start, InetAddress end) {
            m_start = start;
            m_end = end;
        }

        boolean contains(InetAddress addr) {
            return compare(addr, m_start) >= 0 &&
                    compare(addr, m_end) <= 0;
        }

        /**
         * Symmetric test: it swaps roles so that the range with the lower start is the receiver.
         * compare never returns exactly 1 (the lowest position weight is 2), so this holds only
         * when r starts at or before m_end.
         */
        boolean mergeableWith(Range r) {
            if (compare(m_start, r.m_start) > 0) {
                return r.mergeableWith(this);
            }

            // m_start <= r.m_start
            return compare(r.m_start, m_end) <= 1;
        }

        /**
         * Widens this range to the union of both bounds; callers check mergeableWith first, so no
         * gap is swallowed.
         */
        void merge(Range r) {
            if (compare(m_start, r.m_start) > 0) {
                m_start = r.m_start;
            }

            if (compare(m_end, r.m_end) < 0) {
                m_end = r.m_end;
            }
        }
    }
    private LinkedList m_list = new LinkedList();

    /**
     * Children that are not elements, and tags other than IncludeRange and Include, are skipped;
     * getByName may resolve host names, and an address that cannot be resolved drops that entry.
     */
    public AddressSet(Element addressSetElement) {
        for (Node node = addressSetElement.getFirstChild();
                node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String tag = elem.getTagName();
                if (tag.equals("IncludeRange")) {
                    String start = elem.getAttribute("start");
                    String end = elem.getAttribute("end");

                    try {
                        includeRange(InetAddress.getByName(start), InetAddress.getByName(end));
                    } catch (UnknownHostException ex) {
                        // ignore
                    }
                } else if (tag.equals("Include")) {
                    String addr = elem.getAttribute("address");
                    try {
                        include(InetAddress.getByName(addr));
                    } catch (UnknownHostException ex) {
                        // ignore
                    }
                }
            }
        }
    }

    public AddressSet() {
    }

    public synchronized boolean contains(InetAddress addr) {
        for (Iterator i = m_list.iterator(); i.hasNext();) {
            Range r = (Range) i.next();
            if (r.contains(addr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the list through the iterator, one Range at a time.
     */
    public synchronized void clear() {
        for (Iterator i = m_list.iterator(); i.hasNext();) {
            Range r = (Range) i.next();
            i.remove();
        }
    }

    public synchronized void includeRange(InetAddress start, InetAddress end) {
        boolean added = false;
        Range entry = new Range(start, end);

        ListIterator it = m_list.listIterator();
        for (; it.hasNext();) {
            Range r = (Range) it.next();
            if (added) {
                if (r.mergeableWith(entry)) {
                    if (r != entry) {
                        it.remove();
                    }
                    entry.merge(r);	// merge r into entry
                } else {
                    // entry now completely contains range it pointed to
                    // because it merged with it and everything before it
                    break;
                }
            } else {
                // The entry ends before r begins, so it is inserted at r's index, ahead of r, and
                // nothing later can overlap it.
                if (compare(entry.m_end, r.m_start) < 0) {
                    m_list.add(it.previousIndex(), entry);
                    return;
                } else if (r.mergeableWith(entry)) {
                    // The entry takes r's slot, and the loop then absorbs any following ranges it
                    // now reaches.
                    added = true;
                    it.remove();
                    it.add(entry);
                    entry.merge(r);	// merge r into entry
                } // else move to next entry
            }
        } // for

        // No range overlapped or followed the entry, so the iterator sits at the end and the entry
        // is appended.
        if (!added) {
            it.add(entry);
        }
    }

    public synchronized void include(InetAddress addr) {
        includeRange(addr, addr);
    }

    public synchronized Element toXML(Document doc) {
        Element elem = doc.createElementNS("http://schemas.example/alpha/ams/systemmap", "AddressSet");

        for (Iterator it = m_list.iterator(); it.hasNext();) {
            Range r = (Range) it.next();
            Element entry;
            // A range of one address is written as Include, matching what the constructor reads
            // back.
            if (r.m_start.equals(r.m_end)) {
                entry = doc.createElementNS("http://schemas.example/alpha/ams/systemmap", "Include");
                entry.setAttribute("address", r.m_start.getHostAddress());
            } else {
                entry = doc.createElementNS("http://schemas.example/alpha/ams/systemmap", "IncludeRange");
                entry.setAttribute("start", r.m_start.getHostAddress());
                entry.setAttribute("end", r.m_end.getHostAddress());
            }

            elem.appendChild(entry);
        }

        return elem;
    }

    // returns < 0 if a1 < a2
    // returns 0 if a1 == a2
    // returns > 0 if a1 > a2
    private static int compare(InetAddress a1, InetAddress a2) {
        //
        // Use unsigned byte arithmetic to compare
        // InetAddresses. Never any longer than 16
        // This takes care of IPv4 and IPv6 categories
        // Different categories are sorted based on length
        // of the array.
        //
        int rv = 0;
        byte b1[] = a1.getAddress();
        byte b2[] = a2.getAddress();

        for (int i = 0,
                mul = 1 + Math.min(b1.length, b2.length);
                i < b1.length && i < b2.length && rv == 0;
                i++, mul--) {
            // Java bytes are signed, so adding 256 maps a byte such as -1 back to 255.
            int v1 = b1[i];
            if (v1 < 0) {
                v1 += 256;
            }
            int v2 = b2[i];
            if (v2 < 0) {
                v2 += 256;
            }
            rv = (v1 - v2) * mul;
        }

        if (rv == 0) {
            // Only if the shared leading bytes are equal does the shorter address sort first.
            rv = b1.length - b2.length;
        }

        return rv;
    }
}
