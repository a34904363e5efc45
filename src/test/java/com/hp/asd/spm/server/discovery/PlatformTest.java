/*
 * Adds a platform through SOAP, finds it in the SystemMapStorage singleton by name, and adds a
 * console to the map file by hand. Then it feeds Platform.compareAndUpdate with copies of the
 * platform's element built by discovered, which set the State value and add or drop one partition
 * on telnet port 2501. The checks cover the partition's property map linking it to the console,
 * deletion after a report without the partition, and the updates sent to the admin client.
 */
package com.hp.asd.spm.server.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.asd.spm.SpmClient;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How a platform merges what a refresher discovered into the live map: partitions come and go,
 * a partial report deletes nothing, and a partition is tied to its console by the telnet port.
 */
public class PlatformTest {

	/**
	 * Sets ID, sets value only when it is not null, appends the element and returns it so callers
	 * can add children.
	 */
	static Element child(Document doc, Element parent, String tag, String id, String value) {
		Element elem = doc.createElement(tag);
		elem.setAttribute("ID", id);
		if (value != null) {
			elem.setAttribute("value", value);
		}
		parent.appendChild(elem);
		return elem;
	}

	/** A copy of the platform's element with the given state, and a partition if asked. */
	static Element discovered(Platform platform, String state, boolean partition) {
		// The deep clone keeps the live map untouched but stays owned by the same document, so
		// createElement below works.
		Element copy = (Element) platform.getElement().cloneNode(true);
		Document doc = copy.getOwnerDocument();
		// The platform element must have a State child; its ID is kept on the replacement so the
		// merge can match it.
		Element old = com.hp.asd.util.common.DOMUtils.getChildByTagName(copy, "State");
		Element newState = doc.createElement("State");
		newState.setAttribute("ID", old.getAttribute("ID"));
		newState.setAttribute("value", state);
		copy.replaceChild(newState, old);
		// Removes the Partition child found by tag, so the copy reports one only when asked.
		Element part = com.hp.asd.util.common.DOMUtils.getChildByTagName(copy, "Partition");
		if (part != null) {
			copy.removeChild(part);
		}
		if (partition) {
			// For example, a platform with ID P gets partition P.hp0 with children P.hp0.state
			// (value Okay) and P.hp0.pmap, whose Name is part0.
			String id = platform.getID() + ".hp0";
			part = child(doc, copy, "Partition", id, null);
			// Port 2501 equals the port of the console added by hand below, which is what ties the
			// two.
			part.setAttribute("telnetPort", "2501");
			child(doc, part, "State", id + ".state", "Okay");
			Element pmap = child(doc, part, "PropertyMap", id + ".pmap", null);
			Element name = doc.createElement("Property");
			name.setAttribute("name", "Name");
			name.setAttribute("value", "part0");
			pmap.appendChild(name);
		}
		return copy;
	}

	@Test
	public void partitionsAreAddedTiedToTheirConsoleAndDeletedOnlyOnAFullReport() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		admin.call("addPlatform", "127.0.0.12", "rules1", "", "None", "", "true", "true", "true", "");
		SystemMapStorage storage = SystemMapStorage.systemMapStorage();
		Platform platform = null;
		// Looks the platform up by its name rules1, because the server assigns its ID.
		for (Iterator iter = storage.platformMapIterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if ("rules1".equals(((Platform) entry.getValue()).getName())) {
				platform = (Platform) entry.getValue();
			}
		}
		String pid = platform.getID();
		// Inserts console <pid>:2501, named rules1-os, right after the platform's opening tag in
		// the map file.
		SystemMapTest.editByHand(SystemMapTest.systemMapFile().replace("<Platform ID=\"" + pid + "\">",
				"<Platform ID=\"" + pid + "\"><Console ID=\"" + pid + ":2501\"><PropertyMap ID=\"" + pid + ":2501.pmap\">"
						+ "<Property name=\"Name\" value=\"rules1-os\"/><Property name=\"Port Number\" value=\"2501\"/>"
						+ "<Property name=\"Type\" value=\"Linux\"/></PropertyMap></Console>"));
		// Seeing this console in an update shows that the hand edit reached the live map.
		admin.awaitUpdates(10000, "<Console ID=\"" + pid + ":2501\"");
		// The live document is read directly, so the checks see each merge as soon as
		// compareAndUpdate returns.
		Document map = storage.m_systemMap;
		try {
			platform.compareAndUpdate(discovered(platform, "Okay", true));
			Element pmap = map.getElementById(pid + ".hp0.pmap");
			assertNotNull(pmap);
			PropertyMap props = new PropertyMap(pmap, false);
			// The partition's hidden Console property holds the console ID, and the console's name
			// becomes the partition's operating system hostname.
			assertEquals(pid + ":2501", props.getProperty("Console"));
			assertTrue(props.isHidden("Console"));
			assertEquals("rules1-os", props.getProperty("Operating System Hostname"));
			assertEquals(pid + ".hp0", platform.getConsole(pid + ":2501").getOtherId());
			admin.awaitUpdates(10000, "<Partition ID=\"" + pid + ".hp0\"", "value=\"rules1-os\"");

			// With state Unknown the report counts as partial, so the partition stays; with
			// Warning the same report without it deletes it.
			platform.compareAndUpdate(discovered(platform, "Unknown", false));
			assertNotNull("a partial report deletes nothing", map.getElementById(pid + ".hp0"));
			platform.compareAndUpdate(discovered(platform, "Warning", false));
			assertNull(map.getElementById(pid + ".hp0"));
			admin.awaitUpdates(10000, "<ElementDelete elementID=\"" + pid + ".hp0\"", "value=\"Warning\"");
			assertFalse(SystemMapTest.systemMapFile().contains("rules1-os"));
		} finally {
			// Removes the platform whether or not the checks pass.
			admin.call("removePlatform", pid);
		}
	}
}
