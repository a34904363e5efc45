package com.hp.asd.spm.server.discovery;

import static org.junit.Assert.assertTrue;

import com.hp.asd.spm.SpmClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The five refreshers on their platforms of the shipped SystemMap.xml, as a client sees them.
 */
public class RefresherTest {

	/** The map, and the updates that follow, until they hold each of the strings. */
	static String awaitMap(SpmClient client, long ms, String... wanted) throws Exception {
		String map = SpmClient.text(client.callXml("getSystemMap"));
		StringBuilder missing = new StringBuilder();
		for (String w : wanted) {
			if (!map.contains(w)) {
				missing.append(missing.length() > 0 ? "\u0000" : "").append(w);
			}
		}
		return missing.length() == 0 ? map : client.awaitUpdates(ms, missing.toString().split("\u0000"));
	}

	@Test
	public void marvelPlatformFollowsItsModel() throws Exception {
		SpmClient admin = SpmClient.admin();
		awaitMap(admin, 70000, "<State ID=\"mpmu1.state\" value=\"Error\"",
				"name=\"Number of Processors\" readonly=\"true\" value=\"4\"",
				"name=\"Total Memory\" readonly=\"true\" value=\"12288 MB\"");
		for (int i = 0; i < 12; i++) {
			admin.call("refreshAll");
		}
		File model = new File(SpmClient.AMS, "data/mpmu/MV-7f000002.xml");
		String text = new String(Files.readAllBytes(model.toPath()), "UTF-8");
		Files.write(model.toPath(), text.replace("sizeMB=\"4096\"", "sizeMB=\"2048\"").getBytes("UTF-8"));
		try {
			// within two MPMU polls of 15 s, however many refreshes came before
			admin.awaitUpdates(40000, "value=\"10240 MB\"");
		} finally {
			Files.write(model.toPath(), text.getBytes("UTF-8"));
		}
	}

	@Test
	public void wildfirePlatformHasPartitionsAndReasons() throws Exception {
		String map = awaitMap(SpmClient.entered(), 30000, "<Partition ID=\"wf1.hp0\"", "<SubPartition ID=\"wf1.hp0.sp0\"",
				"<Partition ID=\"wf1.hp1\"", "PCI Drawer 1 should be connected");
		assertTrue(map, map.contains("name=\"Number of Hard Partitions\" readonly=\"false\" value=\"2\""));
	}

	@Test
	public void fasterRefreshesBringTerminalServerAndSimulatorStates() throws Exception {
		SpmClient admin = SpmClient.admin();
		long old = ((Long) admin.call("getAutoRefreshPeriod")).longValue();
		admin.call("setAutoRefreshPeriod", Long.valueOf(1));
		try {
			awaitMap(admin, 60000, "<State ID=\"ts1.state\" value=\"Okay\"", "<SubPartition ID=\"sim1.sim0.sp0\"");
			// after 60 s the simulator's states change at random on each refresh
			admin.awaitUpdates(90000, "<ElementUpdate parentElementID=\"sim1.sim0\"><State ID=\"sim1.sim0.state\"");
		} finally {
			admin.call("setAutoRefreshPeriod", Long.valueOf(old));
		}
	}

	@Test
	public void cacheDrivenPlatformFollowsItsCache() throws Exception {
		SpmClient client = SpmClient.entered();
		awaitMap(client, 30000, "value=\"CACHE-0001\"", "<State ID=\"cache1.state\" value=\"Warning\"");
		String map = SystemMapTest.systemMapFile();
		String cache = map.substring(map.indexOf("<Cache"), map.indexOf("</Cache>") + 8);
		SystemMapTest.editByHand(map.replace(cache, ""));
		try {
			client.awaitUpdates(30000, "name=\"Serial Number\" value=\"none\"");
		} finally {
			SystemMapTest.editByHand(map);
		}
		client.awaitUpdates(30000, "value=\"CACHE-0001\"");
	}
}
