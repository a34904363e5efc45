package com.hp.asd.spm.server;

import com.hp.asd.spm.server.discovery.Amsmgr;
import com.hp.asd.spm.server.discovery.AmsmgrException;
import com.hp.asd.spm.server.discovery.SystemMapConfig;
import com.hp.asd.spm.server.discovery.SystemMapStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;

/**
 * Defines the interface used for accessing persistent subsystem parameter
 * files.
 * <p>
 * Each of these files provide the initial parameters used by a subsystem upon
 * initialization.
 * </p>
 * Parameter files have the following important characteristics:
 * <ul>
 * <li> AMS parameters may only be changed by users with the
 * <code>Administrator</code> role. System properties may only be read.</li>
 * <li> The parameter file name only indicates the file from which the
 * parameters will be read for a subsystem.</li>
 * </ul>
 */
public abstract class ParameterFile implements SystemMapConfig
{
	static Logger m_log =
		Logger.getLogger (ParameterFile.class);
	
	static LinkedList files = new LinkedList ();
	
	static
	{
		files.add (new AmsSystemProperties ());
		files.add (new AmsConfParameters ());
        files.add (new UserParameters ("telnet.conf"));
        files.add (new UserParameters ("spm.conf"));
	}
	
    /**
     * Uses the basename of the parameter file to obtain a reference to the
     * parameter file identified by <code>basename</code>.
     *
     * @param      basename  The basename of the parameter file.
     *
     * @return     The invoked/identified parameter file or <code>null</code>
     *             if the parameter file was not found.
     */
	public static ParameterFile find (final String basename)
	{
		for (final Iterator iter = files.iterator (); iter.hasNext (); )
		{
			final ParameterFile pf = (ParameterFile) iter.next ();
			if (pf.m_basename.equals (basename))
			{
				return pf;
			}
		}
		return null;
	}

    /**
     * Returns the parameters of this file.
     *
     * @param      session  The <code>Session</code> through which the
     *             parameters may be accessed.
     *
     * @return     A <code>Map</code> containing the parameters. Both the keys
     *             and values of this Map will be Strings. The application
     *             might need to parse the values to obtain values of other
     *             type. If no parameters have been stored for this file, an
     *             empty <code>Map</code> object is returned.
     *
     * @exception  SOAPException  If a problem is encountered attempting to
     *             access the parameters.
     */
	public abstract Map getParameters (Session session) throws SOAPException;
	
    /**
     * Sets the parameters of this file.
     *
     * @param      session  The <code>Session</code> through which the
     *             parameters may be accessed.
     * @param      p        A <code>Map</code> containing the parameters. Both
     *             the keys and values of this Map must be Strings. Values of
     *             other type must be converted to a String representation. The
     *             keys and values of this Map must be valid for the
     *             subsystem—no attempt is made to validate the input.
     *
     * @exception  SOAPException  If a problem is encountered attempting to set
     *             the parameters.
     */
	public abstract void setParameters (Session session, Map p)
		throws SOAPException;

	String m_basename;
	
	public ParameterFile (String basename)
	{
		m_basename = basename;
	}
	
	static final class AmsSystemProperties extends ParameterFile
	{
		static final String[] _props =
		{
			"os.name",
		};
		
		AmsSystemProperties ()
		{
			super ("ams.system.properties");
		}

		public Map getParameters (Session session) throws SOAPException
		{
			final Properties p = new Properties ();
			try
			{
				final Properties sp = System.getProperties ();
				for (int i = 0; i < _props.length; i++)
				{
					final String k = _props[i];
					final String v = sp.getProperty (k, "Unknown");
					p.setProperty (k, v);
				}
				return p;
			} catch (Exception e)
			{
				m_log.error (session.getInstanceStr () +
					"Error processing system properties.", e);
				throw new SOAPException (Constants.FAULT_CODE_SERVER,
					"Error processing system properties." +
						e.getMessage ());
			}
		}

		public void setParameters (Session session, Map p)
			throws SOAPException
		{
			// Nothing to do here
		}
	}

	static final class AmsConfParameters extends ParameterFile
	{
		static final String[] _props =
		{
			"CMFD_ARCH_INT",
		};
		
		String m_filename;
		
		AmsConfParameters ()
		{
			super ("ams.conf");

            // Determine real name of the file which contains AMS configuration
            // parameters
            String amsConf = System.getProperty ("systemmap.amsconf", 
                "config/ams.conf");
            File file = new File (amsConf);

            // If path is not absolute (as is the case by default), prepend the
            // directory of SystemMap backing store file's installation location
            if (!file.isAbsolute ())
            {
                File dir = SystemMapStorage.getDirectory ();
                file = new File (dir, amsConf);
            }
            
            // Convert the final name to absolute path name
            m_filename = file.getAbsolutePath ();
		}

		public Map getParameters (Session session) throws SOAPException
		{
			final Map p = new HashMap (7);
			for (int i = 0; i < _props.length; i++)
			{
				final Amsmgr mgr = new Amsmgr (m_filename, _props[i]);
				int rc = mgr.execAndWait ();
				if (rc != 0)
				{
					throw new AmsmgrException (rc, mgr.errorMsg ());
				}
				p.put (_props[i], mgr.outputMsg ());
			}
			if (m_log.isDebugEnabled ())
			{
				final StringWriter sw = new StringWriter ();
				final PrintWriter pw = new PrintWriter (sw);
				pw.println ("Loaded parameters from ams.conf:");
				for (final Iterator iter = p.entrySet ().iterator ();
					 iter.hasNext (); )
				{
					final Map.Entry e = (Map.Entry) iter.next ();
					pw.println ("  " + e.getKey () + "=" + e.getValue ());
				}
				m_log.debug (session.getInstanceStr () + sw.toString ());
			}
			return p;
		}

		public void setParameters (Session session, Map p)
			throws SOAPException
		{
			if (!session.getUser ().hasSufficientRole ("administrator"))
			{
				m_log.error (session.getInstanceStr () +
					"Access denied.");
				throw new SOAPException (Constants.FAULT_CODE_CLIENT,
					"Access denied");
			}
			for (int i = 0; i < _props.length; i++)
			{
				String k = _props[i];
				Object v = p.remove (k);
				if (v instanceof String)
				{
					Amsmgr mgr = new Amsmgr (m_filename, k, (String) v);
					int rc = mgr.execAndWait ();
					if (rc != 0)
					{
						throw new AmsmgrException (rc, mgr.errorMsg ());
					}
				}
			}
		}

	}

	/**
	 * Used internally to access the user-personalized parameter files.
     *
     * @todo What about internationalization? If a user's parameter file for the
     *       internationalization subsystem are accessed, what should the result
     *       be? The contents of the default user parameter file? A blank page?
     *       The results from the last the user was logged in?
	 */
	static final class UserParameters extends ParameterFile
	{
		static final String DEFAULT_USER_DIR = "defaultuser";
		
		File m_configDir;
		File m_defaultUserDir;
		
		private UserParameters (String basename)
		{
			super (basename);
            String configDirName = System.getProperty (
                "systemmap.spmconfdir", "config");
			m_configDir = new File (configDirName);
			if (!m_configDir.isAbsolute ())
			{
				File dir = SystemMapStorage.getDirectory ();
				m_configDir = new File (dir, configDirName);
			}
			m_defaultUserDir = new File (m_configDir, DEFAULT_USER_DIR);
		}

		public Map getParameters (Session session) throws SOAPException
		{
			final Properties p = new Properties ();
			
			// Try the global default parameter file first
			final File defaultFile = new File (m_defaultUserDir, m_basename);
			
			// Try the user parameters, if user is logged in
			final File userFile = getUserFile (session);
			
			if (userFile != null && userFile.exists ())
			{
				// Load only the user parameter file
				loadProperties (session, p, userFile);
			} else if (defaultFile.exists ())
			{
				// Load only the global default parameter file
				loadProperties (session, p, defaultFile);
			}
			
			if (m_log.isDebugEnabled ())
			{
				final StringWriter sw = new StringWriter ();
				final PrintWriter pw = new PrintWriter (sw);
				pw.println ("Tried default parameters in " + defaultFile);
				pw.println ("Tried user parameters in " + userFile);
				for (Iterator iter = p.entrySet ().iterator ();
					 iter.hasNext (); )
				{
					final Map.Entry e = (Map.Entry) iter.next ();
					pw.println ("  " + e.getKey () + "=" + e.getValue ());
				}
				m_log.debug (session.getInstanceStr () + sw.toString ());
			}
			return p;
		}

		public void setParameters (Session session, Map p)
			throws SOAPException
		{
			final File userFile = getUserFile (session);
			if (userFile == null)
			{
				m_log.error (session.getInstanceStr () +
					"You must login first.");
				throw new SOAPException (Constants.FAULT_CODE_CLIENT,
					"You must login first.");
			}
			final Properties props = (Properties) getParameters (session);
			Object k, v;
			for (Iterator iter = p.entrySet ().iterator (); iter.hasNext (); )
			{
				Map.Entry e = (Map.Entry) iter.next ();
				k = e.getKey ();
				v = e.getValue ();
				if (k instanceof String && v instanceof String)
				{
					props.setProperty ((String) k, (String) v);
				} else
				{
					m_log.error (session.getInstanceStr () +
						"Parameters contain non-String entries");
					throw new SOAPException ("SPM",
						"Parameters contain non-String entries");
				}
			}
			if (!userFile.exists ())
			{
				final File dir = userFile.getParentFile ();
				if (!dir.exists ())
				{
					if (!dir.mkdirs ())
					{
						m_log.error (session.getInstanceStr () +
							"Unable to create directory " + dir);
						throw new SOAPException ("SPM",
							"Unable to create directory " + dir);
					}
				}
			}
			try (FileOutputStream out = new FileOutputStream (userFile))
			{
				props.store (out, null);
			} catch (IOException e)
			{
				final StringWriter sw = new StringWriter ();
				final PrintWriter pw = new PrintWriter (sw);
				e.printStackTrace (pw);
				m_log.error (session.getInstanceStr () + sw.toString ());
				throw new SOAPException ("SPM", "Unable to save properties", e);
			}
		}

		File getUserFile (Session session)
		{
			File retval = null;
			final String userId = session.getUser ().getUserId ();
			if (!"guest".equals (userId))
			{
				File userDir = new File (m_configDir, userId);
				retval = new File (userDir, m_basename);
			}
			return retval;
		}

		void loadProperties (Session session, Properties p, File file)
			throws SOAPException
		{
	    	try (FileInputStream in = new FileInputStream (file))
	    	{
	    		p.load (in);
	    	} catch (IOException e)
	    	{
	    		final StringWriter sw = new StringWriter ();
	    		final PrintWriter pw = new PrintWriter (sw);
	    		e.printStackTrace (pw);
	    		m_log.error (session.getInstanceStr () + sw.toString ());
	    		throw new SOAPException ("SPM",
	    			"Unable to load properties", e);
	    	}
		}
		
	}
	
}
