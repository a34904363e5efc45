/* Stand-in for the MPMU update processors (com.hp.asd.mpmu.update.processor): applies the children
 * of an update packet (as the Session stand-in writes them) to a model document whose elements
 * are identified by their "id" attribute:
 *   ElementUpdate parentElementID   each wrapped element replaces the model element with its id
 *                                   (moved under the parent if it sits elsewhere), or is appended
 *                                   to the parent
 *   ElementDelete elementID         removes that element
 *   AttributeUpdate parentElementID name value / AttributeDelete parentElementID name
 *                                   sets or removes an attribute ("id" itself is never changed)
 * Inserted ids are registered with the document, so getElementById finds them. */
package com.hp.asd.mpmu.update.processor;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentUpdateProcessorFactory
{
    private static Logger m_log = Logger.getLogger(DocumentUpdateProcessorFactory.class);

    private Document m_doc;

    public DocumentUpdateProcessorFactory(Document doc)
    {
        m_doc = doc;
    }

    /**
     * Returns the processor for the packet child's tag, or null for an unknown tag.
     */
    public UpdateProcessor getAppropriateProcessor(Element update)
    {
        String tag = (update.getLocalName() != null) ? update.getLocalName() : update.getNodeName();
        if (tag.equals("ElementUpdate"))
            return new ElementUpdate(update);
        if (tag.equals("ElementDelete"))
            return new ElementDelete(update);
        if (tag.equals("AttributeUpdate") || tag.equals("AttributeDelete"))
            return new AttributeChange(update, tag.equals("AttributeUpdate"));
        return null;
    }

    /**
     * The element with this id: from the document's id table, else by a search of the tree.
     */
    private Element find(String id)
    {
        if (id.length() == 0)
            return null;
        Element e = m_doc.getElementById(id);
        if (e != null)
            return e;
        NodeList all = m_doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            e = (Element) all.item(i);
            if (id.equals(e.getAttribute("id")))
                return e;
        }
        return null;
    }

    private static void registerIds(Element e)
    {
        if (e.hasAttribute("id"))
            e.setIdAttribute("id", true);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                registerIds((Element) n);
        }
    }

    private class ElementUpdate implements UpdateProcessor
    {
        private Element m_update;

        ElementUpdate(Element update)
        {
            m_update = update;
        }

        public void process()
        {
            String parentId = m_update.getAttribute("parentElementID");
            Element parent = find(parentId);
            if (parent == null) {
                m_log.warn("ElementUpdate for unknown parent " + parentId + " skipped");
                return;
            }
            for (Node n = m_update.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element element = (Element) m_doc.importNode(n, true);
                Element old = find(element.getAttribute("id"));
                if (old == parent || (old != null && isAncestor(old, parent))) {
                    m_log.warn("ElementUpdate would put " + parentId + " inside itself; skipped");
                    continue;
                }
                if (old != null && old.getParentNode() == parent) {
                    parent.replaceChild(element, old);
                } else {
                    if (old != null)
                        old.getParentNode().removeChild(old);
                    parent.appendChild(element);
                }
                registerIds(element);
            }
        }
    }

    private static boolean isAncestor(Node ancestor, Node node)
    {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n == ancestor)
                return true;
        }
        return false;
    }

    private class ElementDelete implements UpdateProcessor
    {
        private Element m_update;

        ElementDelete(Element update)
        {
            m_update = update;
        }

        public void process()
        {
            Element old = find(m_update.getAttribute("elementID"));
            if (old != null && old.getParentNode() != null && old != m_doc.getDocumentElement())
                old.getParentNode().removeChild(old);
        }
    }

    private class AttributeChange implements UpdateProcessor
    {
        private Element m_update;
        private boolean m_set;

        AttributeChange(Element update, boolean set)
        {
            m_update = update;
            m_set = set;
        }

        public void process()
        {
            Element e = find(m_update.getAttribute("parentElementID"));
            String name = m_update.getAttribute("name");
            if (e == null || name.length() == 0 || name.equals("id"))
                return;
            if (m_set)
                e.setAttribute(name, m_update.getAttribute("value"));
            else
                e.removeAttribute(name);
        }
    }
}
