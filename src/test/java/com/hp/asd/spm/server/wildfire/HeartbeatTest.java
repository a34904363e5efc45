package com.hp.asd.spm.server.wildfire;

import static org.junit.Assert.assertEquals;

import com.hp.asd.spm.SpmClient;

import org.junit.Test;

/**
 * The terminal-server refresher's up/down rules: a warm-up, then slow decay and slow recovery.
 */
public class HeartbeatTest {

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
		assertEquals(TSRefresher.WARMING_UP, run(beat, false, 11));
		assertEquals(TSRefresher.NOT_RESPONDING, run(beat, false, 1));
		assertEquals(TSRefresher.NOT_RESPONDING, run(beat, true, 14));
		assertEquals(TSRefresher.RESPONDING, run(beat, true, 1));
		TSRefresher.Heartbeat up = TSRefresher._instance.new Heartbeat();
		assertEquals(TSRefresher.RESPONDING, run(up, true, 12));
		assertEquals(TSRefresher.RESPONDING, run(up, false, 3));
	}
}
