/*
 * Checks the system map service end to end, by calling a running SPM server through SpmClient and
 * reading the files under SpmClient.AMS. Most tests first call getSystemMap, so that the session
 * has an update queue. They then make a change and check it twice: in SystemMap.xml, through
 * systemMapFile(), and in the update stream, through awaitUpdates. Tests that change shared server
 * state (the refresh period, console ports, descriptions, a hand-edited map) put the old value
 * back in a finally block, so later tests, including RefresherTest, which also calls editByHand,
 * see the shipped map.
 */
package com.hp.asd.spm.server.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asd.spm.SpmClient;
import com.hp.asd.util.common.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.soap.SOAPException;
import org.junit.Test;

/**
 * The system map jobs of urn:csa-service: the map and its updates, the configuration lists, and
 * the changes made through amsmgr.
 */
public class SystemMapTest {
	/**
	 * The server's own configuration file; tests read it to see whether an admin call was written
	 * to disk, not just sent as an update.
	 */
	static final File SYSTEM_MAP = new File(SpmClient.AMS, "config/SystemMap.xml");

	static String systemMapFile() throws Exception {
		return new String(Files.readAllBytes(SYSTEM_MAP.toPath()), "UTF-8");
	}

	/** Writes SystemMap.xml by hand and sends the server the reload packet, as amsmgr does. */
	static void editByHand(String map) throws Exception {
		// The server is not told of the write until the packet below arrives; the file alone does
		// not bring an update.
		Files.write(SYSTEM_MAP.toPath(), map.getBytes("UTF-8"));
		SYSTEM_MAP.setLastModified(System.currentTimeMillis() + 2000);
		// The first four bytes are a length prefix, 6 for the six letters of "reload", low byte
		// first; the same layout gives -4 for badLength in reloadPacketBringsAHandEdit.
		byte[] packet = { 6, 0, 0, 0, 'r', 'e', 'l', 'o', 'a', 'd' };
		DatagramSocket socket = new DatagramSocket();
		// UDP to the loopback address with no reply, so a caller learns of the reload only through
		// later updates.
		socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), ChangeListener.DEFAULT_PORT));
		socket.close();
	}

	@Test
	public void mapHoldsThePlatformsAndConsoles() throws Exception {
		SpmClient client = SpmClient.entered();
		String map = SpmClient.text(client.callXml("getSystemMap"));
		assertTrue(map, map.contains("<Platform ID=\"wf1\""));
		assertTrue(map, map.contains("<Console ID=\"ts1:2201\""));
		assertTrue(map, map.contains("<Console ID=\"gen1\""));
		assertTrue(map, map.contains("value=\"tsplat1\""));
	}

	@Test
	public void updatesNeedTheMapFirst() throws Exception {
		try {
			// No getSystemMap has been called in this fresh session, so the server has no queue to
			// read from.
			SpmClient.entered().callXml("getUpdate");
			fail("getUpdate before getSystemMap is refused");
		} catch (SOAPException e) {
			// The exact message is compared, so rewording the server's error breaks this test.
			assertEquals("UpdateQueue null.", e.getMessage());
		}
	}

	@Test
	public void listsTheConfigurationDirectories() throws Exception {
		SpmClient client = SpmClient.entered();
		// List equality depends on order, so the server must return these names in exactly this
		// order.
		assertEquals(Arrays.asList("Cached", "Marvel", "Simulator", "Terminal Server", "Wildfire"),
				Arrays.asList((String[]) client.call("getModels")));
		assertEquals(Arrays.asList("Linux", "Unix", "Windows"), Arrays.asList((String[]) client.call("getOstypes")));
		String layouts = SpmClient.text(client.callXml("getLayouts"));
		assertTrue(layouts, layouts.startsWith("<Templates"));
		assertTrue(layouts, layouts.contains("name=\"dual-cabinet\""));
	}

	@Test
	public void autoRefreshPeriodIsSecondsAndNeverNegative() throws Exception {
		SpmClient admin = SpmClient.admin();
		long old = ((Long) admin.call("getAutoRefreshPeriod")).longValue();
		try {
			// A negative period comes back as 0, and 90 comes back unchanged; the value is shared
			// by the whole server, so the finally block restores it.
			admin.call("setAutoRefreshPeriod", Long.valueOf(-5));
			assertEquals(Long.valueOf(0), admin.call("getAutoRefreshPeriod"));
			admin.call("setAutoRefreshPeriod", Long.valueOf(90));
			assertEquals(Long.valueOf(90), admin.call("getAutoRefreshPeriod"));
		} finally {
			admin.call("setAutoRefreshPeriod", Long.valueOf(old));
		}
	}

	@Test
	public void platformAddedChangedRefreshedAndRemoved() throws Exception {
		SpmClient admin = SpmClient.admin();
		// Needed before awaitUpdates, because updates are only queued for a session that has
		// fetched the map.
		admin.callXml("getSystemMap");
		admin.call("addPlatform", "127.0.0.9", "added1", "new one", "Terminal Server", "", "true", "true", "true", "");
		assertTrue(systemMapFile().contains("value=\"added1\""));
		// The new platform's ID is chosen by the server, so it is cut from the update: 14 is the
		// length of <Platform ID=", and the ID runs up to the next quote.
		String seen = admin.awaitUpdates(10000, "value=\"added1\"", "<Platform ID=\"");
		String id = seen.substring(seen.indexOf("<Platform ID=\"") + 14);
		id = id.substring(0, id.indexOf('"'));
		try {
			// Only the address differs from the first add, so the refusal comes from the name
			// "added1", which the error message must contain.
			admin.call("addPlatform", "127.0.0.10", "added1", "", "Terminal Server", "", "true", "true", "true", "");
			fail("a duplicate name is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("added1"));
		}
		try {
			admin.call("addPlatform", "127.0.0.10", "", "", "Terminal Server", "", "true", "true", "true", "");
			fail("an empty name is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("-name"));
		}
		admin.call("setPlatformPropertiesWF", id, "renamed1", "changed", "Terminal Server", "2001", "2004", "true",
				"false", "true", "");
		assertTrue(systemMapFile().contains("value=\"renamed1\""));
		admin.awaitUpdates(10000, "value=\"renamed1\"", "value=\"2004\"");
		// The refresh's result is not checked; the call only has to succeed for an ID that exists.
		admin.call("refreshPlatform", id);
		admin.call("removePlatform", id);
		assertFalse(systemMapFile().contains("renamed1"));
		// Removal must both drop the name from the file and send an ElementDelete carrying the
		// same ID.
		admin.awaitUpdates(10000, "<ElementDelete elementID=\"" + id + "\"");
		try {
			// Removing the same ID a second time is refused, with the ID in the message.
			admin.call("removePlatform", id);
			fail("an unknown platform is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(id));
		}
	}

	@Test
	public void genericConsoleAddedChangedAndRemoved() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		admin.call("addConsoleGeneric", "127.0.0.8", "2399", "gencon", "a console", "true", "true", "true", "");
		String seen = admin.awaitUpdates(10000, "value=\"gencon\"", "<Console ID=\"");
		// 13 is the length of <Console ID=", cut the same way as the platform ID above.
		String id = seen.substring(seen.indexOf("<Console ID=\"") + 13);
		id = id.substring(0, id.indexOf('"'));
		admin.call("setConsoleProperties", id, "gencon2", "Linux", "changed", "true", "true", "true", "");
		admin.call("setConsoleMappedPort", id, "3399", "true");
		admin.call("disableConsole", id);
		admin.call("disableConsoleLogging", id);
		admin.call("disableConsoleEvents", id);
		admin.call("setConsoleEventFile", id, "gencon.ev");
		// The six calls above are checked together: the three changed values must all arrive
		// within one 15 s wait.
		admin.awaitUpdates(15000, "value=\"gencon2\"", "value=\"3399\"", "\"Event File\" value=\"gencon.ev\"");
		String file = systemMapFile();
		assertTrue(file, file.contains("value=\"gencon.ev\""));
		admin.call("removeConsole", id);
		admin.awaitUpdates(10000, "<ElementDelete elementID=\"" + id + "\"");
		assertFalse(systemMapFile().contains("gencon2"));
	}

	@Test
	public void platformConsolePropertiesGoToThePlatform() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		// ts1:2201 is a console of platform ts1, so the port arrives in the platform's property
		// map ts1.pmap, not in a console element; the finally block sets it back to empty.
		admin.call("setConsoleMappedPort", "ts1:2201", "3201", "false");
		try {
			admin.awaitUpdates(10000, "<PropertyMap ID=\"ts1.pmap\"", "value=\"3201\"");
		} finally {
			admin.call("setConsoleMappedPort", "ts1:2201", "", "false");
		}
	}

	@Test
	public void aSecondMapDropsEarlierUpdatesAndEmptiedValuesClear() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		admin.call("setConsoleEventFile", "gen1", "before.ev");
		// The second getSystemMap already holds before.ev, so the updates that follow it must not
		// carry before.ev again.
		assertTrue(SpmClient.text(admin.callXml("getSystemMap")).contains("value=\"before.ev\""));
		String description = "Platform behind a terminal server";
		// The description is empty here; the update must carry an empty Description value and the
		// file must lose the old text.
		admin.call("setPlatformProperties", "ts1", "tsplat1", "", "Terminal Server", "", "true", "true", "true", "");
		try {
			String seen = admin.awaitUpdates(10000, "<PropertyMap ID=\"ts1.pmap\"");
			assertFalse(seen, seen.contains("before.ev"));
			assertTrue(seen, seen.contains("name=\"Description\" value=\"\""));
			assertFalse(systemMapFile().contains(description));
		} finally {
			admin.call("setPlatformProperties", "ts1", "tsplat1", description, "Terminal Server", "", "true", "true", "true", "");
			// An empty event file clears gen1's value, which is why neither the next map nor the
			// file may still hold before.ev.
			admin.call("setConsoleEventFile", "gen1", "");
		}
		String map = SpmClient.text(admin.callXml("getSystemMap"));
		assertTrue(map, map.contains(description) && !map.contains("before.ev"));
		assertFalse(systemMapFile().contains("before.ev"));
	}

	@Test
	public void refreshAllEndsWithACompletedTask() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		// refreshAll and discover each return a request ID, and each run ends with a CompletedTask
		// for that ID.
		String id = (String) admin.call("refreshAll");
		admin.awaitUpdates(20000, "<CompletedTask requestID=\"" + id + "\"");
		id = (String) admin.call("discover");
		admin.awaitUpdates(20000, "<CompletedTask requestID=\"" + id + "\"");
	}

	@Test
	public void reloadPacketBringsAHandEdit() throws Exception {
		SpmClient client = SpmClient.entered();
		client.callXml("getSystemMap");
		// A packet with a negative length goes first; the hand edit sent next must still be
		// applied, so the listener has to survive the bad packet.
		byte[] badLength = { (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff }; // -4
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(badLength, badLength.length, InetAddress.getByName("127.0.0.1"), ChangeListener.DEFAULT_PORT));
		socket.close();
		String map = systemMapFile();
		editByHand(map.replace("Generic console", "Edited by hand"));
		try {
			client.awaitUpdates(10000, "value=\"Edited by hand\"");
		} finally {
			editByHand(map);
		}
	}

	/**
	 * The value is 100,000 characters long; the timeout turns a hang while passing that output
	 * into a failure instead of a stuck build.
	 */
	@Test(timeout = 60000)
	public void amsmgrOutputLongerThanAPipeHolds() throws Exception {
		char[] value = new char[100000];
		Arrays.fill(value, 'x');
		File conf = new File(SpmClient.AMS, "config/long.conf");
		Files.write(conf.toPath(), ("long=" + new String(value) + "\n").getBytes("UTF-8"));
		try {
			Amsmgr amsmgr = new Amsmgr(conf.getPath(), "long");
			// amsmgr is run against long.conf for the key "long", and its output must be the whole
			// value.
			assertEquals(Amsmgr.SUCCESS, amsmgr.execAndWait());
			assertEquals(new String(value), amsmgr.outputMsg());
		} finally {
			conf.delete();
		}
	}

	@Test
	public void amsmgrThatCannotStartGivesMinusOne() throws Exception {
		Amsmgr amsmgr = new Amsmgr(new File(SpmClient.AMS, "config/ams.conf").getPath(), "x");
		// getCommand() exposes the command array itself, so replacing element 0 makes the process
		// start fail, which execAndWait reports as -1.
		amsmgr.getCommand()[0] = new File(SpmClient.AMS, "bin/nosuch").getPath();
		assertEquals(-1, amsmgr.execAndWait(new ByteArrayInputStream(new byte[1])));
	}

	@Test
	public void domFileTellsWhetherItWasWritten() throws Exception {
		DOMFile file = new DOMFile(new File(SpmClient.AMS, "nosuch"), "written.xml");
		file.setDocument(DOMUtils.newDocument());
		// The directory does not exist, so the write fails and synchronizeToFile returns false
		// instead of throwing.
		assertFalse(file.synchronizeToFile());
		file = new DOMFile(SpmClient.AMS, "written.xml");
		file.setDocument(DOMUtils.newDocument());
		assertTrue(file.synchronizeToFile());
		assertTrue(file.delete());
	}

	@Test
	public void testServletListsTheMap() throws Exception {
		SpmClient.base();
		String page = SpmClient.get("/test");
		assertTrue(page, page.contains("name=\"wildfire1\""));
		assertTrue(page, page.contains("key=id=\"wf1\""));
		assertTrue(page, page.contains("key=ip:p=\"127.0.0.4:2201\""));
		assertTrue(page, page.contains("key=id=\"gen1\""));
		assertTrue(page, page.contains("Terminal Server"));
		assertTrue(page, page.contains("Windows"));
	}
}
