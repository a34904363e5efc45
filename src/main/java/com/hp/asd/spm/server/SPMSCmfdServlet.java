/*
 * Serves an HTML status page for GET requests: it reports whether the Cmfd daemon is alive, lists
 * the names of files in the AMS events directory taken from the SPMSConfig singleton, and appends
 * the output of a Cmfmgr test call. A failure in the directory listing is only logged, and the
 * rest of the page still renders. The servlet keeps no per-request state, and init and destroy
 * only log around the container's default behaviour.
 */
package com.hp.asd.spm.server;

import com.hp.asd.spm.server.discovery.Cmfd;
import com.hp.asd.spm.server.discovery.Cmfmgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handle HTTP Get requests for CMFD status data.
 */
public class SPMSCmfdServlet
    extends HttpServlet
{
    private static final String SERVLETNAME =
        "SPM Server Cmfd Servlet";

    static private Logger m_log =
        Logger.getLogger (SPMSCmfdServlet.class);

    /**
     * Status for the servlet
     */
    static public String getStatusString()
    {
        // Builds a one-sentence status: the inserted " NOT" makes it read "Cmfd daemon is NOT
        // alive." when Cmfd.isDaemonAlive returns false, and "Cmfd daemon is alive." otherwise.
        StringBuffer status =
            new StringBuffer ();
        status.append ("Cmfd daemon is");
        status.append (Cmfd.isDaemonAlive () ? "" : " NOT");
        status.append (" alive.");
        return status.toString ();
    }

    /**
     * Called by the servlet container to initialize a servlet.
     */
    public void init
        (ServletConfig config)
        throws ServletException
    {
        m_log.debug ("initializing...");
        // super.init must run so that the container's config stays reachable through
        // getServletConfig.
        super.init (config);
        m_log.debug ("initialized");
    }

    /**
     * Called by the servlet container to indicate to a servlet that
     * the servlet is being taken out of service.
     */
    public void destroy()
    {
        m_log.debug ("destroying...");
        super.destroy ();
        m_log.debug ("destroyed");
    }

    /**
     * Called by the servlet container to allow the servlet to respond
     * to a GET request.
     */
    public void doGet
        (HttpServletRequest  req,
         HttpServletResponse resp)
        throws IOException,
               ServletException
    {
        // set up output page
        resp.setContentType ("text/html");
        PrintWriter out = resp.getWriter();
        out.println ("<html>");
        out.println ("<head>");
        out.println ("<title>" + SERVLETNAME + "</title>");
        out.println ("</head>");
        out.println ("<body>");
        out.println ("<h1>" + SERVLETNAME + "</h1>");
        
        out.println ("<p>");
        out.println (getStatusString () + "<br />");

        // Anything thrown here is caught and logged. SPMSConfig.spmsConfig throws
        // IllegalStateException before the singleton exists, a missing property makes new File
        // throw NullPointerException, and listFiles returns null when the path is not a readable
        // directory, so reading its length throws.
        try
        {
            out.println ("</p>");
            out.println ("Event files:<br/>");
            String amsEventPath =
                SPMSConfig.spmsConfig ().
                    getProperty ("runtime.ams.events.directory");
            File amsEventDir =
                new File (amsEventPath);
            File[] amsEventFiles =
                amsEventDir.listFiles ();
            String[] amsEventFileNames =
                new String[amsEventFiles.length];
            for (int i = 0; i < amsEventFiles.length; i++)
            {
                amsEventFileNames[i] = amsEventFiles[i].getName ();
                out.println (amsEventFileNames[i] + "<br/>");
            }
        } catch (Exception e)
        {
            m_log.error ("Error accessing events directory.", e);
        }

        out.println ("</p>");
        // Prints whatever Cmfmgr.test returns for a fixed sample string, after the events section
        // whether or not that section succeeded.
        out.println (Cmfmgr.test ("Dobra to jest zupa z bobra, a najlepsza zupa z wieprza.") + "<br />");
        out.println ("</p>");
        out.println ("</body>");
        out.println ("</html>");
    }

}
