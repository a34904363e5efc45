/*
 * Drives console operations through the cmfd daemon on loopback and checks what they change:
 * forcing and clearing a console as seen in its holder, its users and the map status updates,
 * messages appended to per-console log files, and answers given while the daemon is stopped. A
 * separate test polls an empty file with FileObserver to check that descriptors do not pile up.
 */
package com.hp.asd.spm.server.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asd.spm.SpmClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import javax.activation.DataHandler;

import org.apache.soap.SOAPException;
import org.junit.Test;

/**
 * The live console jobs through the console manager daemon cmfd (its stand-in on 127.0.0.1:6500).
 */
public class ConsoleTest {
	/**
	 * One file named <console>.log per console is read from here.
	 */
	static final File LOGS = new File(SpmClient.AMS, "logs/cmf.dated/current");
	static final String CMFD = new File(SpmClient.AMS, "bin/cmfd").getPath();

	static String log(String console) throws Exception {
		return new String(Files.readAllBytes(new File(LOGS, console + ".log").toPath()), "UTF-8");
	}

	@Test
	public void pollingAnUnchangedFileKeepsOneHandle() throws Exception {
		File empty = File.createTempFile("observed", ".log");
		FileObserver observer = new FileObserver(empty.getPath());
		try {
			// Counts this process's open descriptors before polling.
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 200; i++) {
				// An empty file gives 0 bytes on every read.
				assertEquals(0, observer.readTail(new byte[16], false));
			}
			// Allows up to 99 extra descriptors over 200 polls, so a new descriptor held per poll
			// would exceed it.
			assertTrue(new File("/proc/self/fd").list().length < open + 100);
		} finally {
			observer.close();
			empty.delete();
		}
	}

	@Test
	public void forcedConsoleHasAHolderAndUsersUntilCleared() throws Exception {
		SpmClient admin = SpmClient.admin();
		// Waits until the console port's status reads Open in the map before forcing.
		RefresherTest.awaitMap(admin, 40000, "<Status ID=\"ts1:2201.status\" value=\"Open\"");
		assertEquals(Boolean.TRUE, admin.call("forceConsole", "ts1-con"));
		assertEquals("127.0.0.1", admin.call("getConsolePortHolder", "ts1-con"));
		// Each entry reads console;user;address;mode, here root from loopback in ex mode.
		assertArrayEquals(new String[] { "ts1-con;root;127.0.0.1;ex" },
				(String[]) admin.call("getConsoleUsers", "ts1-con"));
		admin.awaitUpdates(40000, "<Status ID=\"ts1:2201.status\" value=\"In use (ex)\"");
		assertEquals(Boolean.TRUE, admin.call("clearConsole", "ts1-con"));
		// After a clear the holder reads Unknown, the same answer given while the daemon is down.
		assertEquals("Unknown", admin.call("getConsolePortHolder", "ts1-con"));
		assertEquals(0, ((String[]) admin.call("getConsoleUsers", "ts1-con")).length);
		admin.awaitUpdates(40000, "<Status ID=\"ts1:2201.status\" value=\"Open\"");
	}

	@Test
	public void messagesLandInTheConsoleLogs() throws Exception {
		SpmClient admin = SpmClient.admin();
		assertEquals(Boolean.TRUE, admin.call("sendMsgToConsole", "wf1-part0", "hello one"));
		assertTrue(log("wf1-part0").contains("hello one"));
		assertEquals(Boolean.TRUE, admin.call("sendMsgToAllConsoles", "hello all"));
		// The broadcast must reach each of these five consoles' logs.
		for (String console : new String[] { "marvel1-os", "wf1-part0", "wf1-part1", "ts1-con", "generic1" }) {
			assertTrue(console, log(console).contains("hello all"));
		}
		DataHandler log = (DataHandler) admin.call("getConsoleLog", "wf1-part0");
		String text = new Scanner(log.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(text, text.contains("hello one"));
		// The path is relative and under cmflogs/current, not the logs directory read by log().
		assertEquals("cmflogs/current/wf1-part0.log", admin.call("getConsoleLogPath", "wf1-part0"));
		try {
			admin.call("getConsoleLogPath", "nosuch");
			fail("an unknown console has no log");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does NOT exist"));
		}
	}

	@Test
	public void stoppedDaemonAnswersEmptyWithoutHanging() throws Exception {
		SpmClient admin = SpmClient.admin();
		assertTrue(SpmClient.get("/cmfd").contains("Cmfd daemon is alive."));
		// Stops the daemon with the same script base() uses; the finally block starts it again so
		// later tests have it.
		SpmClient.run(CMFD, "stop");
		try {
			assertTrue(SpmClient.get("/cmfd").contains("Cmfd daemon is NOT alive."));
			assertEquals(Boolean.FALSE, admin.call("forceConsole", "ts1-con"));
			assertEquals(Boolean.FALSE, admin.call("sendMsgToConsole", "ts1-con", "lost"));
			assertEquals(0, ((String[]) admin.call("getConsoleUsers", "ts1-con")).length);
			assertEquals("Unknown", admin.call("getConsolePortHolder", "ts1-con"));
			// Passes if the log file is missing or does not contain the lost message.
			assertFalse(new File(LOGS, "ts1-con.log").exists() && log("ts1-con").contains("lost"));
		} finally {
			SpmClient.run(CMFD, "start");
		}
	}
}
