package com.hp.asd.spm.server.marvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.asd.mpmu.server.Session;
import com.hp.asd.spm.SpmClient;
import com.hp.asd.util.common.DOMUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The marvel model turned into a platform: Warning outranks Unknown in the worst component state,
 * and a sum over no component is 0. The model's IDs leave with a removed element, and the events
 * thread unsubscribes its marvels when it stops.
 */
public class MpmuTransformTest {

	@Test
	public void sumsCapacitiesAndTakesTheWorstState() throws Exception {
		SpmClient.base(); // MpmuRefresher knows the marvel platform's address
		String model = "<Marvels xmlns=\"http://schemas.amsd.com/mpmu/marvel/general\" id=\"MVS\">"
				+ "<Marvel id=\"MV-7f000002\" pmuAddress=\"127.0.0.2\" serialNumber=\"S1\"><Physical id=\"ph\">"
				+ "<Cell id=\"c0\" number=\"0\" state=\"Okay\"><Cpu id=\"c0p0\" number=\"0\" state=\"Unknown\"/>"
				+ "<Memory id=\"c0m0\" number=\"0\" state=\"Okay\" sizeMB=\"1024\"/></Cell>"
				+ "<Cell id=\"c1\" number=\"1\" state=\"Okay\"><Cpu id=\"c1p0\" number=\"0\" state=\"Warning\"/>"
				+ "<Cpu id=\"c1p1\" number=\"1\" state=\"Okay\"/><Memory id=\"c1m0\" number=\"0\" state=\"Okay\" sizeMB=\"512\"/></Cell>"
				+ "</Physical></Marvel></Marvels>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(model.getBytes("UTF-8")));
		String out = SpmClient.text(new MpmuTransform().transform(doc).getDocumentElement());
		assertTrue(out, out.contains("<State ID=\"mpmu1.state\" value=\"Warning\""));
		assertTrue(out, out.contains("name=\"I/O Channels\" readonly=\"true\" value=\"0\""));
	}

	@Test
	public void removedElementWithoutIdTakesTheIdsBelowIt() throws Exception {
		String model = "<Marvels id=\"MVS\"><Marvel id=\"MV-1\"><Group><Cpu id=\"c0\"/></Group></Marvel></Marvels>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(model.getBytes("UTF-8")));
		new IdentityMaintenance(doc); // as MpmuThread sets up its model
		DOMUtils.registerAllIds(doc, "id");
		Node group = doc.getElementById("c0").getParentNode();
		group.getParentNode().removeChild(group);
		assertFalse("c0 stays registered", Collections.list(((CoreDocumentImpl) doc).getIdentifiers()).contains("c0"));
	}

	@Test
	public void eventsThreadUnsubscribesItsMarvelsWhenItStops() throws Exception {
		SpmClient.base(); // the MPMU stand-in serves MV-7f000002 at 127.0.0.2
		final List<String> calls = new ArrayList<String>();
		Session session = new Session() {
			public synchronized void Unsubscribe(String id, String view) {
				calls.add(id + " " + view);
				super.Unsubscribe(id, view);
			}
		};
		session.TrustedLogon();
		MpmuEventsThread thread = new MpmuEventsThread(60000, 60000);
		Field field = MpmuEventsThread.class.getDeclaredField("m_Session");
		field.setAccessible(true);
		field.set(thread, session);
		assertTrue(thread.Subscribe("127.0.0.2"));
		thread.stop(); // before the start, so the thread goes straight to its cleanup
		thread.start();
		long end = System.currentTimeMillis() + 10000;
		while (thread.isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("MV-7f000002 events"), calls);
	}
}
