package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.common.discovery.UpdateConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates well-formed SystemMap update structures.
 * It assumes the XML namespaces are the default ones.
 */
public class UpdateBuilder implements SystemMapConstants, UpdateConstants
{
    /**
     * Every element is created in this document but left unattached, so the caller decides where
     * it goes.
     */
    private Document m_doc;

    /**
     * Creates a new builder for the given document.
     */
    public UpdateBuilder(Document doc)
    {
        m_doc = doc;
    }

    /**
     * Returns the document associated with this builder.
     */
    public Document getDocument()
    {
        return m_doc;
    }

    /**
     * Creates a new Update packet element with the given ID.
     */
    public Element updatePacket(long seqno)
    {
        // Created with a fixed namespace and an unprefixed name. UpdateQueue identifies updates by
        // getNodeName, so each name here must appear in its type table.
        Element elem = m_doc
                .createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update", "Update");
        // The decimal seqno, e.g. 42 becomes "42", is the exact string clients pass back to
        // UpdateQueue.acknowledge.
        elem.setAttribute("packetID", Long.toString(seqno));
        return elem;
    }

    /**
     * Creates a new Event element.
     */
    public Element event(String name, String val)
    {
        Element elem = m_doc.createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update", "Event");
        elem.setAttribute("name", name);
        elem.setAttribute("value", val);
        return elem;
    }

    /**
     * Creates a new CompletedTask element.
     */
    public Element completedTask(String reqid, Element result)
    {
        Element elem = m_doc
                .createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update", "CompletedTask");
        elem.setAttribute("requestID", reqid);
        // appendChild moves result into this element. It must belong to m_doc, or DOM throws
        // WRONG_DOCUMENT_ERR.
        elem.appendChild(result);
        return elem;
    }

    /**
     * Creates a new ElementUpdate element.
     */
    public Element updateElement(String id)
    {
        Element elem = m_doc
                .createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update", "ElementUpdate");
        // UpdateQueue merges ElementUpdates by the ID of their first child element, not by this
        // attribute.
        elem.setAttribute("parentElementID", id);
        return elem;
    }

    /**
     * Creates a new ElementDelete element.
     */
    public Element deleteElement(String id)
    {
        Element elem = m_doc
                .createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update", "ElementDelete");
        elem.setAttribute("elementID", id);
        return elem;
    }

    /**
     * Creates a new AttributeUpdate element.
     */
    public Element updateAttr(String id, String name, String val)
    {
        Element elem = m_doc.createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update",
                "AttributeUpdate");
        elem.setAttribute("parentElementID", id);
        elem.setAttribute("name", name);
        elem.setAttribute("value", val);
        return elem;
    }

    /**
     * Creates a new AttributeDelete element.
     */
    public Element deleteAttr(String id, String name)
    {
        Element elem = m_doc.createElementNS("http://schemas.vendor-b.example/alpha/smc/mpmu/data/update",
                "AttributeDelete");
        elem.setAttribute("parentElementID", id);
        elem.setAttribute("name", name);
        return elem;
    }
}
