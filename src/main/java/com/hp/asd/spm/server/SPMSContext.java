/*
 * Starts and stops the server's shared services when the web application loads and unloads. On
 * load, initSPM configures Log4J from a file named by a context parameter (or falls back to
 * console logging), loads the server properties into SPMSConfig, obtains the session map and
 * thread group, and then starts the monitor thread. On unload, stopSPM stops the monitor thread
 * and waits for it to end. Before Log4J is configured, messages go to standard output and standard
 * error through the print helpers. A static field records the single instance, and the constructor
 * rejects a second one.
 */
package com.hp.asd.spm.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 *  Servlet context listener that starts and stops the SPM server.
 */
public class SPMSContext implements ServletContextListener {
	
	// ContextListener Data
	private static SPMSContext m_SPMSContext = null;
	
	/**
	 * Names the context init parameter that holds the Log4J file name, which is resolved relative
	 * to WEB-INF in initLog4J.
	 */
	private final String SPMSLOG4J_CONFIGFILE_PARAMETER = "SPMSLog4J.ConfigFile";
	/**
	 * Names the context init parameter that holds the server properties file name, which is
	 * resolved relative to WEB-INF in initSPMSConfig.
	 */
	private final String SPMSCONFIG_PROPERTIESFILE_PARAMETER = "SPMSConfig.PropertiesFile";
	/**
	 * Reliable only after initLog4J has run, so code that runs before that uses printMessage and
	 * printError instead.
	 */
	private Logger m_log = Logger.getLogger(SPMSContext.class);   
	private SPMSConfig m_SPMSConfig = null;
	private SPMSSessions m_SPMSSessions = null;
	private SPMSThreads m_SPMSThreads = null;
	private SPMSMonitorThread m_SPMSMonitorThread = null;
        
	// Debug system attributes
	private String msgPrompt = "***** SPMSContext - ";
        private String errPrompt = "ERROR SPMSContext - ";

	/*
	 * Constructor
	 */
	public SPMSContext()
	{
		// Log4J is not configured yet when the container builds this listener, so this goes to
		// standard output.
		printMessage("constructing...");
		// The static reference is never cleared here, so a second construction in the same class
		// loader throws, even after contextDestroyed.
		if (m_SPMSContext != null)
			throw new IllegalStateException("SPMSContext is a singleton.");
		m_SPMSContext = this;			
	}

	/**
	 * Returns the instance recorded by the constructor, or null if none has been built yet.
	 */
	public static SPMSContext spmsContext() {return m_SPMSContext;}

	public boolean isLog4JConfigured()
	{
		boolean b = false;
		// Counts Log4J as configured when the root logger has at least one appender; any exception
		// leaves the result false.
		try {b = Logger.getRootLogger().getAllAppenders().hasMoreElements();}
		catch (Exception x) {}
		return b;
	}

	public boolean isSPMSConfigInitialized()
	{
		return SPMSConfig.spmsConfig().isInitialized();
	}

        //------ these methods should be used before log4j is configured
        private void printMessage(String message)
        {
		System.out.println(msgPrompt + message);
	}

        private void printError(String message)
        {
		System.err.println(errPrompt + message);
	}

        private void printError(String message, Throwable x)
        {
		System.err.println(errPrompt + message);
                x.printStackTrace(System.err);
	}
        //---------- ----------
	
	/** 
	 * Get servlet context, initialize the server (loading configuration).
	 * This method is invoked when context is started by server (web xml is loaded).
	 */
	public void contextInitialized(ServletContextEvent event)
	{
		initSPM(event.getServletContext());
	}

	/**
	 * This method is invoked when context is destroyed by server (web xml is unloaded).
	 */
	public void contextDestroyed(ServletContextEvent event)
	{
		stopSPM(event.getServletContext());
	}
	
	private void initSPM(ServletContext context)
	{
                // Log4J is set up first because every later step reports through m_log; a failure
                // is written to stderr and startup goes on.
                try { initLog4J(context); }
                catch (Exception e) { printError("Exception configuring Log4J.", e);}
                if (!isLog4JConfigured())
                    printError("Could not configure Log4J.");
		
                m_log.debug("initSPM entered( a while ago :-)...");		
                		
                try 
                {
		    // Built in the same try as initSPMSConfig, so if construction throws, loading is
		    // skipped; initSPMSConfig and its rescue both need m_SPMSConfig to be non-null.
		    m_SPMSConfig = new SPMSConfig(context);
                    initSPMSConfig(context);
                } 
                catch (Exception e) 
                { 
                    m_log.error("Exception initializing server configuration properties.", e);
                }
		if (!SPMSConfig.isInitialized())
                    printError("Could not initialize server configuration properties.");
		
                // Each service has its own try block, so one failure does not stop the next;
                // success is judged by the class's isInitialized check, not by whether an
                // exception was caught.
                try 
                {
                    m_SPMSSessions = SPMSSessions.spmsSessions();
                } 
                catch (Exception e)
                {
                    m_log.error("Exception initializing server sesion map.", e);
                }
		if (!SPMSSessions.isInitialized())
			printError("Could not initialize server session map.");
		else
			m_log.debug("SPMSSessions has been initialized.");
                
                try 
                { 
                    m_SPMSThreads = SPMSThreads.spmsThreads();
                } 
                catch (Exception e) 
                {
                    m_log.error("Exception initializing server thread group.", e);
                }
		if (!SPMSThreads.isInitialized())
			printError("Could not initialize server thread group.");
		else
			m_log.debug("SPMSThreads has been initialized.");				
		
                // The monitor thread starts last, after configuration, sessions and threads have
                // been attempted; the check below covers both a failed construction (null) and a
                // thread that has already ended.
                try 
                {
                    m_SPMSMonitorThread = new SPMSMonitorThread(context);
                    m_SPMSMonitorThread.start();
                } 
                catch (Exception e) 
                {
                    m_log.error("Exception starting server monitor thread.", e);
                }
		if (m_SPMSMonitorThread == null || !m_SPMSMonitorThread.isAlive())
			printError("Could not start server monitor thread.");
		else
			m_log.debug("SPMSMonitorThread has been started.");		
                    
                    	
		m_log.debug("initSPM exit"); 
	}
	
	private void initLog4J(ServletContext context)
	{
		// getRealPath can return null when the application is not expanded on disk; File(null,
		// file) then resolves the name against the working directory.
		String 
                path = context.getRealPath("/WEB-INF"), 
                file = context.getInitParameter(SPMSLOG4J_CONFIGFILE_PARAMETER);
		
                // An empty value or the literal text "null" counts as missing too, and every
                // failure path here falls back to the console configuration.
                if (file == null || file.equals("") || file.equals("null"))
                {
                	printError("context parameter missing " + SPMSLOG4J_CONFIGFILE_PARAMETER);
                	initLog4JRescue();
			return;
		}
		File f = new File(path, file);
		String absPath = f.getAbsolutePath();
		
                if (!f.exists())
		{
                	printError("file does not exist " + absPath);
                	initLog4JRescue();
			return;
		}
		// The extension chooses the parser; for example, "log4j.xml" goes to DOMConfigurator,
		// "log4j.properties" to PropertyConfigurator, and "log4j.txt" to the rescue path.
		if (absPath.endsWith(".config") || absPath.endsWith(".properties"))
		    PropertyConfigurator.configure(absPath);
		else if (absPath.endsWith(".xml") || absPath.endsWith(".log4j"))
		    DOMConfigurator.configure(absPath);
		else
                {
                	printError("unknown file extension " + absPath);
                	initLog4JRescue();
			return;
		}
		// A file that parses but leaves the root logger without an appender still counts as a
		// failure and triggers the rescue path.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
                {
			printError("Configurator failed ");
			initLog4JRescue();
			return;
		}
		m_log.debug("Log4J has been configured.");
	}
	
	private void initLog4JRescue()
	{
                // Sends the root logger at debug level to the console; the pattern prints the
                // level padded to 5, the thread name padded to 25, the date, and the last segment
                // of the logger name padded to 25, followed by the message.
                Properties properties = new Properties();
                properties.setProperty("log4j.rootLogger", "debug, stdout");
                properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
                properties.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
                properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%25t] %d %25c{1} - %m%n");
                PropertyConfigurator.configure(properties);
		// If even this leaves no appender, the only report is the line on stderr.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
                {
			printError("Configurator failed in rescue mode ");
			return;
		}
		m_log.debug("Log4J has been configured in rescue mode.");
	}
	
	private void initSPMSConfig(ServletContext context)
	{
		// Uses the same parameter handling as initLog4J, but reports through m_log because Log4J
		// is configured by this point.
		String 
                path = context.getRealPath("/WEB-INF"), 
                file = context.getInitParameter(SPMSCONFIG_PROPERTIESFILE_PARAMETER);
		
                if (file == null || file.equals("") || file.equals("null"))
                {
                	m_log.error("context parameter missing " + SPMSCONFIG_PROPERTIESFILE_PARAMETER);
                	initSPMSConfigRescue();
			return;
		}
		File f = new File(path, file);
		String absPath = f.getAbsolutePath();
		// There is no existence check: a missing file raises FileNotFoundException, which is an
		// IOException, so it takes the rescue path, and try-with-resources closes the stream.
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
		catch (IOException x)
		{
                	m_log.error("Could not load file " + absPath, x);                	
                	initSPMSConfigRescue();
			return;
		}
		// The properties are installed only after a complete load; if loading throws, p is
		// discarded instead.
		m_SPMSConfig.setProperties(p);
		m_log.debug("SPMSConfig has been initialized.");
	}
	
	private void initSPMSConfigRescue()
	{
		Properties p = new Properties();
		m_log.debug("*** TODO *** add whatever properties we have to have in initSPMSConfigRescue.");
		p.setProperty("x.y.z", "x dot y dot z");		
		m_SPMSConfig.setProperties(p);
	
		m_log.debug("SPMSConfig has been initialized in rescue mode.");		
	}
		
	private void stopSPM(ServletContext context)
	{
		m_log.debug("stopSPM entered...");
		try 
                {                    
                    m_log.debug("stopping monitor thread...");                	
                    // If the monitor thread was never created, the field is null, and the
                    // resulting NullPointerException is caught and logged below.
                    m_SPMSMonitorThread.stop();
				
                    // Polls every 500 ms (s never changes) until the thread is no longer alive; an
                    // interrupt ends the wait early.
                    for (long s = 500; ;)
                    {
			if (m_SPMSMonitorThread.isAlive())
                        {
                            try
                            {
                                m_log.debug("sleeping for " + String.valueOf(s));                	
                                Thread.sleep(s);
                            }
                            catch (InterruptedException x)
                            {
                                m_log.debug("interrupted...");                	
                                break;
                            }
                        }
			else
                            break;
                    }            
                    // The reference is cleared even when the wait ended through an interrupt.
                    m_SPMSMonitorThread = null;                	
                } 
                catch (Exception e) { m_log.error("Exception stopping server monitor thread.", e);}
		m_log.debug("stopSPM exit");
	}
}
