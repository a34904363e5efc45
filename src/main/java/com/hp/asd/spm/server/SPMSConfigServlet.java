package com.hp.asd.spm.server;

import javax.servlet.http.HttpServlet;

/**
 * SPMSConfigServlet reports whether the server configuration is initialized.
 */
public class SPMSConfigServlet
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

		buf.append ("SPM Server Configuration is");
		// Adds " NOT" until the configuration object exists; isInitialized does not create it.
		buf.append (SPMSConfig.isInitialized () ? "" : " NOT");
		buf.append (" initialized.");
		return buf.toString ();
	} // getStatusString
}
