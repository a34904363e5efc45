/*
 * Checks UpdateQueue on its own, without a client session. Element fragments are made with
 * UpdateBuilder and given to add() with a category, and getNext() hands back one packet element
 * with a packetID. The first test checks how updates with the same key are merged into a packet.
 * The second checks which packet IDs acknowledge() accepts, and that categories the queue is not
 * subscribed to are dropped.
 */
package com.hp.asd.spm.server.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.asd.spm.SpmClient;
import com.hp.asd.spm.common.discovery.CategoryConstants;
import com.hp.asd.util.common.DOMUtils;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The merging and acknowledging of update packets that every client's getUpdate rests on.
 */
public class UpdateQueueTest {

	/**
	 * JUnit makes a new instance for each test, so each test builds its fragments in a new
	 * document.
	 */
	private final UpdateBuilder m_builder = new UpdateBuilder(DOMUtils.newDocument());

	/**
	 * Builds an ElementUpdate on parent holding one State child; the ID of the State child is what
	 * makes two updates count as the same key.
	 */
	private Element elementUpdate(String parent, String id, String value) {
		Document doc = m_builder.getDocument();
		Element update = m_builder.updateElement(parent);
		Element child = doc.createElement("State");
		child.setAttribute("ID", id);
		child.setAttribute("value", value);
		update.appendChild(child);
		return update;
	}

	@Test
	public void laterUpdatesOfOneKeyReplaceEarlierOnes() throws Exception {
		SpmClient.base();
		UpdateQueue q = new UpdateQueue();
		q.subscribe(CategoryConstants.ALL_UPDATES);
		try {
			q.add(elementUpdate("p", "p.state", "Okay"), CategoryConstants.STATUS_UPDATES);
			q.add(elementUpdate("p", "q.state", "Okay"), CategoryConstants.STATUS_UPDATES);
			q.add(elementUpdate("p", "p.state", "Error"), CategoryConstants.STATUS_UPDATES);
			q.add(m_builder.updateAttr("p", "value", "1"), CategoryConstants.STATUS_UPDATES);
			q.add(m_builder.deleteAttr("p", "value"), CategoryConstants.STATUS_UPDATES);
			q.add(m_builder.deleteElement("x"), CategoryConstants.DISCOVERY_UPDATES);
			q.add(m_builder.deleteElement("x"), CategoryConstants.DISCOVERY_UPDATES);
			q.add(m_builder.event("e", "1"), CategoryConstants.EVENT_UPDATES);
			q.add(m_builder.event("e", "1"), CategoryConstants.EVENT_UPDATES);
			Element packet = q.getNext();
			assertEquals("0", packet.getAttribute("packetID"));
			// Trace: the Error update for p.state replaces the Okay one, updateAttr is cancelled
			// by the deleteAttr that follows it, and the two deletes of x merge into one, but both
			// events stay; that gives six children, the first labelled State by children().
			assertEquals("State,ElementUpdate,AttributeDelete,ElementDelete,Event,Event", children(packet));
			// q.state comes first, so the replaced p.state update is appended at the end, not kept
			// in its earlier place.
			assertEquals("q.state", ((Element) packet.getFirstChild().getFirstChild()).getAttribute("ID"));
			assertEquals("Error", ((Element) packet.getFirstChild().getNextSibling().getFirstChild()).getAttribute("value"));
		} finally {
			q.destroy();
		}
	}

	@Test
	public void onlyTheLastPacketIsAcknowledgedAndOnlySubscribedCategoriesCome() throws Exception {
		SpmClient.base();
		UpdateQueue q = new UpdateQueue();
		q.subscribe(CategoryConstants.STATUS_UPDATES);
		try {
			q.add(m_builder.event("e", "1"), CategoryConstants.EVENT_UPDATES);
			// Only STATUS_UPDATES are subscribed, so the event is dropped and there is no packet.
			assertNull(q.getNext());
			q.add(elementUpdate("p", "p.state", "Okay"), CategoryConstants.STATUS_UPDATES);
			assertEquals("0", q.getNext().getAttribute("packetID"));
			q.add(elementUpdate("p", "p.state", "Error"), CategoryConstants.STATUS_UPDATES);
			assertEquals("1", q.getNext().getAttribute("packetID"));
			// Packet 1 was returned last; after acknowledging 0, the next getNext returns packet 0
			// with both its old p.state update and the new z.state one.
			q.acknowledge("0"); // not the packet returned last: packet 0 stays and takes the next update
			q.add(elementUpdate("p", "z.state", "Okay"), CategoryConstants.STATUS_UPDATES);
			Element again = q.getNext();
			assertEquals("0", again.getAttribute("packetID"));
			assertEquals(2, again.getChildNodes().getLength());
			q.acknowledge("0");
			q.add(elementUpdate("p", "z.state", "Error"), CategoryConstants.STATUS_UPDATES);
			// Packet 0 was acknowledged, but packet 1 was not, so the next update is returned as
			// packet 1 again; only once 1 is acknowledged does packet 2 appear.
			assertEquals("1", q.getNext().getAttribute("packetID")); // still not acknowledged
			q.acknowledge("1");
			q.add(elementUpdate("p", "z.state", "Okay"), CategoryConstants.STATUS_UPDATES);
			assertEquals("2", q.getNext().getAttribute("packetID"));
		} finally {
			q.destroy();
		}
	}

	/**
	 * Joins the child node names with commas, renaming the ElementUpdate whose State has ID
	 * q.state to State, so the expected string can tell it apart from the p.state update.
	 */
	private static String children(Element packet) {
		StringBuilder names = new StringBuilder();
		for (org.w3c.dom.Node n = packet.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("ElementUpdate") && n.getFirstChild() != null
					&& ((Element) n.getFirstChild()).getAttribute("ID").equals("q.state")) {
				name = "State";
			}
			names.append(names.length() > 0 ? "," : "").append(name);
		}
		return names.toString();
	}
}
