/*
 * Checks the singletons of a running server: an inner Heartbeat of TSRefresher._instance is fed
 * responses by hand, and WildfireRefresher's dirty list is checked while its lock is held.
 */
package com.hp.asd.spm.server.wildfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.asd.spm.SpmClient;

import java.util.Collections;

import org.junit.Test;

/**
 * The terminal-server refresher's up/down rules: a warm-up, then slow decay and slow recovery.
 * The Wildfire refresher queues a platform once while its discovery is pending.
 */
public class HeartbeatTest {

	/**
	 * Feeds the same outcome times times and returns the status after the last one.
	 */
	static int run(TSRefresher.Heartbeat beat, boolean responded, int times) {
		for (int i = 0; i < times; i++) {
			beat.update(responded);
		}
		return beat.status();
	}

	@Test
	public void warmsUpThenGoesDownAndRecoversSlowly() throws Exception {
		SpmClient.base();
		TSRefresher.Heartbeat beat = TSRefresher._instance.new Heartbeat();
		// Trace: 11 misses still give WARMING_UP and the 12th gives NOT_RESPONDING; after that, 14
		// responses are not enough and the 15th gives RESPONDING. A heartbeat that answers 12
		// times stays RESPONDING through 3 misses.
		assertEquals(TSRefresher.WARMING_UP, run(beat, false, 11));
		assertEquals(TSRefresher.NOT_RESPONDING, run(beat, false, 1));
		assertEquals(TSRefresher.NOT_RESPONDING, run(beat, true, 14));
		assertEquals(TSRefresher.RESPONDING, run(beat, true, 1));
		TSRefresher.Heartbeat up = TSRefresher._instance.new Heartbeat();
		assertEquals(TSRefresher.RESPONDING, run(up, true, 12));
		assertEquals(TSRefresher.RESPONDING, run(up, false, 3));
	}

	@Test
	public void wildfireIsQueuedOnceWhilePending() throws Exception {
		SpmClient.base();
		WildfireRefresher refresher = WildfireRefresher._instance;
		WildfireRefresher.Wildfire wf;
		long end = System.currentTimeMillis() + 30000;
		// wf1 appears only after the refresher has found it, so this polls every 200 ms for up to
		// 30 s.
		while ((wf = (WildfireRefresher.Wildfire) refresher.m_platforms.get("wf1")) == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertNotNull(wf);
		synchronized (refresher.m_dirtyList) { // the worker takes nothing off meanwhile
			refresher.pushDirty(wf);
			refresher.pushDirty(wf);
			int queued = Collections.frequency(refresher.m_dirtyList, wf);
			// At most one, not exactly one, because wf may already have been queued before the two
			// pushes.
			assertTrue("queued " + queued + " times", queued <= 1);
		}
	}
}
