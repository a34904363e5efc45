/*
 * Serves an HTML diagnostic page on GET: a fixed status line, then a dump of the system map
 * storage (names, platform map, both console maps and the raw system map), then the model and
 * OS-type lists, then a placeholder section. Sections are written straight into the response
 * writer in a fixed order. test1 and test2 each check SPMServer.isInitialized first and catch any
 * Exception, so a failure is reported inline and the rest of the page still renders. Stored text
 * passes through escapeHtml before it reaches the page.
 */
package com.hp.asd.spm.server;

import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.SystemMapStorage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * SPMSTestServlet is a test servlet.
 */
public class SPMSTestServlet
    extends HttpServlet
{
	private static final String SERVLETNAME = "SPM Server Test Servlet";

	/**
	 * static getStatusString
	 *
	 * returns the static status
	 */
	static public String getStatusString ()
	{
		// Nothing here reads server state, so the page shows the same status line on every
		// request.
		StringBuffer buf = new StringBuffer ();

		buf.append ("XYZ daemon is");
		buf.append ("");
		buf.append (" alive.");
		return buf.toString ();
	} // getStatusString


	/**
	 * init
	 *
	 * inits servlet
	 *
	 * @param config is the servlet configuration
	 * @exception ServletException on servlet error
	 */
	public void init (ServletConfig config) throws ServletException
	{
		m_log.debug ("initializing...");
		// GenericServlet.init(ServletConfig) keeps the config, so getServletConfig works only if
		// this call is made.
		super.init (config);

		m_log.debug ("initialized");
	} // init


	/**
	 * destroy
	 *
	 * destroy servlet
	 */
	public void destroy ()
	{
		m_log.debug ("destroying...");
		super.destroy ();

		m_log.debug ("destroyed");
	} // destroy


	/**
	 * doGet
	 *
	 * process HTTP GET requests
	 * @param req is the servlet request
	 * @param resp is the servlet response
	 * @exception IOException on I/O error
	 * @exception ServletException on servlet error
	 */
	public void doGet (HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException
	{
		// The content type is set before getWriter so that it applies to the writer's output.
		resp.setContentType ("text/html");

		PrintWriter out = resp.getWriter ();

		out.println ("<html>");
		out.println ("<head>");
		out.println ("<title>"+SERVLETNAME+"</title>");
		out.println ("</head>");
		out.println ("<body>");
		out.println ("<h1>"+SERVLETNAME+"</h1>");
		out.println ("<p>");
		out.println (getStatusString ()+"<br />");
		out.println ("</p>");
		out.println ("<p>");
		// Each test writes inside its own paragraph and catches its own exceptions, so the closing
		// tags below are still printed.
		test1 (out);
		out.println ("</p>");
		out.println ("<p>");
		test2 (out);
		out.println ("</p>");
		out.println ("<p>");
		testN (out);
		out.println ("</p>");
		out.println ("</body>");
		out.println ("</html>");
	} // doGet


	
	
	/**
	 * test1
	 * @param out is the output destination
	 */
	private void test1 (PrintWriter out)
	{
		if (!SPMServer.isInitialized ())
		{
			out.println ("SPM Server NOT initialized."+"<br />");
			return;
		}

		try
		{
		Iterator it = null;

		// If the storage is null, a note is printed and none of the sections below appear.
		SystemMapStorage sms = SystemMapStorage.systemMapStorage ();

		if (sms == null)
		{
			out.println ("SystemMapStorage null."+"<br />");
			return;
		}

		it = sms.namesIterator ();
		// Every null iterator returns at once, so all later sections are skipped; a null names
		// iterator leaves the platform, console and system map sections unprinted.
		if (it == null)
		{
			out.println ("namesIterator null."+"<br />");
			return;
		}
		out.println ("<b>Names:</b><br />");
		while (it.hasNext ())
		{
			String s = (String)it.next ();
			out.println ("name=\""+escapeHtml (s)+"\" "+"<br />");
		}
		out.println (" "+"<br />");

		it = sms.platformMapIterator ();
		if (it == null)
		{
			out.println ("platformMapIterator null."+"<br />");
			return;
		}
		out.println ("<b>Platform Map:</b><br />");
		while (it.hasNext ())
		{
			// Entries are cast to String keys and Platform values; any other type throws
			// ClassCastException, and the catch below ends the section there.
			Map.Entry me = (Map.Entry)it.next ();
			String key = (String)me.getKey ();
			Platform platform = (Platform)me.getValue ();
			// escapeHtml returns null for a null field, and string concatenation then prints the
			// text null.
			String ip = platform.getAddress ();
			String nm = platform.getName ();
			out.println ("ip=\""+escapeHtml (ip)+"\" "+"key=id=\""+escapeHtml (key)+"\" "+"name=\""+escapeHtml (nm)+"\" "+"<br />");
		}
		out.println (" "+"<br />");

		it = sms.consoleMapIterator ();
		if (it == null)
		{
			out.println ("consoleMapIterator null."+"<br />");
			return;
		}
		out.println ("<b>Console Map:</b><br />");
		while (it.hasNext ())
		{
			Map.Entry me = (Map.Entry)it.next ();
			String key = (String)me.getKey ();
			SystemMapStorage.Console console = (SystemMapStorage.Console)me.getValue ();
			String ad = console.getAddress ();
			String port = console.getPort ();
			String nm = console.getName ();
			String id = console.getId ();
			String oid = console.getOtherId ();
			out.println ("key=ip:p=\""+escapeHtml (key)+"\" "+"address=\""+escapeHtml (ad)+"\" "+"port=\""+escapeHtml (port)+"\" "+"name=\""+escapeHtml (nm)+"\" "+"id=\""+escapeHtml (id)+"\" "+"otherId=\""+escapeHtml (oid)+"\" "+"<br />");
		}
		out.println (" "+"<br />");

		it = sms.consoleGenericMapIterator ();
		if (it == null)
		{
			out.println ("consoleGenericMapIterator null."+"<br />");
			return;
		}
		out.println ("<b>Console Generic Map:</b><br />");
		while (it.hasNext ())
		{
			Map.Entry me = (Map.Entry)it.next ();
			// The generic map is keyed by an id string; the console's own id is printed separately
			// as tid.
			String id = (String)me.getKey ();
			SystemMapStorage.Console console = (SystemMapStorage.Console)me.getValue ();
			String ad = console.getAddress ();
			String port = console.getPort ();
			String nm = console.getName ();
			String tid = console.getId ();
			String oid = console.getOtherId ();
			out.println ("key=id=\""+escapeHtml (id)+"\" "+"address=\""+escapeHtml (ad)+"\" "+"port=\""+escapeHtml (port)+"\" "+"name=\""+escapeHtml (nm)+"\" "+"id=\""+escapeHtml (tid)+"\" "+"otherId=\""+escapeHtml (oid)+"\" "+"<br />");
		}
		out.println (" "+"<br />");

		String s = sms.systemMap ();
		out.println ("<b>System Map:</b><br />");

		// The pre element keeps the line breaks of the system map text, and escaping keeps any
		// markup in it from becoming tags.
		out.print ("<pre>");
		out.print (escapeHtml (s));
		out.print ("</pre>");

		}
		catch (Exception e)
		{
			// The log gets the full stack trace, while the page gets only the escaped
			// e.toString().
			m_log.warn ("Exception caught in "+"test1"+".", e);
			out.println ("Exception caught in "+"test1"+"."+escapeHtml (e.toString ())+"<br />");
		}
	} // test1


	private void test2 (PrintWriter out)
	{
		if (!SPMServer.isInitialized ())
		{
			out.println ("SPM Server NOT initialized."+"<br />");
			return;
		}

		try
		{
			// A null storage or a null array leads to a NullPointerException, which the catch
			// below prints as a stack trace.
			SystemMapStorage sms = SystemMapStorage.systemMapStorage ();

			out.println ("<b>Models: </b><br/>");
			printIndentedList (out, 4 , sms.getModels ());

			out.println ("<b>OSTypes: </b><br/>");
			printIndentedList (out, 4 , sms.getOstypes ());		
		}
		catch (Exception e)
		{
			StringWriter sw = new StringWriter ();

			// The stack trace goes into a StringWriter so that the same text can go both to the
			// log and to the page.
			e.printStackTrace (new PrintWriter (sw));

			m_log.warn ("Exception caught in test2"+":\n"+sw.toString ());
			out.println ("Exception caught in "+"test2"+":"+"<br/>");

			// The trace is split on newlines and each piece ends with a break tag so the page
			// shows it line by line; StringTokenizer skips empty lines.
			StringTokenizer st = new StringTokenizer (sw.toString (),"\n");
			while (st.hasMoreTokens ())
				out.println (escapeHtml (st.nextToken ())+"<br/>");
		}
	}

	/**
	 * Prefixes each entry with indent non-breaking spaces; indent 4 gives four &nbsp; before every
	 * item. An empty array prints nothing.
	 */
	private void printIndentedList (PrintWriter out, int indent, String[] sa)
	{
		// A null array throws NullPointerException here, and test2's catch handles it.
		for (int i=0; i < sa.length; i++)
		{
			for (int j=0; j < indent; j++)
				out.print ("&nbsp;");
			out.println (escapeHtml (sa[i])+"<br/>");
		}
 	}

	/**
	 * Escapes the five HTML-significant characters, so the text fits in element content and in
	 * double-quoted attributes. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null
	 * input gives null back.
	 */
	private static String escapeHtml (String s)
	{
		if (s == null)
			return null;
		// The initial capacity is the input length; the buffer grows when an entity is longer than
		// its character.
		StringBuffer sb = new StringBuffer (s.length ());
		for (int i=0; i < s.length (); i++)
		{
			char c = s.charAt (i);
			switch (c)
			{
				case '<': sb.append ("&lt;"); break;
				case '>': sb.append ("&gt;"); break;
				case '&': sb.append ("&amp;"); break;
				case '"': sb.append ("&quot;"); break;
				case '\'': sb.append ("&#39;"); break;
				default: sb.append (c);
			}
		}
		return sb.toString ();
	}

	/**
	 * testN
	 *
	 * tests the next
	 * @param out is the output destination
	 */
	private void testN (PrintWriter out)
	{
		out.println ("testN"+" not implemented yet"+"<br />");
	} // testN

	
	private static Logger m_log = Logger.getLogger (SPMSTestServlet.class);

}
