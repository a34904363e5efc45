/*
 * Renders an HTML page that dumps the session maps held by the SPMSSessions singleton. doGet
 * writes the page header and a status line, then, while SPMSSessions.isInitialized returns true,
 * calls listSessions. listSessions walks the HTTP-session map first and the registered-session map
 * second, printing one line per entry. Any exception raised while listing is logged and written
 * into the page instead of propagating, so doGet still writes the closing tags.
 */
package com.hp.asd.spm.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Provides a simple implementation of a servlet that can be used to dump
 * the contents of the SPMSSessions Map.
 */
public class SPMSSessionsServlet
    extends HttpServlet {

    //
    // Private Instance Variables
    //

    private static final String SERVLETNAME = "SPM Server Session Map Servlet";
    private Logger m_log = Logger.getLogger(SPMSSessionsServlet.class);


    /**
     * Utility method returning string of servlet's status.
     *
     * @return String describing the status.
     */
    public static String getStatusString() {
        // The status text comes from SPMSSessions.isInitialized; while that returns true the
        // result is "SPM Server Session Map is initialized."
        StringBuffer buffer = new StringBuffer();
        buffer.append("SPM Server Session Map is");
        buffer.append(SPMSSessions.isInitialized() ? "" : " NOT");
        buffer.append(" initialized.");
        return buffer.toString();
    }



    //
    // HttpServlet abstract method implementations
    //


    /**
     * Initialize our servlet instance.
     */
    public void init(ServletConfig config)
        throws ServletException {
        m_log.debug("initializing...");
        // super.init stores the config so that getServletConfig works later in the servlet's life.
        super.init (config);
        m_log.debug("initialized");
    }


    /**
     * Shutdown ourselves.
     */
    public void destroy() {
        m_log.debug("destroying...");
        super.destroy();
        m_log.debug("destroyed");
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();


        // Dump the info.

        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + SERVLETNAME + "</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<h1>" + SERVLETNAME + "</h1>");
        out.println("<p />");

        out.println(getStatusString() + "</b>");
        if (SPMSSessions.isInitialized()) {
            out.println("<p />");
            // show the sessions.
            listSessions(out);
        }
        out.println("</body>");
        out.println("</html>");
    }



    private void listSessions(PrintWriter out) {
        try {
            Iterator iterator = SPMSSessions.getSessionMap()
                                            .httpSessionsIterator();

            // A null iterator means the map itself was null; the page reports this and skips both
            // listings.
            if (iterator == null) {
                out.println("httpSessionsIterator null." +
                            "<br />");
                return;
            }

            out.println("<b>" + "HttpSessions Map:" +
                        "</b><br />");

            while ( iterator.hasNext() ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                HttpSession value = (HttpSession) entry.getValue();
                if (value != null) {
                    // getSessionInfo prefers the registered Session's info. For an id that has
                    // only an HttpSession, it builds the info from the HTTP session's times, so
                    // each non-null HTTP entry prints a line.
                    out.println(SPMSSessions.getSessionMap()
                                            .getSessionInfo(key)
                                            .toString() +
                                "<br />");
                } else {
                    out.println("[" + key + "] has HttpSession null" +
                                "<br />");
                }
            }

            // The second listing shows the registered sessions, which can include ids absent from
            // the HTTP map, because add only warns in that case.
            iterator = SPMSSessions.getSessionMap().sessionsIterator();

            if (iterator == null) {
                out.println("sessionsIterator null." +
                            "<br />");
                return;
            }

            out.println("<b>" + "Sessions Map:" +
                        "</b><br />");

            while ( iterator.hasNext() ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                // The cast expects each registered Session to be an SPMSSession. Any other type
                // throws ClassCastException, which the catch below handles, leaving the listing
                // cut off partway.
                SPMSSession value = (SPMSSession) entry.getValue();
                if (value != null) {
                    out.println(value.getSessionInfo().toString() +
                                "<br />");
                } else {
                    out.println("[" + key + "] has Session null" +
                                "<br />");
                }
            }
        } catch (Exception e) {
            // The log keeps the full stack trace, while the page shows only e.toString().
            m_log.warn("Exception caught in listSessions.", e);
            out.println("Exception caught in listSessions." +
                        e.toString() +
                        "<br />");
        }
    }


} // end SPMSSessionsServlet
