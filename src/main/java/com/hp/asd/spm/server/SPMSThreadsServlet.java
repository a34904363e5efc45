package com.hp.asd.spm.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * SPMSThreadsServlet is a test servlet.
 */
public class SPMSThreadsServlet
    extends HttpServlet
{
	private static final String SERVLETNAME = "SPM Server Thread Group Servlet";


	/**
	 * static getStatusString
	 *
	 * returns the static status
	 */
	static public String getStatusString ()
	{
		StringBuffer buf = new StringBuffer ();

		buf.append ("SPM Server Thread Group is");
		// Adds " NOT" until the group exists; isInitialized checks without creating it.
		buf.append (SPMSThreads.isInitialized () ? "" : " NOT");
		buf.append (" initialized.");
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
		resp.setContentType ("text/html");

		PrintWriter out = resp.getWriter ();

		out.println ("<html>");
		out.println ("<head>");
		out.println ("<title>"+SERVLETNAME+"</title>");
		out.println ("</head>");
		out.println ("<body>");
		out.println ("<h1>"+SERVLETNAME+"</h1>");

		// Checked first because spmsThreads creates the group on first call. Without this check,
		// viewing the page would create it as a side effect.
		if (SPMSThreads.isInitialized ())
		{
			SPMSThreads sts = SPMSThreads.spmsThreads ();
			out.println ("<p />");
			// Three views in order: registered SPMSThreads, live threads in the group, and all
			// threads under its parent group.
			sts.listSPMS (out);

			out.println ("<p />");
			sts.list (out);

			out.println ("<p />");
			sts.listAll (out);
		}
		out.println ("<p />");
		out.println (getStatusString ()+"</b>");
		out.println ("</body>");
		out.println ("</html>");
	} // doGet



	
	private Logger m_log = Logger.getLogger (SPMSThreadsServlet.class);

}
