package com.hp.asd.spm.server;

import javax.servlet.http.HttpServlet;

/**
 * SPMSLogServlet reports whether Log4J is configured.
 */
public class SPMSLogServlet
    extends HttpServlet
{
	/**
	 * static getStatusString
	 *
	 * returns the static status
	 */
	static public String getStatusString ()
	{
		StringBuffer buf = new StringBuffer ();
		SPMSContext context = SPMSContext.spmsContext ();

		buf.append ("SPM Server Log4J is");
		// Adds " NOT" until the context listener exists and the root logger has an appender.
		buf.append ((context != null && context.isLog4JConfigured ()) ? "" : " NOT");
		buf.append (" configured.");
		return buf.toString ();
	} // getStatusString
}
