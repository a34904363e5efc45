package com.hp.asd.spm.server.marvel;

import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Class which encapsulates the behavior required to maintain
 * identity mapping in the presence of dynamic model 
 * modification after parsing.
 *
 * Modifications of the ID attribute are treated as illegal.
 *
 * Additionally, nodes which are newly inserted into the
 * tree must update identity information at that point,
 * rather than the point of parse.
 *
 * Finally, nodes which are deleted from within the tree,
 * if they set their ID as part of the identity namespace,
 * must remove themselves from that namespace.
 */
public class IdentityMaintenance extends RawDomMutationEventSubscriber
{
/**
 * This method is responsible for hooking up the notifications
 * which are required for this instance of the class to perform
 * its role in identity maintenance.
 *
 * We subscribe for node insertion and removal events, then
 * chase the entire DOM tree subscribing for the attribute
 * modification events of every element.
 *
 * Note that we set the NodeInserted/Removed notifications to all
 * descendants, because we are responsible for tagging any newly
 * added nodes (with or without descendants) with identity mapping
 * entries and for removing any deleted nodes (with or without
 * descendants) from the identity mapping space.
 *
 *
 * @param doc: The document about to be modified in terms of identities.
 *
 */
public IdentityMaintenance(Document doc)
{
    // The document is used below as a DocumentTraversal and, on insertion, as a Xerces
    // CoreDocumentImpl, so it has to be a Xerces DOM document.
    Precondition.check( (null != doc), "Valid document"); 

    // Insertion and removal are subscribed on the document with descendants included, so this one
    // listener sees every node added to or removed from anywhere in the tree.
    subscribeForNodeInsertedIntoDocumentEvent(doc, true);
    subscribeForNodeRemovedEvent(doc, true);

    DocumentTraversal trav = (DocumentTraversal) doc;
    // Only elements are visited, so the casts to Element in the loop always hold; entity
    // references are not expanded.
    NodeIterator nodeIter = trav.createNodeIterator(doc,
        NodeFilter.SHOW_ELEMENT, null, false /* entityReferences */ );

    for (Element e = (Element) nodeIter.nextNode();
        null != e; 
        e = (Element) nodeIter.nextNode() )
    {
        // Attribute changes are subscribed per element without descendants, so each element
        // present now gets one subscription; elements added later are subscribed when they are
        // inserted.
        subscribeForAttributeModifiedEvent(e, false);
    }

    nodeIter.detach();
}

/**
 * Static method to get the current ID value for a specified
 * element node.  The ID specified may or may not match that
 * previously parsed, since it may have been modified.
 *
 * @param e: The element for which the ID is desired.
 * @return String: The current ID attribute value
 */
public static String getElementId(Element e)
{
    Precondition.check( (null != e), "Valid element with id"); 

    // DOM getAttribute returns an empty string when the attribute is absent, so callers compare
    // with "" to detect an element without an ID.
    String eId = e.getAttribute( IdentityMaintenance.getUniversalIdAttributeName() );
    Assertion.check((eId != null), "Non-null attribute value");
    return eId;
}
/**
 * Static method to get the name of the universal ID attribute.
 *
 * @return String: The name of the currently active universal ID attribute.
 */
public static String getUniversalIdAttributeName()
{
    return UNIVERSAL_ID_ATTRIBUTE_NAME;
}
/**
 * When elements are inserted, we need to update the ID information
 * as it exists from a parsing perpsective.  Therefore, when a
 * new element is inserted into a DOM tree, we will add it to the
 * identity namespace and subscribe for future modifications to
 * the attributes of that element.
 *
 * @param e: The event indicating an insertion into the DOM tree.
 * @see RawDomMutationEventSubscriber#onNodeInsertedIntoDocument
 */
protected void onNodeInsertedIntoDocument(MutationEvent e)
{
    super.onNodeInsertedIntoDocument(e);

    if (e.getTarget() instanceof Element)
    {
        // Elements inserted after construction were not covered by the constructor's walk, so they
        // get their attribute subscription here.
        subscribeForAttributeModifiedEvent((Node) e.getTarget(), false);
        Element elem = (Element) e.getTarget();
        String elemId = IdentityMaintenance.getElementId(elem);
        if (!("".equals(elemId)))
        {
            CoreDocumentImpl coreDoc = (CoreDocumentImpl) elem.getOwnerDocument();
            // Registering the ID in the document's identifier table lets getElementById find the
            // newly inserted element.
            coreDoc.putIdentifier (elemId, (Element) e.getTarget());
        }
    }
}
/**
 * When an element is removed, we stop listening to its attribute
 * modifications.  If the element has no ID, or is the one currently
 * registered for its ID, the IDs of the element and of all its element
 * descendants are removed from the identity map.
 *
 * @see RawDomMutationEventSubscriber#onNodeRemoved
 * 
 */
protected void onNodeRemoved(MutationEvent e)
{
    super.onNodeRemoved(e);
    if (e.getTarget() instanceof Element)
    {
        // This undoes the per-element attribute subscription made at construction or insertion.
        unsubscribeForAttributeModifiedEvent((Node) e.getTarget(), false);
        Element elem = (Element) e.getTarget();

        String elemId = IdentityMaintenance.getElementId(elem);
        if (!("".equals(elemId)))
        {
            Document doc = elem.getOwnerDocument();
            // IDs are cleared only when this element is the one registered under its ID, so an
            // entry held by another element with the same ID is left alone.
            if (elem == doc.getElementById(elemId))
            {
                // remove the ids of the whole removed subtree
                unregisterAllIds(elem);
            }
        }
        else
        {
            // an element without an ID may still hold descendants with IDs
            unregisterAllIds(elem);
        }
    }
}
/**
 * Removes from the document's identifier table whatever value the element's ID attribute currently
 * holds.
 */
private void unregisterId(Element e)
{
    String idValue = e.getAttribute( IdentityMaintenance.getUniversalIdAttributeName() );
    Document doc;

    if (idValue != null)
    {
        doc = e.getOwnerDocument();
        ((CoreDocumentImpl) doc).removeIdentifier(idValue);
    }
}

/**
 * Depth-first walk that clears the ID of every element in the subtree. Non-element nodes are
 * skipped and not descended into. Descendant IDs are removed without checking which element holds
 * each one.
 */
private void unregisterAllIds(Node n)
{
    if (null == n)
    {
        return;
    }
    if (n.getNodeType() == Node.ELEMENT_NODE)
    {
        unregisterId((Element) n);
        Node child = n.getFirstChild();

        while (child != null)
        {
            unregisterAllIds(child);
            child = child.getNextSibling();
        }
    }
}
/**
 * Modification of the universal ID attribute is considered
 * an illegal operation and is reported as an assertion failure.
 */
protected void onAttributeModified(MutationEvent e)
{
    super.onAttributeModified(e);

    // Assertion: we can't do anything reasonable
    // in the face an ID change, so IDs are treated
    // as immutable.

    if (UNIVERSAL_ID_ATTRIBUTE_NAME.equals(e.getAttrName()) )
    {
        // Any change to the ID attribute fails this assertion, and the identifier table is not
        // updated with the new value.
        Assertion.check(false, "ID attribute mutation currently considered illegal");
    }
}

/**
 * The name of the universal ID attribute across the all
 * elements in the MPMU.
 */
private static String UNIVERSAL_ID_ATTRIBUTE_NAME = "id";

}//end class
