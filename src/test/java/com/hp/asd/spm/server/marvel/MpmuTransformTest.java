package com.hp.asd.spm.server.marvel;

import static org.junit.Assert.assertTrue;

import com.hp.asd.spm.SpmClient;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The marvel model turned into a platform: Warning outranks Unknown in the worst component state,
 * and a sum over no component is 0.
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
}
