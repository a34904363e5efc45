/*
 * Serves a read-only HTML status page over GET. When config and threads are both initialized, it
 * renders one table of each registered thread's state properties. In every case it then appends
 * one status line from each of five servlets, ending with this one. init and destroy only log
 * around the inherited behaviour.
 */
package com.hp.asd.spm.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SPMSMonitorServlet extends HttpServlet {

    private static final String SERVLETNAME = "SPM Server Monitor Servlet";

    private Logger m_log = Logger.getLogger(SPMSMonitorServlet.class);

    /**
     * Builds "SPM Server is initialized." or, when SPMServer.isInitialized() is false, "SPM Server
     * is NOT initialized."; the page below calls it alongside the other servlets' static status
     * methods.
     */
    public static String getStatusString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SPM Server is");
        // The leading space sits inside " NOT", so both results keep single spacing between words.
        buf.append(SPMServer.isInitialized() ? "" : " NOT");
        buf.append(" initialized.");
        return buf.toString();
    }

    // default servlet 'init' will get our servlet configuration information
    public void init(ServletConfig c) throws ServletException {
        m_log.debug("initializing...");
        // super.init keeps the ServletConfig, so the inherited getServletConfig and
        // getInitParameter keep working.
        super.init(c);
        m_log.debug("initialized");
    }

    public void destroy() {
        m_log.debug("destroying...");
        super.destroy();
        m_log.debug("destroyed");
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        // standard html header
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + SERVLETNAME + "</title>");
        out.println("</head>");
        out.println("<body>");

        out.println("<h1>" + SERVLETNAME + "</h1>");

        // servlet may be accessed before initializations...
        if (SPMSConfig.isInitialized() && SPMSThreads.isInitialized()) {
            // get the name of this server
            String serverName = SPMSConfig.spmsConfig().getProperty(
                    "spm.server.name");
            // The table is reached only when both checks above pass, since the server name and the
            // thread list come from those two singletons.
            out.println("<table border='1' width='100%'>");
            out.println("<tr><th colspan='2'><h2>" + serverName
                    + " Threads</h2></th></tr>");
            for (Iterator i = SPMSThreads.spmsThreads().iterator(); i.hasNext();) {
                SPMSThread st = (SPMSThread) i.next();
                // Each thread adds a run of rows: its "name" property becomes a header row paired
                // with a "State" heading, and every other property becomes a bold name cell next
                // to its value.
                Properties p = st.getThreadState().toProperties();
                for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
                    String propertyName = (String) e.nextElement();
                    // The "null" fallback shows only when a listed name has no value.
                    String propertyValue = p.getProperty(propertyName, "null");
                    if (propertyName.equals("name")) {
                        // special handling of name
                        out.println("<tr><th>" + propertyValue
                                + "</th><th>State</th></tr>");
                    } else {
                        out.println("<tr>" + "<td><b>" + propertyName
                                + "</b></td>" + "<td>" + propertyValue
                                + "</td>" + "</tr>");
                    }
                }
            }
            out.println("</table>");
        }

        out.println("<p />");

        // These lines print even before initialization, so the page always reports which parts are
        // up.
        out.println(SPMSLogServlet.getStatusString() + "<br />");
        out.println(SPMSConfigServlet.getStatusString() + "<br />");
        out.println(SPMSSessionsServlet.getStatusString() + "<br />");
        out.println(SPMSThreadsServlet.getStatusString() + "<br />");
        out.println(getStatusString() + "<br />");

        out.println("<p />");

        out.println("</body>");
        out.println("</html>");
    }
}
