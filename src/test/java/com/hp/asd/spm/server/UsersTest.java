/*
 * Tests the access rules of urn:csa-service: a line sent to port 3929 sets a session's user, roles
 * rank guest below operator below administrator, and a guest's privileged calls end in "Access
 * denied" faults. Other tests change the user registry and read it back through a new
 * DefaultUserManager, list sessions and clean up idle ones, and use proxy HttpSessions to create a
 * session while a cleanup runs. Parameter files are read per user, falling back to the default
 * user's, and only sufficient roles may write them. Several tests reach server singletons
 * directly, which works because the webapp loads classes through the test's parent loader.
 */
package com.hp.asd.spm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asd.spm.SpmClient;
import com.hp.asd.spm.common.SessionInfo;
import com.hp.asd.spm.common.access.CSAUser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.soap.SOAPException;
import org.junit.Test;

/**
 * Sign-in on port 3929, roles, the users of the amsuser group, sessions, parameter files and the
 * disk report. The host has the group amsuser with the member spmadmin (README, host setup).
 */
public class UsersTest {

	/**
	 * The call must end in a SOAP fault whose message starts with "Access denied"; a call that
	 * returns normally fails the test.
	 */
	static void assertRefused(SpmClient client, String method, Object... args) throws Exception {
		try {
			client.call(method, args);
			fail(method + " is refused");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Access denied"));
		}
	}

	@Test
	public void signInTakesRootAndGroupMembersOnly() throws Exception {
		SpmClient client = SpmClient.entered();
		// signIn sends "<sessionId> root" and returns the server's one-line answer; OK means the
		// user was taken for this session.
		assertEquals("OK", client.signIn("root"));
		CSAUser user = (CSAUser) client.call("login");
		assertEquals("root", user.getUserId());
		assertEquals("administrator", user.getRole());
		client.call("logout");
		assertEquals("OK", client.signIn("spmadmin"));
		assertEquals("spmadmin", ((CSAUser) client.call("login")).getUserId());
		client.call("logout");
		// daemon is taken, but since it is neither root nor in amsuser, login reports guest as the
		// user id.
		assertEquals("OK", client.signIn("daemon")); // a user of the host outside the group
		assertEquals("guest", ((CSAUser) client.call("login")).getUserId());
		// An unknown user gets FAILED and the session stays guest.
		assertEquals("FAILED", client.signIn("nosuchuser"));
		assertEquals("guest", ((CSAUser) client.call("login")).getUserId());
	}

	@Test
	public void guestIsRefusedOperatorAndAdministratorCalls() throws Exception {
		SpmClient guest = SpmClient.entered();
		assertRefused(guest, "getSessionsInfo");
		assertRefused(guest, "getUsers");
		assertRefused(guest, "sendMsgToAllConsoles", "x");
		// The same call succeeds for an administrator, so the refusals above come from the role.
		SpmClient.admin().call("getUsers");
	}

	@Test
	public void administratorSetsAndRemovesRolesThatPersist() throws Exception {
		SpmClient admin = SpmClient.admin();
		// setUser answers with an array of users whose first entry is spmadmin with its new role.
		CSAUser[] users = (CSAUser[]) admin.call("setUser", new CSAUser("spmadmin", "operator"));
		assertEquals("spmadmin:operator", users[0].getUserId() + ":" + users[0].getRole());
		assertTrue(((String) admin.call("listUsers")).contains("spmadmin:operator "));
		// The cast to Object passes the array as one argument instead of spreading it over the
		// varargs.
		admin.call("setUsers", (Object) new CSAUser[] { new CSAUser("root", "guest"), new CSAUser("nobody", "operator") });
		// root keeps administrator, and the unknown nobody is reported with user id guest, so
		// setUsers changed neither.
		assertEquals("administrator", SPMServer.getUserManager().getUser("root").getRole());
		assertEquals("guest", SPMServer.getUserManager().getUser("nobody").getUserId());
		// saved on exit and read again by a new user manager, as at the next start
		SPMServer.getUserManager().exit();
		// exit above saved the registry; a fresh manager loading it must see spmadmin as operator.
		DefaultUserManager restarted = new DefaultUserManager();
		restarted.loadRegistry();
		assertEquals("operator", restarted.getUser("spmadmin").getRole());
		// Removing spmadmin's entry answers with an empty array.
		assertEquals(0, ((CSAUser[]) admin.call("removeUser", new CSAUser("spmadmin", "operator"))).length);
		admin.call("removeUsers", (Object) new CSAUser[] { new CSAUser("root", "administrator") });
		// Removing root's entry still leaves root listed as administrator.
		assertTrue(((String) admin.call("listUsers")).contains("root:administrator "));
		// Resets spmadmin to guest so later tests in the same JVM start from that role.
		admin.call("setUsers", (Object) new CSAUser[] { new CSAUser("spmadmin", "guest") });
	}

	@Test
	public void anUnreadableRegistryIsNotSavedOver() throws Exception {
		File file = new File(SpmClient.AMS, "config/SpmUsers.su");
		byte[] saved = Files.readAllBytes(file.toPath());
		// The garbage is written and the original restored inside this block, so the real bytes
		// are back before the lock is released.
		synchronized (((BaseUserManager) SPMServer.getUserManager()).m_users) { // no save by the server meanwhile
			try {
				Files.write(file.toPath(), "not a registry".getBytes("UTF-8"));
				// init reads the unparseable file just written; the next line checks that the file
				// still holds exactly that text.
				new DefaultUserManager().init(); // as at the next start
				assertEquals("not a registry", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			} finally {
				Files.write(file.toPath(), saved);
			}
		}
	}

	@Test
	public void rolesRankGuestOperatorAdministrator() {
		CSAUser operator = new CSAUser("u", "operator");
		assertTrue(operator.hasSufficientRole("guest"));
		assertTrue(operator.hasSufficientRole("operator"));
		assertFalse(operator.hasSufficientRole("administrator"));
		// superuser is not one of the three ranked roles, so an operator does not have it.
		assertFalse(operator.hasSufficientRole("superuser"));
	}

	@Test
	public void sessionsAreListedAndIdleOnesCleanedUp() throws Exception {
		SpmClient idle = SpmClient.entered();
		// The sleep makes this session's last access more than 1000 ms old before the cleanup
		// below runs with that limit.
		Thread.sleep(1500);
		SpmClient admin = SpmClient.admin();
		SessionInfo[] infos = (SessionInfo[]) admin.call("getSessionsInfo");
		boolean found = false;
		for (SessionInfo info : infos) {
			// Matches on the id parsed from the cookie and on the loopback address every client
			// here connects from.
			found |= info.getSessionId().equals(idle.sessionId()) && info.getRemoteAddr().equals("127.0.0.1");
		}
		assertTrue(found);
		// With a 1000 ms limit the idle client, about 1500 ms since its last call, is removed,
		// while admin's recent call keeps it; the last getVersion checks that.
		SPMSSessions.getSessionMap().cleanupIdleSessions(1000);
		try {
			idle.call("getVersion");
			fail("an idle session is gone");
		} catch (SOAPException e) {
			// A removed session is answered like one that never entered.
			assertEquals("Not entered yet.", e.getMessage());
		}
		admin.call("getVersion");
	}

	/**
	 * An HTTP session whose every read of its last access time first runs the task during on
	 * another thread, waiting for it at most 500 ms.
	 */
	static HttpSession httpSession(String id, Runnable during) {
		// Only getLastAccessedTime, getId (the given id) and isNew (true) get answers; every other
		// method returns null.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getLastAccessedTime")) {
						Thread t = new Thread(during);
						t.start();
						// join(500) bounds the wait, so the cleanup goes on after half a second
						// even if the task blocks; a null task gives a thread that does nothing.
						t.join(500);
						// Answering the current time means the session never looks idle.
						return System.currentTimeMillis();
					}
					return method.getName().equals("getId") ? id : method.getName().equals("isNew") ? (Object) true : null;
				});
	}

	@Test
	public void sessionCreatedDuringIdleCleanupIsKept() throws Exception {
		SpmClient.base();
		SPMSSessions sessions = SPMSSessions.spmsSessions();
		HttpSession created = httpSession("created", null);
		AtomicBoolean once = new AtomicBoolean();
		// compareAndSet lets only the first read of a last access time create the session,
		// although both known sessions carry this task.
		Runnable create = () -> {
			if (once.compareAndSet(false, true)) {
				sessions.sessionCreated(new HttpSessionEvent(created));
			}
		};
		HttpSession[] known = { httpSession("known1", create), httpSession("known2", create) };
		try {
			for (HttpSession s : known) {
				sessions.sessionCreated(new HttpSessionEvent(s));
			}
			// a session is created while the cleanup reads the known ones
			sessions.cleanupIdleSessions(Long.MAX_VALUE);
			// Polls at most 50 times 20 ms, about one second, because the creation may finish
			// after join's 500 ms bound.
			for (int i = 0; i < 50 && sessions.getHttpSession("created") == null; i++) {
				Thread.sleep(20);
			}
			// Identity check: the map must hold the very proxy passed to sessionCreated.
			assertTrue(sessions.getHttpSession("created") == created);
		} finally {
			// Destroying all three takes them out of the shared session map so other tests do not
			// see them.
			for (HttpSession s : new HttpSession[] { known[0], known[1], created }) {
				sessions.sessionDestroyed(new HttpSessionEvent(s));
			}
		}
	}

	@Test
	public void parameterFilesFallBackToTheDefaultUser() throws Exception {
		SpmClient guest = SpmClient.entered();
		// A guest may read; with no file of its own the values come from the default user's files.
		assertEquals("Linux", ((Map) guest.call("getParameters", "ams.system.properties")).get("os.name"));
		assertEquals("vt100", ((Map) guest.call("getParameters", "telnet.conf")).get("terminal"));
		Hashtable params = new Hashtable();
		params.put("terminal", "xterm");
		try {
			guest.call("setParameters", "telnet.conf", params);
			fail("a guest cannot write");
		} catch (SOAPException e) {
			assertEquals("You must login first.", e.getMessage());
		}
		// signed in as the user guest, with the name as read from the sign-in line
		SPMSSessions.getSessionMap().getSession(guest.sessionId()).authenticated(new String("guest"));
		try {
			guest.call("setParameters", "telnet.conf", params);
			fail("the user guest cannot write");
		} catch (SOAPException e) {
			assertEquals("You must login first.", e.getMessage());
		}
		SpmClient admin = SpmClient.admin();
		admin.call("setParameters", "telnet.conf", params);
		// Writing as root creates the file in config/root, root's own directory.
		assertTrue(new File(SpmClient.AMS, "config/root/telnet.conf").exists());
		assertEquals("xterm", ((Map) admin.call("getParameters", "telnet.conf")).get("terminal"));
		// The guest still reads the default vt100, so root's file applies only to root.
		assertEquals("vt100", ((Map) guest.call("getParameters", "telnet.conf")).get("terminal"));
		// Scans this process's open descriptors on Linux; none may still point at a telnet.conf
		// after the calls above.
		for (File fd : new File("/proc/self/fd").listFiles()) { // the parameter files were closed
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith("/telnet.conf"));
		}
		assertEquals("60", ((Map) admin.call("getParameters", "spm.conf")).get("refresh"));
		Hashtable conf = new Hashtable();
		conf.put("CMFD_ARCH_INT", "9");
		try {
			guest.call("setParameters", "ams.conf", conf);
			fail("only an administrator writes ams.conf");
		} catch (SOAPException e) {
			assertEquals("Access denied", e.getMessage());
		}
		admin.call("setParameters", "ams.conf", conf);
		// ams.conf is shared: the value written by the administrator is what the guest reads.
		assertEquals("9", ((Map) guest.call("getParameters", "ams.conf")).get("CMFD_ARCH_INT"));
	}

	@Test
	public void diskReport() throws Exception {
		// WOT1 answers a text disk report that must contain a Filesystem heading.
		String report = (String) SpmClient.entered().call("WOT1");
		assertTrue(report, report.contains("Filesystem"));
	}
}
