package com.hp.asd.spm.server;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Maintain a container for configuration and deployment information
 * about the SPM Server. The following properties are maintained:
 * <table border="1" width="90%">
 *   <tr><td>runtime.webapp.name</td>
 *       <td>name successfully deployed on servlet container</td></tr>
 *   <tr><td>runtime.webapp.directory</td>
 *       <td>current webapp working directory</td></tr>
 *   <tr><td>runtime.webapp.webinf.directory</td>
 *       <td>current web info directory for webapp</td></tr>
 *   <tr><td>runtime.tomcat.directory</td>
 *       <td>tomcat installation/working directory</td></tr>
 *   <tr><td>runtime.tomcat.logs.directory</td>
 *       <td>tomcat logs directory</td></tr>
 *   <tr><td>runtime.ams.directory</td>
 *       <td>AMS installation/working directory</td></tr>
 *   <tr><td>runtime.ams.bin.directory</td>
 *       <td>AMS bin directory</td></tr>
 *   <tr><td>runtime.ams.events.directory</td>
 *       <td>AMS events directory</td></tr>
 *   <tr><td>runtime.ams.config.directory</td>
 *       <td>AMS config directory</td></tr>
 *   <tr><td>runtime.ams.logs.directory</td>
 *       <td>AMS logs directory</td></tr>
 *   <tr><td>runtime.ams.logs.cmfd.directory</td>
 *       <td>AMS logs directory for CMFD</td></tr>
 *   <tr><td>runtime.ams.logs.cmfd.current.directory</td>
 *       <td>AMS logs directory for CMFD for current logs</td></tr>
 *   <tr><td>spm.server.name</td>
 *       <td>spm server application name (formatted)</td></tr>
 * </table>
 */
public class SPMSConfig
{
    /**
     * Key that is prepended to all properties considered runtime.
     * Runtime properties are managed internally and are not managable
     * via the public interface.
     */
    public static final String RUNTIMEKEY = "runtime";

    /**
     * SPM Server Config Singleton - only one instance of this class
     */
    private static SPMSConfig m_SPMSConfig = null;
    
    /**
     * the internal Properties accumulator/container that will be publicized
     */
    private Properties m_Properties;
    
    /**
     * Logger object
     */
    private Logger m_log;

    /**
     * constructor sets some of the configuration data
     * 
     * @param context  servlet context
     */
    public SPMSConfig (javax.servlet.ServletContext context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException
                ("reference to servlet context null");
        }
        if (m_SPMSConfig != null)
        {
            throw new IllegalStateException
                ("already initialized and is a singleton");
        }
        
        m_Properties = new Properties ();
        m_log = Logger.getLogger (SPMSConfig.class);
        m_log.debug ("initializing...");

        String seperator =
            System.getProperty ("file.separator");
        
        String contextName =
            context.getServletContextName ();
        String rootDir = 
            context.getRealPath (seperator);
        
        _setProperty ("runtime.webapp.name", contextName);
        // ends in a separator like the other directories; containers differ on getRealPath
        _setProperty ("runtime.webapp.directory",
                      rootDir.endsWith (seperator) ? rootDir : rootDir + seperator);
        
        File webInfDir = 
            new File (rootDir, "WEB-INF");
        _setProperty ("runtime.webapp.webinf.directory",
                      webInfDir.getAbsolutePath () + seperator);
        
        // the webapp is expected in a webapps directory off the tomcat
        // installation directory
        File parentDir = 
            new File (rootDir);
        File tomcatDir = 
            new File (new File (parentDir.getParent ()).getParent ());
        String tomcatPath =
            tomcatDir.getAbsolutePath () + seperator;
        try
        {
            tomcatPath =
                tomcatDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.tomcat.directory", tomcatPath);

        // the logs directory is expected off the tomcat installation
        // directory
        File tomcatLogsDir =
            new File (tomcatDir, "logs");
        String tomcatLogsPath =
            tomcatLogsDir.getAbsolutePath () + seperator;
        try
        {
            tomcatLogsPath =
                tomcatLogsDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.tomcat.logs.directory", tomcatLogsPath);

        // the AMS directory is the parent of the tomcat directory
        File amsDir = 
            new File (tomcatDir.getParent ());
        String amsPath = 
            amsDir.getAbsolutePath () + seperator;
        try
        {
            amsPath =
                amsDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.directory", amsPath);
        
        // find the bin directory
        File amsBinDir = 
            new File (amsDir, "bin");
        String amsBinPath =
            amsBinDir.getAbsolutePath () + seperator;
        try
        {
            amsBinPath =
                amsBinDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.bin.directory", amsBinPath);
        
        // find the events directory
        File amsEventsDir = 
            new File (amsDir, "events");
        String amsEventsPath =
            amsEventsDir.getAbsolutePath () + seperator;
        try
        {
            amsEventsPath =
                amsEventsDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.events.directory", amsEventsPath);

        // find the config directory
        File amsConfigDir = 
            new File (amsDir, "config");
        String amsConfigPath =
            amsConfigDir.getAbsolutePath () + seperator;
        try
        {
            amsConfigPath =
                amsConfigDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.config.directory", amsConfigPath);

        // find the logs directory
        File amsLogsDir = 
            new File (amsDir, "logs");
        String amsLogsPath =
            amsLogsDir.getAbsolutePath () + seperator;
        try
        {
            amsLogsPath =
                amsLogsDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.logs.directory", amsLogsPath);

        // find the cmfd logs directory
        File amsLogsCmfdDir = 
            new File (amsLogsDir, "cmf.dated");
        String amsLogsCmfdPath =
            amsLogsCmfdDir.getAbsolutePath () + seperator;
        try
        {
            amsLogsCmfdPath =
                amsLogsCmfdDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.logs.cmfd.directory", amsLogsCmfdPath);

        // find the cmfd logs current directory
        String amsLogsCmfdCurrentPath =
            amsLogsCmfdDir.getAbsolutePath () + seperator;
        try
        {
            amsLogsCmfdCurrentPath =
                amsLogsCmfdDir.getCanonicalPath () + seperator;
        } catch (IOException ioe)
        {
            m_log.debug ("IOException", ioe);
        }
        _setProperty ("runtime.ams.logs.cmfd.current.directory",
                      amsLogsCmfdCurrentPath + "current" + seperator);

        _setProperty ("spm.server.name", contextName + " Server");

        m_SPMSConfig = this;
        
        m_log.debug ("initialized");
    }

    /**
     * @return  the configuration object
     */
    public static SPMSConfig spmsConfig ()
    {
        if (m_SPMSConfig == null)
        {
            throw new IllegalStateException
                ("SPMSConfig not initialized properly.");
        }
        return m_SPMSConfig;
    }

    /**
     * @return  whether initialized properly
     */
    public static boolean isInitialized ()
    {
        return m_SPMSConfig != null;
    }
    
    /**
     * @return  all the properties
     */
    public Properties getProperties ()
    {
        return m_Properties;
    }
    
    /**
     * Specialized property get.
     * 
     * @param  key     the property key 
     * @param  defval  default value if none specified
     * @return         the value associated with the key
     */
    public String getProperty (String key, String defval)
    {
        String value =
            m_Properties.getProperty (key);
        if (value == null)
        {
            value = defval;
        }
        return value;
    }

    /**
     * Specialized property get.
     * 
     * @return         the value associated with the key
     */
    public String getProperty (String key)
    {
        return getProperty (key, null);
    }

    /**
     * Update the properties taking care of the special SPMS placed keys
     * i.e. do not allow public keys to start with RUNTIMEKEY.
     * 
     * @param  p  Properties to update
     */
    public void setProperties (Properties p)
    {
        m_log.debug ("received Properties...");
        for (Enumeration e = p.propertyNames (); e.hasMoreElements (); )
        {
            String key  = 
                (String) e.nextElement ();
            String value =
                p.getProperty (key);
            if (!key.startsWith (RUNTIMEKEY) && value != null)
            {
                _setProperty (key, value);
            }
        }
    }
    
    /**
     * Specialized property set
     * 
     * @param  key    the property key 
     * @param  value  the proerty value
     * @return        the previous value, or null if none was replaced
     */
    public String setProperty (String key, String value)
    {
        String oldValue = null;
        if (key != null && !key.startsWith (RUNTIMEKEY) && value != null)
        {
            oldValue = _setProperty (key, value);
        }
        return oldValue;
    }
    
    /**
     * Internal no check property set. Only SPMS Config calls for the time being.
     * 
     * @param  key    the property key 
     * @param  value  the proerty value
     * @return        the previous value, or null if none was replaced
     */
    private String _setProperty (String key, String value)
    {
        String oldValue = (String) m_Properties.setProperty (key, value); 
        if (m_log.isDebugEnabled ())
        {
            m_log.debug (key + " = " + value);
            if (oldValue != null)
            {
                m_log.debug (key + " != " + value);
            }
        }
        return oldValue;
    }
}
