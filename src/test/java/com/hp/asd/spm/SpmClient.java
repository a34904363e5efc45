package com.hp.asd.spm;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.apache.soap.util.xml.QName;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Element;

import com.hp.asd.spm.common.SessionInfo;
import com.hp.asd.spm.common.access.CSAUser;

/**
 * Test helper: runs the exploded webapp of the build (target/ams/tomcat/webapps/spm) once per JVM
 * in Jetty, on the test's own classes, with the stand-in cmfd daemon, and calls urn:csa-service as a client does, keeping the
 * session cookie.
 */
public class SpmClient {
	public static final File AMS = new File(System.getProperty("systemmap.ams.directory"));
	private static String base;

	private final SOAPHTTPConnection m_conn = new SOAPHTTPConnection();
	private final SOAPMappingRegistry m_smr = new SOAPMappingRegistry();
	private String m_sessionId;
	private javax.mail.internet.MimeBodyPart m_attachment;

	public static synchronized String base() throws Exception {
		if (base == null) {
			run(new File(AMS, "bin/cmfd").getPath(), "start");
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						SpmClient.run(new File(AMS, "bin/cmfd").getPath(), "stop");
					} catch (Exception e) {
					}
				}
			});
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext(System.getProperty("spm.webapp.directory"), "/spm");
			webapp.setParentLoaderPriority(true); // the tests see the server's objects
			server.setHandler(webapp);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/spm";
			long end = System.currentTimeMillis() + 60000;
			while (!get("/monitor").contains("SPM Server is initialized.")) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("server did not initialize:\n" + get("/monitor"));
				}
				Thread.sleep(200);
			}
		}
		return base;
	}

	/** Runs a command and returns its standard output; a non-zero exit throws. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Scanner scanner = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
		String out = scanner.hasNext() ? scanner.next() : "";
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		}
		return out;
	}

	/** GET of a page of the webapp. */
	public static String get(String path) throws Exception {
		InputStream in = new URL(base + path).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** A new client with its own HTTP session, already entered. */
	public static SpmClient entered() throws Exception {
		SpmClient client = new SpmClient();
		if (!Boolean.TRUE.equals(client.call("enter", "tester"))) {
			throw new IllegalStateException("enter refused");
		}
		return client;
	}

	/** A new client signed in as root through port 3929. */
	public static SpmClient admin() throws Exception {
		SpmClient client = entered();
		client.signIn("root");
		return client;
	}

	public SpmClient() throws Exception {
		base();
		m_conn.setMaintainSession(true);
		BeanSerializer bean = new BeanSerializer();
		m_smr.mapTypes(Constants.NS_URI_SOAP_ENC, new QName("http://asd.hp.com/spm/csa-service", "CSAUser"),
				CSAUser.class, bean, bean);
		m_smr.mapTypes(Constants.NS_URI_SOAP_ENC, new QName("http://asd.hp.com/spm/csa-service", "SessionInfo"),
				SessionInfo.class, bean, bean);
	}

	/** The server's id of this client's HTTP session: the cookie value without Jetty's node suffix. */
	public String sessionId() {
		return m_sessionId;
	}

	/** Sends a login request to port 3929 and waits for the user to be taken. */
	public String signIn(String user) throws Exception {
		Socket s = new Socket("127.0.0.1", 3929);
		try {
			OutputStream out = s.getOutputStream();
			out.write((sessionId() + " " + user + "\n").getBytes("UTF-8"));
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
			Thread.sleep(200);
			return answer;
		} finally {
			s.close();
		}
	}

	/** Calls a method of urn:csa-service with SOAP encoding; a fault throws SOAPException. */
	public Object call(String method, Object... args) throws Exception {
		return invoke(Constants.NS_URI_SOAP_ENC, method, args);
	}

	/** Calls a method with the given bytes as a MIME attachment after the envelope. */
	public Object callWithAttachment(byte[] attachment, String method, Object... args) throws Exception {
		javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
		part.setDataHandler(new javax.activation.DataHandler(
				new org.apache.soap.util.mime.ByteArrayDataSource(attachment, "application/octet-stream")));
		m_attachment = part;
		return call(method, args);
	}

	/** Calls a method that returns an Element, with literal XML encoding. */
	public Element callXml(String method) throws Exception {
		return (Element) invoke(Constants.NS_URI_LITERAL_XML, method);
	}

	/** The XML of a node as text. */
	public static String text(org.w3c.dom.Node node) {
		java.io.StringWriter out = new java.io.StringWriter();
		org.apache.soap.util.xml.DOM2Writer.serializeAsXML(node, out);
		return out.toString();
	}

	/**
	 * Reads and acknowledges updates until their text holds each of the given strings; returns the
	 * text read, or throws after the time is out.
	 */
	public String awaitUpdates(long ms, String... wanted) throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + ms;
		while (true) {
			Element update = callXml("getUpdate");
			if (update != null && update.hasAttribute("packetID")) {
				seen.append(text(update));
				call("ackUpdate", update.getAttribute("packetID"));
			}
			boolean all = true;
			for (String w : wanted) {
				all &= seen.indexOf(w) >= 0;
			}
			if (all) {
				return seen.toString();
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("updates without " + java.util.Arrays.toString(wanted) + ":\n" + seen);
			}
			Thread.sleep(100);
		}
	}

	private Object invoke(String encoding, String method, Object... args) throws Exception {
		Call call = new Call();
		call.setSOAPTransport(m_conn);
		call.setSOAPMappingRegistry(m_smr);
		call.setTargetObjectURI("urn:csa-service");
		call.setMethodName(method);
		call.setEncodingStyleURI(encoding);
		Vector params = new Vector();
		for (int i = 0; i < args.length; i++) {
			params.add(new Parameter("p" + i, args[i] == null ? String.class : args[i].getClass(), args[i], null));
		}
		call.setParams(params);
		if (m_attachment != null) {
			call.addBodyPart(m_attachment);
			m_attachment = null;
		}
		Response response = call.invoke(new URL(base + "/rpcrouter"), "");
		Object cookie = m_conn.getHeaders().get("Set-Cookie");
		if (cookie != null) {
			m_sessionId = cookie.toString().substring(cookie.toString().indexOf('=') + 1).split("[;.]")[0];
		}
		if (response.generatedFault()) {
			Fault fault = response.getFault();
			throw new SOAPException(fault.getFaultCode(), fault.getFaultString());
		}
		return response.getReturnValue() == null ? null : response.getReturnValue().getValue();
	}
}
