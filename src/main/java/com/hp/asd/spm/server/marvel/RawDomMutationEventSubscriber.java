package com.hp.asd.spm.server.marvel;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Base class for objects that follow DOM Level 2 mutation events on a document whose nodes are
 * EventTargets (a Xerces DocumentImpl). Subclasses subscribe nodes and override the on... methods,
 * which do nothing here.
 *
 * With descendants false only events whose target is the node itself are passed on. With
 * descendants true, events whose target lies below the node are passed on too: they are caught in
 * the capture phase, since DOMNodeInsertedIntoDocument does not bubble. Every event reaches each
 * subscription once.
 */
public class RawDomMutationEventSubscriber
{
    private static final String NODE_INSERTED_INTO_DOCUMENT = "DOMNodeInsertedIntoDocument";
    private static final String NODE_REMOVED = "DOMNodeRemoved";
    private static final String ATTR_MODIFIED = "DOMAttrModified";

    /**
     * Subscription -> the listener registered for it, so an unsubscribe removes exactly that
     * listener. Subscribing the same node, type and scope again changes nothing.
     */
    private Map m_subscriptions = new HashMap();

    public RawDomMutationEventSubscriber()
    {
    }

    public void subscribeForNodeInsertedIntoDocumentEvent(Node node, boolean descendants)
    {
        subscribe(new Subscription(node, NODE_INSERTED_INTO_DOCUMENT, descendants));
    }

    public void subscribeForNodeRemovedEvent(Node node, boolean descendants)
    {
        subscribe(new Subscription(node, NODE_REMOVED, descendants));
    }

    public void subscribeForAttributeModifiedEvent(Node node, boolean descendants)
    {
        subscribe(new Subscription(node, ATTR_MODIFIED, descendants));
    }

    public void unsubscribeForAttributeModifiedEvent(Node node, boolean descendants)
    {
        unsubscribe(new Subscription(node, ATTR_MODIFIED, descendants));
    }

    /**
     * Called for each node inserted into the document, one call per node of an inserted subtree.
     */
    protected void onNodeInsertedIntoDocument(MutationEvent e)
    {
    }

    /**
     * Called before a node is removed from its parent; only the removed node is the target, not
     * its descendants.
     */
    protected void onNodeRemoved(MutationEvent e)
    {
    }

    /**
     * Called after an attribute of an element was added, changed or removed; the target is the
     * element.
     */
    protected void onAttributeModified(MutationEvent e)
    {
    }

    private synchronized void subscribe(Subscription s)
    {
        if (!m_subscriptions.containsKey(s)) {
            Listener l = new Listener(s.m_type, s.m_descendants);
            EventTarget target = (EventTarget) s.m_node;
            target.addEventListener(s.m_type, l, false);
            if (s.m_descendants)
                target.addEventListener(s.m_type, l, true);
            m_subscriptions.put(s, l);
        }
    }

    private synchronized void unsubscribe(Subscription s)
    {
        Listener l = (Listener) m_subscriptions.remove(s);
        if (l != null) {
            EventTarget target = (EventTarget) s.m_node;
            target.removeEventListener(s.m_type, l, false);
            if (s.m_descendants)
                target.removeEventListener(s.m_type, l, true);
        }
    }

    /**
     * Key of a subscription; nodes are compared by identity.
     */
    private static class Subscription
    {
        final Node m_node;
        final String m_type;
        final boolean m_descendants;

        Subscription(Node node, String type, boolean descendants)
        {
            m_node = node;
            m_type = type;
            m_descendants = descendants;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Subscription))
                return false;
            Subscription s = (Subscription) o;
            return s.m_node == m_node && s.m_type.equals(m_type)
                && s.m_descendants == m_descendants;
        }

        public int hashCode()
        {
            return System.identityHashCode(m_node) ^ m_type.hashCode() ^ (m_descendants ? 1 : 0);
        }
    }

    /**
     * Registered without capture, it takes the event at its target; registered with capture (for
     * descendants only), it takes events aimed below its node. The bubbling phase is ignored, as
     * the capture registration has already seen those events.
     */
    private class Listener implements EventListener
    {
        private final String m_type;
        private final boolean m_descendants;

        Listener(String type, boolean descendants)
        {
            m_type = type;
            m_descendants = descendants;
        }

        public void handleEvent(Event evt)
        {
            short phase = evt.getEventPhase();
            if (phase != Event.AT_TARGET && !(m_descendants && phase == Event.CAPTURING_PHASE))
                return;
            if (!(evt instanceof MutationEvent))
                return;
            MutationEvent e = (MutationEvent) evt;
            if (m_type == NODE_INSERTED_INTO_DOCUMENT)
                onNodeInsertedIntoDocument(e);
            else if (m_type == NODE_REMOVED)
                onNodeRemoved(e);
            else
                onAttributeModified(e);
        }
    }
}
