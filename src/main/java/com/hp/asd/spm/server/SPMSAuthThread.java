package com.hp.asd.spm.server;

import authentication.server.AuthConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Thread to perform the authentication of the user name and password for
 * the Login message.
 */
public class SPMSAuthThread extends SPMSThread
{
	private ServerSocket m_listenSocket;
	
	/**
	 * constructor
	 */
	public SPMSAuthThread ()
	{
		super ("SPMSAuthThread", true);

		// setup the Logger
		m_log = Logger.getLogger (SPMSAuthThread.class);

		// create our listen socket for authentication messages
		try
		{
			m_listenSocket = new ServerSocket (3929);
		} catch (IOException ioe)
		{
			m_log.error ("could not create listen socket", ioe);
		}
	}

	/**
	 * Listener for interactions from authentication server
	 */
	protected void runWork ()
	{
		while (true)
		{
			// exit if some other thread has indicated to stop
			if (!noStopRequested ())
			{
				break;
			}

			// make sure we have a valid socket
			if (m_listenSocket == null)
			{
				m_log.error ("listen socket null, can not run");
				break;
			}

			// obtain a connection (by accepting a request from the listen
			// socket)
			Socket socket = null;
			try
			{
				socket = m_listenSocket.accept ();
			}
			catch (IOException ioe)
			{
				if (noStopRequested ())
				{
					m_log.error ("IOException caught, listening to port", ioe);
					return;
				}
				else
				{
					m_log.debug ("IOException caught, stop requested");
					return;
				}
			}
			m_log.info ("awaken from accept");

			try
			{
				// read the authentication result sent by the authentication
				// server over the accepted socket
				AuthConnection authConnection = new AuthConnection (socket);
				
				if (authConnection.isAuthenticated ())
				{
					// If the name/password combination is valid, authentication
					// is considered successful
					if (m_log.isInfoEnabled ())
					{
						m_log.info ("authenticated [" +
									authConnection.getUserNameString () +
									":" +
									authConnection.getRequestString () +
									"]");
					}
					
                    // Once we know we are authenticated, obtain the session and 
                    // notify it of the authenticated user name
                    SessionMap sessionMap = SPMSSessions.getSessionMap ();
                    if (sessionMap != null)
                    {
                    	Session s =
                    		sessionMap.getSession (authConnection.getRequestString ());
                        if (s != null)
                        {
                            s.authenticated (authConnection.getUserNameString ());
                        }
                        else
                        {
                            m_log.error ("Failed to obtain Session");
                        }
                    }
                    else
                    {
                        m_log.error ("Failed to obtain Session Map");
                    }
				
				}
				else
				{
					// Otherwise, it either failed password validation or the
					// problems occurred connecting to the authentication
					// server.

					if (authConnection.connectionToASFailed ()) 
					{
						m_log.warn ("connection to AS failed");
					}
					else
					{
						m_log.warn ("NOT authenticated");
					}
				}
			}
			catch (IOException ioe)
			{
				m_log.error ("IOException caught, can't use socket", ioe);
				continue;
			}
		}
	}
	
	/**
	 * cleanup any left over work when shutdown nicely
	 */
	protected void runCleanup ()
	{
		// nothing to do for this service
	}
	
	/**
	 * attempt to close and cleanup before being killed outright
	 */
	protected void doStop ()
	{
		if (m_listenSocket != null)
		{
			try
			{
				m_listenSocket.close ();
			} catch (IOException ioe)
			{
				m_log.debug ("IOExecption caught in doStop", ioe);
			}
			finally
			{
				m_listenSocket = null;
			}
		}
	}
}
