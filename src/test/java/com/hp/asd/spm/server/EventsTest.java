/*
 * Tests the event path end to end and piece by piece. One test appends Event elements to the XML
 * file read at each events poll, waits through SpmClient.awaitUpdates for the mapped events to
 * reach an admin client, then reads the event log over SOAP. Other tests round-trip a console
 * event-definition file through save, list, read, rename and delete calls, check the
 * severity-to-priority table, and fill the two event queues past their limit. The test that edits
 * the shared data file writes its original bytes back in a finally block, so later tests see the
 * original content.
 */
package com.hp.asd.spm.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asd.spm.SpmClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import javax.activation.DataHandler;

import org.apache.soap.SOAPException;
import org.junit.Test;

/**
 * The events: AMU events of the MPMU stand-in through the event manager to the clients, the event
 * log, and the console event-definition files.
 */
public class EventsTest {
	/**
	 * This file is shared by the server's events poll and by addAmuEvent; a test that changes it
	 * must restore the bytes it read first.
	 */
	static final File EVENTS = new File(SpmClient.AMS, "data/mpmu/MV-7f000002.events.xml");

	/**
	 * Adds an AMU event, of no type when type is null, to the MPMU stand-in's data; it is served at
	 * the next events poll.
	 */
	static void addAmuEvent(String tag, String type) throws Exception {
		// The file must already hold a closing </Events> tag; if it does not, the replace below
		// returns the text unchanged and no event is added.
		String text = new String(Files.readAllBytes(EVENTS.toPath()), "UTF-8");
		// For example, tag "T1" with type "TestFault" gives id "mpmu.marvel-7f000002-0-T1",
		// uniqueTag "T1", type "TestFault", severity "sv1" and description "T1 happened".
		String event = "<Event id=\"mpmu.marvel-7f000002-0-" + tag + "\" uniqueTag=\"" + tag + "\""
				+ (type == null ? "" : " type=\"" + type + "\"")
				+ " severity=\"sv1\" timeStamp=\"17-Dec-2024 16:00:00\" description=\"" + tag + " happened\"/>";
		// String.replace swaps every occurrence, so a file with a single closing tag gets the new
		// event as its last child.
		Files.write(EVENTS.toPath(), text.replace("</Events>", event + "</Events>").getBytes("UTF-8"));
	}

	/**
	 * Reads the whole stream, using the \A delimiter to get one token; on an empty stream next()
	 * throws NoSuchElementException.
	 */
	static String text(DataHandler dh) throws Exception {
		return new Scanner(dh.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void amuEventReachesClientsAndTheEventLog() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callXml("getSystemMap");
		// The original bytes are kept so the finally block can restore them even when the wait
		// below times out.
		byte[] events = Files.readAllBytes(EVENTS.toPath());
		try {
			// T0 carries no type and T1 carries TestFault; the wait below needs an event named
			// after T1's type and one named ...marvel1.Alert.
			addAmuEvent("T0", null);
			addAmuEvent("T1", "TestFault");
			String seen = admin.awaitUpdates(40000, "<Event name=\"ams.amu.platform.marvel1.TestFault\"",
					"<Event name=\"ams.amu.platform.marvel1.Alert\"");
			// Priority 400 is what sv1 maps to in amuSeverityToPriority; after it come
			// semicolon-separated name/value pairs: message, name and otherTS, the timestamp from
			// the file.
			assertTrue(seen, seen.contains(";400;ams.amu.platform.marvel1.TestFault;message;T1 happened;name;marvel1;otherTS;17-Dec-2024 16:00:00"));
		} finally {
			Files.write(EVENTS.toPath(), events);
		}
		// trim drops trailing whitespace, so the last element after the split is the last logged
		// line, which must be T1's event.
		String log = text((DataHandler) admin.call("getEvents0")).trim();
		String[] lines = log.split("\n");
		assertTrue(log, lines[lines.length - 1].contains("ams.amu.platform.marvel1.TestFault;message;T1 happened"));
	}

	@Test
	public void consoleEventFilesAreKeptInTheEventsDirectory() throws Exception {
		SpmClient admin = SpmClient.admin();
		admin.callWithAttachment("match ams.*\n".getBytes("UTF-8"), "saveConsoleEventFile", "con.ev", "");
		assertTrue(Arrays.asList((String[]) admin.call("getConsoleEventFiles")).contains("con.ev"));
		assertEquals("match ams.*\n", text((DataHandler) admin.call("getConsoleEventFile", "con.ev")));
		// 12 is the byte length of "match ams.*\n": five letters, a space, five characters and the
		// newline.
		assertEquals(Long.valueOf(12), admin.call("lengthConsoleEventFile", "con.ev"));
		admin.call("renConsoleEventFile", "con.ev", "con2.ev");
		assertEquals(Boolean.FALSE, admin.call("existsConsoleEventFile", "con.ev"));
		assertEquals(Boolean.TRUE, admin.call("existsConsoleEventFile", "con2.ev"));
		admin.call("delConsoleEventFile", "con2.ev");
		assertEquals(Boolean.FALSE, admin.call("existsConsoleEventFile", "con2.ev"));
		try {
			// A name that climbs out of the events directory with ".." must fail with a fault
			// saying the path is not inside the directory.
			admin.call("getConsoleEventFile", "../config/SystemMap.xml");
			fail("a name outside the events directory is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not inside directory"));
		}
	}

	@Test
	public void amuSeveritiesBecomePriorities() {
		SPMSEvents events = SPMSEvents.spmsEvents();
		// sv-2 gives 100, sv-1 and sv0 give 200, sv1 gives 400 and sv2 gives 600; sv3 and null
		// both give 200.
		assertArrayEquals(new String[] { "100", "200", "200", "400", "600", "200", "200" },
				new String[] { events.amuSeverityToPriority("sv-2"), events.amuSeverityToPriority("sv-1"),
						events.amuSeverityToPriority("sv0"), events.amuSeverityToPriority("sv1"),
						events.amuSeverityToPriority("sv2"), events.amuSeverityToPriority("sv3"),
						events.amuSeverityToPriority(null) });
	}

	@Test
	public void eventQueuesHoldAtMostTheirLimit() throws Exception {
		// Starts the webapp first, so these threads are built in the same JVM as a running server,
		// whose classes the tests share through parent-loader priority.
		SpmClient.base();
		SPMSEventsThread events = new SPMSEventsThread();
		SPMSEvmPostThread post = new SPMSEvmPostThread();
		// 502 events is two more than the limit of 500 asserted below: received counts all 502,
		// while queued stops at 500.
		for (int i = 0; i < 502; i++) {
			events.queueEvent(new SPMSEvent("ams.test", "200"));
			post.queueEvent(new SPMSEvent("ams.test", "200"));
		}
		// For the post thread only received and queued are checked, not events_in_queue.
		assertTrue(events.toString(), events.toString().contains("events_received=502 events_queued=500 events_in_queue=500"));
		assertTrue(post.toString(), post.toString().contains("events_received=502 events_queued=500"));
	}
}
