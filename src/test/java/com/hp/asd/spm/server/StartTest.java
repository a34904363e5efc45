/*
 * Starts the webapp once through SpmClient.base and checks its status pages. Then it walks one
 * SOAP session through enter, version, login, logout and exit, and checks that a call made before
 * enter or after exit fails with a fault.
 */
package com.hp.asd.spm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asd.spm.SpmClient;
import com.hp.asd.spm.common.access.CSAUser;

import org.apache.soap.SOAPException;
import org.junit.Test;

/**
 * The start of the webapp and the SOAP session of urn:csa-service.
 */
public class StartTest {

	@Test
	public void startsAndShowsItsPages() throws Exception {
		// base() returns only after /monitor reports initialization, so the page reads below see a
		// finished start.
		SpmClient.base();
		String monitor = SpmClient.get("/monitor");
		assertTrue(monitor, monitor.contains("SPM Server is initialized."));
		assertTrue(monitor, monitor.contains("Log4J is configured."));
		assertTrue(monitor, monitor.contains("Configuration is initialized."));
		assertTrue(monitor, monitor.contains("Thread Group is initialized."));
		assertTrue(monitor, monitor.contains("SPMSMonitorThread"));
		assertTrue(SpmClient.get("/threads").contains("SPMSAuthThread"));
	}

	@Test
	public void sessionEntersLogsInAndExits() throws Exception {
		SpmClient client = SpmClient.entered();
		assertEquals("1.0.0", client.call("getVersion"));
		// The sessions page lists each session as "[id;", so the id parsed from the cookie must
		// equal the server's own.
		assertTrue(SpmClient.get("/sessions").contains("[" + client.sessionId() + ";"));
		CSAUser user = (CSAUser) client.call("login");
		// Without a sign-in on port 3929, login gives the guest role.
		assertEquals("guest", user.getRole());
		assertEquals("guest", ((CSAUser) client.call("logout")).getRole());
		client.call("exit");
		try {
			client.call("getVersion");
			fail("a call after exit is refused");
		} catch (SOAPException e) {
			assertEquals("Already exited.", e.getMessage());
		}
	}

	@Test
	public void callWithoutEnterIsRefused() throws Exception {
		try {
			// A new client that never called enter is refused on its first call.
			new SpmClient().call("getVersion");
			fail("a call before enter is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not entered yet."));
		}
	}
}
