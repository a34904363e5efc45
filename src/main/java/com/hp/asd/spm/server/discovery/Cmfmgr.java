/*
 * Talks to a console daemon on the local machine over TCP and turns its binary replies into Java
 * strings, maps and vectors. Except for test, each public static command checks Cmfd.isDaemonAlive
 * and then opens a new connection. The constructor sends the command token line, and the command
 * writes one text command and reads an 8-byte response header. Depending on the header type, it
 * then reads fixed-size packets, an error text or nothing. The nested packet classes each decode
 * one fixed-layout buffer through BinUtils and mark themselves invalid if decoding throws, and
 * each connection is closed in a finally block before the call returns.
 */
package com.hp.asd.spm.server.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 Client for the local cmfd console daemon.
 */
public class Cmfmgr {
	 /**
	  * Shared by the outer class and every nested packet class; decoding failures are logged
	  * through it rather than thrown to callers.
	  */
	 private static Logger m_log = Logger.getLogger( Cmfmgr.class ); 
	/**
	 * Passed through SystemMapStorage.wrapConsoleName and sent with a trailing newline as the
	 * first thing on every new connection, before any command is written.
	 */
	final private static String CMF_COMMAND_TOKEN = "@@@@";
	/* Response messages */
	private static final int CMF_COMMAND_RESULT	= 1;
	/**
	 * Header type for a reply followed by count bytes of error text, which every caller reads in
	 * full and logs or reports.
	 */
	private static final int CMF_COMMAND_ERROR	= 2;
	/**
	 * Header type for a bare acknowledgement; callers read nothing after it and treat it as
	 * success for clear, force and msg.
	 */
	private static final int CMF_ACKNOWLEDGE_ACTION	= 3;
	/* The Response Header.  It has 4 bytes for the type and 4 bytes for the count */
	private static final int CMF_RH_TYPE_BYTES   = 4;
	private static final int CMF_RH_COUNT_BYTES  = 4;
	/**
	 * Offsets are byte positions inside the header buffer handed to BinUtils.parse_uint32.
	 */
	private static final int CMF_RH_TYPE_LOC  = 0;
	/**
	 * Type occupies bytes 0 to 3 and count bytes 4 to 7, so the header is 8 bytes.
	 */
	private static final int CMF_RH_COUNT_LOC = ( CMF_RH_TYPE_LOC + CMF_RH_TYPE_BYTES );
	/**
	 * Every command reads exactly this many bytes before it looks at anything else in a reply.
	 */
	private static final int CMF_RESPONSEHEADER_BYTES = ( CMF_RH_COUNT_LOC + CMF_RH_COUNT_BYTES );
	/* The Console Packet.  Be careful not to use alignment for any types */
	private static final int CMF_CP_CONSOLENAME_BYTES	= 64;
	private static final int CMF_CP_IPADDRESS_BYTES		= 64;
	private static final int CMF_CP_PORT_BYTES		= 2;
	private static final int CMF_CP_MGMPORT_BYTES		= 2;
	private static final int CMF_CP_MODEL_BYTES		= 64;
	private static final int CMF_CP_PLATFORMNAME_BYTES	= 64;
	/**
	 * Port and management port are read as 16-bit numbers, while status and mode, also 2 bytes
	 * each, are read as text, so a status arrives as a short digit string such as "1".
	 */
	private static final int CMF_CP_STATUS_BYTES		= 2;
	private static final int CMF_CP_MODE_BYTES		= 2;
	/* And the part with the locations */
	private static final int CMF_CP_CONSOLENAME_LOC		= 0;
	/**
	 * Each location is the previous location plus the previous size, so resizing one field moves
	 * every later field and the total. For example, IP address at 64, port at 128, management
	 * port at 130, model at 132, platform name at 196, status at 260, mode at 262, total 264
	 * bytes.
	 */
	private static final int CMF_CP_IPADDRESS_LOC		= (CMF_CP_CONSOLENAME_LOC + CMF_CP_CONSOLENAME_BYTES);
	private static final int CMF_CP_PORT_LOC		= (CMF_CP_IPADDRESS_LOC + CMF_CP_IPADDRESS_BYTES);
	private static final int CMF_CP_MGMPORT_LOC		= (CMF_CP_PORT_LOC + CMF_CP_PORT_BYTES);
	private static final int CMF_CP_MODEL_LOC		= (CMF_CP_MGMPORT_LOC + CMF_CP_MGMPORT_BYTES);
	private static final int CMF_CP_PLATFORMNAME_LOC	= (CMF_CP_MODEL_LOC + CMF_CP_MODEL_BYTES);
	private static final int CMF_CP_STATUS_LOC		= (CMF_CP_PLATFORMNAME_LOC + CMF_CP_PLATFORMNAME_BYTES);
	private static final int CMF_CP_MODE_LOC		= (CMF_CP_STATUS_LOC + CMF_CP_STATUS_BYTES);
	/* And thus we have the total bytes */
	private static final int CMF_CONSOLEPACKET_BYTES	= (CMF_CP_MODE_LOC + CMF_CP_MODE_BYTES);
	
	/* The User Packet.  Be careful not to use alignment for any types */
	private static final int CMF_UP_USERNAME_BYTES		= 32;
	private static final int CMF_UP_IPADDRESS_BYTES		= 64;
	/**
	 * Mode is 2 bytes of text holding a decimal index into CMF_CONSOLE_MODE_STR.
	 */
	private static final int CMF_UP_MODE_BYTES		= 2;
	/* And the part with the locations */
	private static final int CMF_UP_USERNAME_LOC		= 0;
	/**
	 * IP address at 32, mode at 96, total 98 bytes.
	 */
	private static final int CMF_UP_IPADDRESS_LOC		= (CMF_UP_USERNAME_LOC + CMF_UP_USERNAME_BYTES);
	private static final int CMF_UP_MODE_LOC		= (CMF_UP_IPADDRESS_LOC + CMF_UP_IPADDRESS_BYTES);
	/* And thus we have the total bytes */
	private static final int CMF_USERPACKET_BYTES		= (CMF_UP_MODE_LOC + CMF_UP_MODE_BYTES);
	
	/* The Mapped Port Packet.  Be careful not to use alignment for any types */
	private static final int CMF_MP_CONSOLENAME_BYTES	= 64;
	private static final int CMF_MP_IPADDRESS_BYTES		= 64;
	private static final int CMF_MP_PORT_BYTES		= 2;
	private static final int CMF_MP_MAPPEDPORT_BYTES	= 2;
	/**
	 * Auth is read as a 16-bit number, which MappedPortPacket shows as Yes for 1 and No for
	 * anything else.
	 */
	private static final int CMF_MP_AUTH_BYTES		= 2;
	/* And the part with the locations */
	private static final int CMF_MP_CONSOLENAME_LOC		= 0;
	/**
	 * IP address at 64, port at 128, mapped port at 130, auth at 132, total 134
	 * bytes.
	 */
	private static final int CMF_MP_IPADDRESS_LOC		= (CMF_MP_CONSOLENAME_LOC + CMF_MP_CONSOLENAME_BYTES);
	private static final int CMF_MP_PORT_LOC		= (CMF_MP_IPADDRESS_LOC + CMF_MP_IPADDRESS_BYTES);
	private static final int CMF_MP_MAPPEDPORT_LOC		= (CMF_MP_PORT_LOC + CMF_MP_PORT_BYTES);
	private static final int CMF_MP_AUTH_LOC		= (CMF_MP_MAPPEDPORT_LOC + CMF_MP_MAPPEDPORT_BYTES);
	/* And thus we have the total bytes */
	private static final int CMF_MAPPEDPORTPACKET_BYTES	= (CMF_MP_AUTH_LOC + CMF_MP_AUTH_BYTES);
	
	/* The Port Holder Packet.  Be careful not to use alignment for any types */
	private static final int CMF_PP_IPADDRESS_BYTES		= 64;
	/**
	 * A port holder reply carries a single 64-byte address string starting at offset 0.
	 */
	private static final int CMF_PP_IPADDRESS_LOC		= 0;
	private static final int CMF_PORTHOLDERPACKET_BYTES	= (CMF_PP_IPADDRESS_LOC + CMF_PP_IPADDRESS_BYTES);
	
	/**
	 * Returned by getConsolePortHolder when no valid answer arrives, and by status2str when the
	 * status text does not map into the table.
	 */
	public static final String CMF_CONSOLE_STATUS_UNKNOWN = "Unknown";
	/**
	 * Indexed by the numeric status text of a console packet, so the valid range is 0 to 5; test
	 * compares against entry 3 to choose which consoles to ask about their port holder.
	 */
	private static final String[] CMF_CONSOLE_STATUS_STR =
	{
		/*   0 */ "Open",
		/*   1 */ "In use ", /* The mode string is appended */
		/*   2 */ "Inaccessible",
		/*   3 */ "Refused",
		/*   4 */ "Trying...",
		/*   5 */ "Disabled"
	};
	/**
	 * Returned by mode2str for empty, non-numeric or out-of-range mode text, and also found at
	 * index 0 of the mode table.
	 */
	public static final String CMF_CONSOLE_MODE_UNKNOWN = "??";
	/**
	 * Indexed by the numeric mode text; ConsolePacket stores "0" for any status other than "1",
	 * which lands on index 0 and so yields the same value as an unknown mode.
	 */
	private static final String [] CMF_CONSOLE_MODE_STR =
	{
		/* Index 0 marks that the status is not in-use */
		/*   0 */ CMF_CONSOLE_MODE_UNKNOWN,
		/*   1 */ "ro",
		/*   2 */ "sh",
		/*   3 */ "ex",
		/*   4 */ "er",
		/*   5 */ "Direct"
	};
/* The localhost */
	private static final String LOCALHOST = "127.0.0.1";
/* The port to the daemon */
	private static final int CMFD_PORT = 6500;
	/**
	 * Becomes null once close has run; close checks it, so a later call does nothing.
	 */
	private Socket m_socket = null;
	
	/* The Constructor.  This creates the TCP socket connection, and sets no-delay so that
	the commands go out immediately, and then sends the command token. */ 
	private Cmfmgr (String ipaddr, int port) throws UnknownHostException, java.io.IOException
	{
		// Connects at once, so an unknown host or a refused connection throws out of the
		// constructor; the static commands catch this and log it.
		m_socket = new Socket (ipaddr, port);
		m_socket.setTcpNoDelay (true);
		String commandtoken = SystemMapStorage.wrapConsoleName(CMF_COMMAND_TOKEN);
		String outgoing = new StringBuffer().append(commandtoken).append("\n").toString();
		send (outgoing); 
	}
	/**
	 * Like the two-argument constructor, but it can name a user and an address on the token line.
	 */
	private Cmfmgr (String ipaddr, int port, String username, String usraddr) throws UnknownHostException, java.io.IOException
	{
		m_socket = new Socket (ipaddr, port);
		m_socket.setTcpNoDelay (true);
		String commandtoken = SystemMapStorage.wrapConsoleName(CMF_COMMAND_TOKEN);
		String outgoing;
		// Both user and address must be present; if either is null, the plain token line is sent
		// and the other value is dropped. Both values pass through singleLine, so for example the
		// user "a\nb" goes out as "a b".
		if ((username == null) || (usraddr == null))
			outgoing = new StringBuffer().append(commandtoken).append("\n").toString();
		else
			outgoing = new StringBuffer().append(commandtoken).append(" user=").append(singleLine(username)).append(" addr=").append(singleLine(usraddr)).append("\n").toString();
		send (outgoing); 
	}
	/**
	 * Closes the socket when the garbage collector reclaims an instance; the static commands
	 * already close in their finally blocks, so this normally finds m_socket null.
	 */
	public void finalize ()
	{
		close ();
	}
	/**
	 * Synchronized, so that finalize and a caller cannot close the same socket at the same moment;
	 * an IOException from Socket.close is swallowed.
	 */
	private synchronized void close ()
	{
		try
		{
			if (m_socket != null)
				m_socket.close ();
			// Cleared after closing, so repeated calls skip the socket, as happens with an early
			// close followed by the one in finally.
			m_socket = null;
		}
		catch (java.io.IOException e)
		{
		}
	}
	
	/**
	 * Encodes with the platform default charset through String.getBytes, so the bytes sent for
	 * non-ASCII names depend on the JVM setting.
	 */
	private void send (String data) throws java.io.IOException
	{
		send (data.getBytes ());
	}
	
	/* Line breaks end a request to the daemon, so values placed in a request are kept on one line */
	private static String singleLine (String value)
	{
		// Null passes through unchanged; StringBuffer.append then writes the four letters "null"
		// into the command.
		return (value == null) ? null : value.replace ('\r', ' ').replace ('\n', ' ');
	}
	
	/**
	 * Flushes after each write, so every command is pushed to the socket as soon as it is written.
	 */
	private void send (byte[] data) throws java.io.IOException
	{
		OutputStream outs = m_socket.getOutputStream ();
		outs.write (data);
		outs.flush ();
	}
	
	/**
	 * Fills buffer with exactly the 8 header bytes; it returns false if the stream ends first or
	 * anything throws, and the exception is logged rather than passed on.
	 */
	private boolean readResponseHeader (byte [] buffer)
	{
		try
		{
			if (readall (buffer, 0, CMF_RESPONSEHEADER_BYTES) != CMF_RESPONSEHEADER_BYTES)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			m_log.warn ("Exception in readResponseHeader", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Works like readResponseHeader but for one 264-byte console packet; callers reuse the buffer,
	 * so each ConsolePacket must be built before the next read overwrites it.
	 */
	private boolean readConsolePacket (byte [] buffer)
	{
		try
		{
			if (readall (buffer, 0, CMF_CONSOLEPACKET_BYTES) != CMF_CONSOLEPACKET_BYTES)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			m_log.warn ("Exception in readConsolePacket", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads one 98-byte user packet into the caller's reused buffer; a short stream or an
	 * exception gives false.
	 */
	private boolean readUserPacket (byte [] buffer)
	{
		try
		{
			if (readall (buffer, 0, CMF_USERPACKET_BYTES) != CMF_USERPACKET_BYTES)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			m_log.warn ("Exception in readUserPacket", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads one 134-byte mapped port packet; only test calls it.
	 */
	private boolean readMappedPortPacket (byte [] buffer)
	{
		try
		{
			if (readall (buffer, 0, CMF_MAPPEDPORTPACKET_BYTES) != CMF_MAPPEDPORTPACKET_BYTES)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			m_log.warn ("Exception in readMappedPortPacket", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the single 64-byte port holder packet that follows a result header.
	 */
	private boolean  readPortHolderPacket (byte[] buffer)
	{
		try
		{
			if (readall (buffer, 0, CMF_PORTHOLDERPACKET_BYTES) != CMF_PORTHOLDERPACKET_BYTES)
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			m_log.warn ("Exception in readPortHolderPacket", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. It returns length once the
	 * span is full, or the negative end-of-stream value if the stream ends first, dropping the
	 * count already read. For example, a 264-byte request met by reads of 200 and 64 returns 264,
	 * while reads of 200 and then -1 return -1. A length of 0 returns 0 without reading.
	 */
	private int readall (byte [] buffer, int offset, int length) throws java.io.IOException 
	{
		InputStream ins = m_socket.getInputStream ();
		int tlen = 0, rlen = 0;
		while (tlen < length)
		{
			// Asks only for the bytes still missing and starts where the last read stopped, so
			// nothing beyond the original offset plus length is written.
			rlen = ins.read (buffer, offset, length - tlen);
			if (rlen < 0)
			{
				return rlen;
			}
			tlen += rlen;
			offset += rlen;
		}
		return tlen;
	}
	

	/**
	 * Sends "clear <console>" on a connection tagged with the user and address, and returns true
	 * only when the daemon acknowledges. A result header, an error header, an unknown type, a
	 * missing or undecodable header, a dead daemon or any exception all return false, with a
	 * warning logged.
	 */
	public static boolean clearConsole (String _consoleName, String username, String usraddr)
	{
		final String methodName = "clearConsole"; 
		boolean result = false; 
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		/* In case the daemon is not running, return false */
		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				// Uses a new connection per call; the constructor has already sent the token line,
				// so the command follows it directly.
				client = new Cmfmgr (LOCALHOST, CMFD_PORT, username, usraddr);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				String command = new StringBuffer().append("clear ").append(singleLine(_consoleName)).toString();
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					// Closing here and again in finally is harmless, because close nulls the
					// socket on the first call.
					client.close ();
					return result;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				// valid is false only when BinUtils threw while decoding the 8 bytes; after that,
				// type and count both read as 0.
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return result;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				// A result reply is not expected for clear; any packets it announces are left
				// unread, and the connection is closed anyway.
				case CMF_COMMAND_RESULT:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					// The error text is as long as the header count says; for example, count 12
					// reads 12 bytes. After a short read the buffer is still logged, with unfilled
					// bytes left as zero, and the default charset decodes it.
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					// An acknowledgement is the only outcome that turns result true.
					result = true;
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				// Socket and I/O failures end up here, including a refused connection thrown by
				// the constructor, and result stays false.
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				// Runs on every path, the early returns above included.
				if (null != client)
					client.close ();
			}
		}
		return result;
	}
	
	public static boolean sendMessageToAll (String message, String username, String usraddr)
	{
		// Delegates with the target "-", the same target test uses when it messages all consoles.
		return sendMessage ("-", message, username, usraddr);
	}
	
	
	/**
	 * Sends "msg <target> <message>" with both parts flattened by singleLine, and returns true
	 * only on an acknowledgement, using the same failure handling as clearConsole.
	 */
	public static boolean sendMessage (String target, String message, String username, String usraddr)
	{
		final String methodName = "sendMessage"; 
		boolean result = false;
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		/* In case the daemon is not running, return false */
		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				client = new Cmfmgr (LOCALHOST, CMFD_PORT, username, usraddr);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				// For example, target "-" and message "a\r\nb" produce "msg - a  b", because each
				// of the two line-break characters becomes one space.
				String command = new StringBuffer().append("msg ").append(singleLine(target)).append(" ").append(singleLine(message)).toString();
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					client.close ();
					return result;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return result;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				case CMF_COMMAND_RESULT:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					result = true;
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				if (null != client)
					client.close ();
			}
		}
		return result;
	}
	
	/**
	 * Asks who is on one console and returns a Vector of String[4] rows: the console name as
	 * passed in, the user name, the user address and the mode text. The vector is empty when the
	 * daemon is down, on any failure before the packets, or on an error or acknowledgement reply.
	 */
	public static Vector getConsoleUsers (String _consoleName)
	{
		final String methodName = "getConsoleUsers"; 
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		java.util.Vector vectorMap = new java.util.Vector ();

		/* In case the daemon is not running, return the empty vector */
		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				// This connection carries no user tag, because the two-argument constructor is
				// used.
				client = new Cmfmgr (LOCALHOST, CMFD_PORT);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				byte[] upBytes = new byte[CMF_USERPACKET_BYTES];
				String command = new StringBuffer().append("who ").append(singleLine(_consoleName)).toString();
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					client.close ();
					return vectorMap;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return vectorMap;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				case CMF_COMMAND_RESULT:
					int theUPCount = 0;
					UserPacket theUP = null;
					// Reads up to count packets; a short read or a packet that fails to decode
					// stops the loop but keeps the rows already added. For example, count 3 with
					// the second read failing returns one row.
					while (theUPCount < theRH.count())
					{
						if (!client.readUserPacket (upBytes))
						{
							m_log.warn ( new StringBuffer ( "did not get user packet in "
							                              ).append(methodName
							                              ).toString () 
								   );
							break;
						}
						// Built from the shared upBytes before the next readUserPacket overwrites
						// it.
						theUP = new UserPacket (_consoleName, upBytes);
						if (!theUP.valid ())
						{
							m_log.warn ( new StringBuffer ( "invalid user packet in "
							                              ).append(methodName
							                              ).toString () 
								   );
							break;
						}
						if ( m_log.isDebugEnabled () )
						{
							m_log.debug (theUP.toString());
						}
						String [] strArray = new String [4];
						strArray[0] = _consoleName;
						strArray [1] = theUP.getUserName();
						strArray [2] = theUP.getIPAddress();
						// getMode maps the 2-byte text through mode2str, so "2" becomes "sh",
						// while "" or "9" become "??".
						strArray [3] = theUP.getMode();
						vectorMap.addElement (strArray);
						theUPCount += 1;
					}
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				if (null != client)
					client.close ();
			}
		}
		return vectorMap;
	}

	/**
	 * Sends "console" and returns a HashMap from console name to status text as built by
	 * status2str, such as "Open" or "In use (ro)". The map is empty when the daemon is down or on
	 * any failure before the packets, and it keeps the entries read before a later packet fails.
	 */
	public static HashMap getConsolesStatus ()
	{
		final String methodName = "getConsolesStatus"; 
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		HashMap hashMap = new HashMap ();

		/* In case the daemon is not running, return the empty map */
		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				client = new Cmfmgr (LOCALHOST, CMFD_PORT);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				byte[] cpBytes = new byte[CMF_CONSOLEPACKET_BYTES];
				String command = "console";
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					client.close ();
					return hashMap;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return hashMap;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				case CMF_COMMAND_RESULT:
					int theCPCount = 0;
					ConsolePacket theCP = null;
					while (theCPCount < theRH.count())
					{
						if (!client.readConsolePacket (cpBytes))
						{
							m_log.warn ( new StringBuffer ( "did not get console packet in "
							                              ).append(methodName
							                              ).toString () 
								   );
							break;
						}
						// The loop index becomes the packet id, which only toString shows.
						theCP = new ConsolePacket (theCPCount, cpBytes);
						if (!theCP.valid ())
						{
							m_log.warn ( new StringBuffer ( "invalid console packet in "
							                              ).append(methodName
							                              ).toString () 
								   );
							break;
						}
						if ( m_log.isDebugEnabled () )
						{
							m_log.debug (theCP.toString());
						}
						// A console name that arrives twice keeps the later status, since put
						// replaces the earlier value.
						hashMap.put (theCP.getConsoleName(), theCP.getStatus());
						theCPCount += 1;
					}
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				if (null != client)
					client.close ();
			}
		}
		return hashMap;
	}
	
	/**
	 * Sends "portholder <console>" and returns the address string from the single packet after a
	 * result header. Every other outcome, a dead daemon included, returns
	 * CMF_CONSOLE_STATUS_UNKNOWN.
	 */
	public static String getConsolePortHolder (String _consoleName)
	{
		final String methodName = "getConsolePortHolder"; 
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		String portHolder = CMF_CONSOLE_STATUS_UNKNOWN;

		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				client = new Cmfmgr (LOCALHOST, CMFD_PORT);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				byte[] ppBytes = new byte[CMF_PORTHOLDERPACKET_BYTES];
				String command = new StringBuffer().append("portholder ").append(singleLine(_consoleName)).toString();
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					client.close ();
					return portHolder;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return portHolder;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				// Exactly one packet is read here, whatever count the header gives.
				case CMF_COMMAND_RESULT:
					PortHolderPacket thePP = null;
					if (!client.readPortHolderPacket (ppBytes))
					{
						m_log.warn ( new StringBuffer ( "did not get port holder packet in "
						                              ).append(methodName
						                              ).toString () 
							   );
						break;
					}
					thePP = new PortHolderPacket (ppBytes);
					if (!thePP.valid ())
					{
						m_log.warn ( new StringBuffer ( "invalid console packet in "
						                              ).append(methodName
						                              ).toString () 
							   );
						break;
					}
					if ( m_log.isDebugEnabled () )
					{
						m_log.debug (thePP.toString());
					}
					// Cannot be "<invalid>" here, because an invalid packet already broke out of
					// the switch above.
					portHolder = thePP.getIPAddress();
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				if (null != client)
					client.close ();
			}
		}
		return portHolder;
	}

	/**
	 * Sends "force <console>" on a connection tagged with the user and address, and returns true
	 * only on an acknowledgement, with the same failure handling as clearConsole.
	 */
	public static boolean forceConsole (String _consoleName, String username, String usraddr)
	{
		final String methodName = "forceConsole"; 
		boolean result = false; 
		if ( m_log.isDebugEnabled () )
		{
			m_log.debug ( "entered " + methodName );
		}

		Cmfmgr client = null;

		/* In case the daemon is not running, return false */
		if (Cmfd.isDaemonAlive ())
		{
			try
			{
				client = new Cmfmgr (LOCALHOST, CMFD_PORT, username, usraddr);
				byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
				String command = new StringBuffer().append("force ").append(singleLine(_consoleName)).toString();
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug ( new StringBuffer ( "sending command \"" ).append(command).append("\"").toString () );
				}
				client.send (command);
				if (!client.readResponseHeader (rhBytes))
				{
					m_log.warn ( new StringBuffer ( "did not get response header in "
					                              ).append(methodName
					                              ).toString () 
						   );
					client.close ();
					return result;
				}
				ResponseHeader theRH = new ResponseHeader (rhBytes);
				if ( m_log.isDebugEnabled () )
				{
					m_log.debug (theRH.toString());
				}
				if (!theRH.valid ())
				{
					m_log.warn ( new StringBuffer ( "invalid response header in "
					                              ).append(methodName
					                              ).toString () 
					           );
					client.close ();
					return result;
				}
				byte[] errorBuffer;
				switch (theRH.type())
				{
				case CMF_COMMAND_RESULT:
					m_log.warn ( new StringBuffer ( "uexpected response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
					break;
				case CMF_COMMAND_ERROR:
					m_log.warn ( new StringBuffer ( "error response header type in "
					                              ).append(methodName
					                              ).toString () 
						);
					errorBuffer =  new byte[theRH.count()];
					if (client.readall (errorBuffer, 0, theRH.count()) != theRH.count())
						m_log.warn ( new StringBuffer ( "uncomplete error message in "
						                              ).append(methodName
						                              ).toString () 
							);
					m_log.warn ( new StringBuffer ( "error message: "
					                              ).append(new String(errorBuffer)
					                              ).toString () 
						    );
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					result = true;
					break;
				default:
					m_log.warn ( new StringBuffer ( "unknown response header type in "
					                              ).append(methodName
					                              ).toString () 
							);
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in "
				                              ).append(methodName
				                              ).toString () 
					   , e
					   );
			}
			finally
			{
				if (null != client)
					client.close ();
			}
		}
		return result;
	}

	/**
	 * Runs a fixed sequence of commands on one connection and returns a report with "<br />" after
	 * each line. In order, it sends console, who for each decoded console, portholder for each
	 * refused console, mapped_port, and then msg to "-" with testExtra. It keeps going after a
	 * failed read or an invalid packet, noting the problem and decoding whatever the buffer holds.
	 */
	public static String test (String testExtra)
	{
		StringBuffer sb = new StringBuffer ("*** Cmfmgr.test ()\n<br />");

		Cmfmgr client = null;

		java.util.HashMap consoleMap = new java.util.HashMap ();

		try
		{
			// The alive check is only reported; the connection is attempted either way.
			sb.append("Cmfd daemon is ").append(Cmfd.isDaemonAlive () ? "" : " NOT").append(" alive.\n<br />");
			client = new Cmfmgr (LOCALHOST, CMFD_PORT);
			byte[] rhBytes = new byte[CMF_RESPONSEHEADER_BYTES];
			byte[] cpBytes = new byte[CMF_CONSOLEPACKET_BYTES];
			byte[] upBytes = new byte[CMF_USERPACKET_BYTES];
			byte[] mpBytes = new byte[CMF_MAPPEDPORTPACKET_BYTES];
			byte[] ppBytes = new byte[CMF_PORTHOLDERPACKET_BYTES];
			byte[] errorBuffer;
			
			/* 
			   The console command
			 */
			sb.append("*** sending comand console\n<br />");
			client.send ("console");
			// A failed read leaves whatever rhBytes already held, so a header is still decoded and
			// printed.
			if (! client.readResponseHeader (rhBytes)) {
				sb.append("*** gotRH false\n<br />");
			}
			ResponseHeader theRH = new ResponseHeader (rhBytes);
			if (!theRH.valid ())
				sb.append("*** theRH NOT valid\n<br />");
			sb.append(theRH).append("\n<br />");
			// An invalid header reports type 0, which matches no case and falls to default.
			switch (( theRH.type())){
			case CMF_COMMAND_RESULT:
				sb.append("*** type result\n<br />");
				int theCPCount = 0;
				ConsolePacket theCP = null;
				while (theCPCount < theRH.count())
				{
					if (! client.readConsolePacket (cpBytes)) {
						sb.append("*** gotCP false\n<br />");
					}
					theCP = new ConsolePacket (theCPCount, cpBytes);
					if (!theCP.valid ())
						sb.append("*** theCP NOT valid\n<br />");
					sb.append(theCP).append("\n<br />");
					// Only valid packets enter consoleMap, so the later who and portholder loops
					// cover only consoles that decoded.
					if (theCP.valid ())
						consoleMap.put (theCP.getConsoleName(), theCP);
					theCPCount += 1;
				}
				break;
			case CMF_COMMAND_ERROR:
				sb.append("*** type error\n<br />");
				errorBuffer =  new byte[theRH.count()];
				int rlen = 0;
				rlen = client.readall (errorBuffer, 0, theRH.count());
				if (rlen != theRH.count())
					sb.append("*** UNCOMPLETE ERROR PACKET rlen = \"").append(rlen).append("\"\n <br />");
				sb.append(new String(errorBuffer)).append("\n<br />");
				break;
			case CMF_ACKNOWLEDGE_ACTION:
				sb.append("*** type ack - unexpected\n<br />");
				break;
			default:
				sb.append("*** type unknown\n<br />");
			}

			/* 
			   Dump the consoleMap
			 */
			sb.append("*** consoleMap dump\n<br />");
			// HashMap iteration order is not defined, so consoles can appear in any order in the
			// dump and in the loops below.
			for (java.util.Iterator it =  consoleMap.entrySet ().iterator ();it.hasNext ();) {
				Map.Entry entry = (Map.Entry) it.next ();
				String key = (String)entry.getKey ();
				ConsolePacket value = (ConsolePacket)entry.getValue ();
				sb.append("\"").append(value
					     ).append("\" \n<br />");
			}
			
			/* 
			   The who command
			 */
			sb.append("*** get users\n<br />");
			// The same connection and header buffer serve every console, so each reply must be
			// read in full before the next command; any unread bytes would be taken as the start
			// of the next reply.
			for (java.util.Iterator it =  consoleMap.entrySet ().iterator ();it.hasNext ();) {
				Map.Entry entry = (Map.Entry) it.next ();
				String key = (String)entry.getKey ();
				sb.append("*** sending comand who for ").append(key).append(" \n<br />");
				client.send ( new StringBuffer ( "who " ).append(key).toString ());
				if (! client.readResponseHeader (rhBytes)) {
					sb.append("*** gotRH false\n<br />");
				}
				theRH = new ResponseHeader (rhBytes);
				if (!theRH.valid ())
					sb.append("*** theRH NOT valid\n<br />");
				sb.append(theRH).append("\n<br />");
				switch (( theRH.type())){
				case CMF_COMMAND_RESULT:
					sb.append("*** type result\n<br />");
					int theUPCount = 0;
					UserPacket theUP = null;
					while (theUPCount < theRH.count())
					{
						if (! client.readUserPacket (upBytes)) {
							sb.append("*** gotUP false\n<br />");
						}
						theUP = new UserPacket (key, upBytes);
						if (!theUP.valid ())
							sb.append("*** theUP NOT valid\n<br />");
						sb.append(theUP).append("\n<br />");
						theUPCount += 1;
					}
					break;
				case CMF_COMMAND_ERROR:
					sb.append("*** type error\n<br />");
					errorBuffer =  new byte[theRH.count()];
					int rlen = 0;
					rlen = client.readall (errorBuffer, 0, theRH.count());
					if (rlen != theRH.count())
						sb.append("*** UNCOMPLETE ERROR PACKET rlen = \"").append(rlen).append("\"\n <br />");
					sb.append(new String(errorBuffer)).append("\n<br />");
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					sb.append("*** type ack - unexpected\n<br />");
					break;
				default:
					sb.append("*** type unknown\n<br />");
				}
			}

			/* 
			   Query the port holders of refused consoles
			 */
			sb.append("*** portHolders dump\n<br />");
			for (java.util.Iterator it =  consoleMap.entrySet ().iterator ();it.hasNext ();) {
				Map.Entry entry = (Map.Entry) it.next ();
				String key = (String)entry.getKey ();
				ConsolePacket theCP = (ConsolePacket)entry.getValue ();
				// Skips every console whose status text is not exactly "Refused", entry 3 of
				// CMF_CONSOLE_STATUS_STR; an in-use console's text carries a mode suffix and is
				// never equal to it.
				if (!theCP.getStatus().equals(CMF_CONSOLE_STATUS_STR[3]))
					continue;
				sb.append("*** sending comand portholder for ").append(key).append(" \n<br />");
				client.send ( new StringBuffer ( "portholder " ).append(key).toString ());
				if (! client.readResponseHeader (rhBytes)) {
					sb.append("*** gotRH false\n<br />");
				}
				theRH = new ResponseHeader (rhBytes);
				if (!theRH.valid ())
					sb.append("*** theRH NOT valid\n<br />");
				sb.append(theRH).append("\n<br />");
				switch (( theRH.type())){
				case CMF_COMMAND_RESULT:
					sb.append("*** type result\n<br />");
					PortHolderPacket thePP = null;
					if (! client.readPortHolderPacket (ppBytes)) {
						sb.append("*** gotPP false\n<br />");
					}
					thePP = new PortHolderPacket (ppBytes);
					if (!thePP.valid ())
						sb.append("*** thePP NOT valid\n<br />");
					sb.append(thePP).append("\n<br />");
					break;
				case CMF_COMMAND_ERROR:
					sb.append("*** type error\n<br />");
					errorBuffer =  new byte[theRH.count()];
					int rlen = 0;
					rlen = client.readall (errorBuffer, 0, theRH.count());
					if (rlen != theRH.count())
						sb.append("*** UNCOMPLETE ERROR PACKET rlen = \"").append(rlen).append("\"\n <br />");
					sb.append(new String(errorBuffer)).append("\n<br />");
					break;
				case CMF_ACKNOWLEDGE_ACTION:
					sb.append("*** type ack - unexpected\n<br />");
					break;
				default:
					sb.append("*** type unknown\n<br />");
				}
			}

			/* 
			   The mapped port command
			 */
			sb.append("*** sending comand mapped_port\n<br />");
			// mapped_port has no public wrapper, so only this method decodes its packets.
			client.send ("mapped_port");
			if (! client.readResponseHeader (rhBytes)) {
				sb.append("*** gotRH false\n<br />");
			}
			theRH = new ResponseHeader (rhBytes);
			if (!theRH.valid ())
				sb.append("*** theRH NOT valid\n<br />");
			sb.append(theRH).append("\n<br />");
			switch (( theRH.type())){
			case CMF_COMMAND_RESULT:
				sb.append("*** type result\n<br />");
				int theMPCount = 0;
				MappedPortPacket theMP = null;
				while (theMPCount < theRH.count())
				{
					if (! client.readMappedPortPacket (mpBytes)) {
						sb.append("*** gotMP false\n<br />");
					}
					theMP = new MappedPortPacket (theMPCount, mpBytes);
					if (!theMP.valid ())
						sb.append("*** theMP NOT valid\n<br />");
					sb.append(theMP).append("\n<br />");
					theMPCount += 1;
				}
				break;
			case CMF_COMMAND_ERROR:
				sb.append("*** type error\n<br />");
				errorBuffer =  new byte[theRH.count()];
				int rlen = 0;
				rlen = client.readall (errorBuffer, 0, theRH.count());
				if (rlen != theRH.count())
					sb.append("*** UNCOMPLETE ERROR PACKET rlen = \"").append(rlen).append("\"\n <br />");
				sb.append(new String(errorBuffer)).append("\n<br />");
				break;
			case CMF_ACKNOWLEDGE_ACTION:
				sb.append("*** type ack - unexpected\n<br />");
				break;
			default:
				sb.append("*** type unknown\n<br />");
			}

			/*
			   The message command
			 */
			sb.append("*** sending message to all consoles\n<br />");
			// msg to "-" expects an acknowledgement, so a result header is reported as unexpected.
			client.send ( new StringBuffer ( "msg - " ).append(singleLine(testExtra)).toString ());
			if (! client.readResponseHeader (rhBytes)) {
				sb.append("*** gotRH false\n<br />");
			}
			theRH = new ResponseHeader (rhBytes);
			if (!theRH.valid ())
				sb.append("*** theRH NOT valid\n<br />");
			sb.append(theRH).append("\n<br />");
			switch (( theRH.type())){
			case CMF_COMMAND_RESULT:
				sb.append("*** type result - unexpected\n<br />");
				break;
			case CMF_COMMAND_ERROR:
				sb.append("*** type error\n<br />");
				errorBuffer =  new byte[theRH.count()];
				int rlen = 0;
				rlen = client.readall (errorBuffer, 0, theRH.count());
				if (rlen != theRH.count())
					sb.append("*** UNCOMPLETE ERROR PACKET rlen = \"").append(rlen).append("\"\n <br />");
				sb.append(new String(errorBuffer)).append("\n<br />");
				break;
			case CMF_ACKNOWLEDGE_ACTION:
				sb.append("*** GOT ACK *** GREAT\n<br />");
				break;
			default:
				sb.append("*** type unknown\n<br />");
			}
		}
		catch (Exception e)
		{
			// Any exception ends the run, but the report so far is kept with the exception text
			// appended, and finally still closes the connection.
			sb.append("*** Exception caught\n").append(e.toString());
		}
		finally
		{
			if (null != client)
				client.close ();
		}
		return sb.toString ();
	}
	
	/**
	 * Decodes the single address field of a port holder reply; if BinUtils throws, valid stays
	 * false and getIPAddress returns "<invalid>".
	 */
	private static class PortHolderPacket
	{
		private String m_IPAddress;
		private boolean m_valid = false;
	
		PortHolderPacket(byte [] buf)
		{
			try
			{
				m_IPAddress = BinUtils.parse_String (buf, CMF_PP_IPADDRESS_LOC, CMF_PP_IPADDRESS_BYTES);
					m_valid = true;
			} 
			catch (Exception e)
			{
				m_log.warn ("Exception caught in PortHolderPacket", e);
			}
		}
		boolean valid ()
		{
			return m_valid;
		}
		String getIPAddress ()
		{
			return m_valid ? m_IPAddress : "<invalid>";
		}
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			sb.append ("PortHolderPacket");
			if (m_valid)
			{
				sb.append ("IPAddress=\"").append (m_IPAddress   ).append ("\" ");
			}
			else
			{
				sb.append ("is ").append ("<invalid>").append (" ");
			}
			return sb.toString ();
		}
	}
	/**
	 * Decodes one mapped port entry: name and address as text, and port, mapped port and auth as
	 * 16-bit numbers. After a failed decode every getter returns "<invalid>", and toString shows
	 * auth through auth2str.
	 */
	private static class MappedPortPacket
	{
		private String m_consoleName;
		private String m_IPAddress;
		private int m_port;
		private int m_mappedPort;
		private int m_auth;
		private int m_id;
		private boolean m_valid = false;
		
		MappedPortPacket(int id, byte [] buf)
		{
			try
			{
				m_id = id;
				m_consoleName  = BinUtils.parse_String (buf, CMF_MP_CONSOLENAME_LOC, CMF_MP_CONSOLENAME_BYTES);
				m_IPAddress    = BinUtils.parse_String (buf, CMF_MP_IPADDRESS_LOC, CMF_MP_IPADDRESS_BYTES);
				m_port         = BinUtils.parse_uint16 (buf, CMF_MP_PORT_LOC);
				m_mappedPort   = BinUtils.parse_uint16 (buf, CMF_MP_MAPPEDPORT_LOC);
				m_auth         = BinUtils.parse_uint16 (buf, CMF_MP_AUTH_LOC);
					m_valid = true;
			} 
			catch (Exception e)
			{
				m_log.warn ("Exception caught in MappedPortPacket", e);
			}
		}
		boolean valid ()
		{
			return m_valid;
		}
		String getConsoleName ()
		{
			return m_valid ? m_consoleName : "<invalid>";
		}
		String getIPAddress ()
		{
			return m_valid ? m_IPAddress : "<invalid>";
		}
		String getPort ()
		{
			return m_valid ? String.valueOf(m_port)    : "<invalid>";
		}
		String getMappedPort ()
		{
			return m_valid ? String.valueOf(m_mappedPort) : "<invalid>";
		}
		String getAuth ()
		{
			return m_valid ? String.valueOf(m_auth) : "<invalid>";
		}
		/**
		 * Only 1 maps to "Yes"; 0, 2 or any other value gives "No".
		 */
		private String auth2str (int auth)
		{
			switch (auth)
			{
			case 1: 
				return "Yes";
			}
			return "No";
		}
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			sb.append ("MappedPortPacket").append (" id=\"").append (m_id).append ("\" ");
			if (m_valid)
			{
				sb.append ("consoleName=\"").append (m_consoleName).append ("\" ");
				sb.append ("IPAddress=\"")  .append (m_IPAddress  ).append ("\" ");
				sb.append ("port=\"")       .append (m_port       ).append ("\" ");
				sb.append ("mappedPort=\"") .append (m_mappedPort ).append ("\" ");
				sb.append ("auth=\"")       .append (auth2str(m_auth)     ).append ("\" ");
			}
			else
			{
				sb.append ("is ").append ("<invalid>").append (" ");
			}
			return sb.toString ();
		}

	}
	/**
	 * Decodes one entry of a who reply and also keeps the console name the caller asked about,
	 * which the packet bytes do not contain.
	 */
	private static class UserPacket
	{
		private String m_userName;
		private String m_IPAddress;
		private String m_mode;
		private String m_consoleName; 
		private boolean m_valid = false;

		UserPacket( String consoleName, byte [] buf)
		{
			try
			{
				m_consoleName = consoleName;
				m_userName  = BinUtils.parse_String (buf, CMF_UP_USERNAME_LOC, CMF_UP_USERNAME_BYTES);
				m_IPAddress = BinUtils.parse_String (buf, CMF_UP_IPADDRESS_LOC, CMF_UP_IPADDRESS_BYTES);
				m_mode      = BinUtils.parse_String (buf, CMF_UP_MODE_LOC, CMF_UP_MODE_BYTES);
				// Set only after all three fields parse, so a throw in any of them leaves the
				// packet invalid and the getters masked.
				m_valid = true;
			} 
			catch (Exception e)
			{
				m_log.warn ("Exception caught in UserPacket", e);
			}
		}
		boolean valid ()
		{
			return m_valid;
		}
		
		String getUserName ()
		{
			return m_valid ? m_userName : "<invalid>";
		}
		String getIPAddress ()
		{
			return m_valid ? m_IPAddress : "<invalid>";
		}
		String getMode ()
		{
			return m_valid ? mode2str(m_mode) : "<invalid>";
		}
		/**
		 * Parses the mode text as a decimal index, so "3" gives "ex" and "5" gives "Direct". Empty
		 * text gives CMF_CONSOLE_MODE_UNKNOWN without a warning. Non-numeric or out-of-range text
		 * gives it too, but the exception is logged.
		 */
		private String mode2str (String mode)
		{
			String m = CMF_CONSOLE_MODE_UNKNOWN;
			try
			{
				if (!mode.equals (""))
				{
					int msgNum = new Integer (mode);
					m = CMF_CONSOLE_MODE_STR[msgNum];
				}
			}
			catch (Exception e)
			{
				m_log.warn ("Exception caught in mode2str", e);
			}
			return m;
		}
		
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			sb.append ("UserPacket") .append (" consoleName=\"").append (m_consoleName).append ("\" ");
			if (m_valid)
			{
				sb.append ("userName=\"")   .append (m_userName   ).append ("\" ");
				sb.append ("IPAddress=\"")  .append (m_IPAddress  ).append ("\" ");
				sb.append ("mode=\"")       .append (mode2str(m_mode)     ).append ("\" ");
			}
			else
			{
				sb.append ("is ").append ("<invalid>").append (" ");
			}
			return sb.toString ();
		}
	}

	
	/**
	 * Decodes one 264-byte entry of a console reply; status and mode stay as raw text and are
	 * turned into names only when read through getStatus, getMode or toString.
	 */
	private static class ConsolePacket
	{
		private String m_consoleName;
		private String m_IPAddress;
		private int m_port;
		private int m_mgmPort;
		private String m_model;
		private String m_platformName;
		private String m_status;
		private String m_mode;
		private int m_id;
		private boolean m_valid = false;
		
		ConsolePacket(int id, byte [] buf)
		{
			try
			{
				m_id = id;
				m_consoleName  = BinUtils.parse_String (buf, CMF_CP_CONSOLENAME_LOC, CMF_CP_CONSOLENAME_BYTES);
				m_IPAddress    = BinUtils.parse_String (buf, CMF_CP_IPADDRESS_LOC, CMF_CP_IPADDRESS_BYTES);
				m_port         = BinUtils.parse_uint16 (buf, CMF_CP_PORT_LOC);
				m_mgmPort      = BinUtils.parse_uint16 (buf, CMF_CP_MGMPORT_LOC);
				m_model        = BinUtils.parse_String (buf, CMF_CP_MODEL_LOC, CMF_CP_MODEL_BYTES);
				m_platformName = BinUtils.parse_String (buf, CMF_CP_PLATFORMNAME_LOC, CMF_CP_PLATFORMNAME_BYTES);
				m_status       = BinUtils.parse_String (buf, CMF_CP_STATUS_LOC, CMF_CP_STATUS_BYTES);
				// For every status other than "1", the stored mode is "0", which mode2str maps to
				// index 0.
				if (m_status.equals("1"))  // in-use, get the mode.
					m_mode = BinUtils.parse_String (buf, CMF_CP_MODE_LOC, CMF_CP_MODE_BYTES);
				else
					m_mode = "0";
				m_valid = true;
			} 
			catch (Exception e)
			{
				m_log.warn ("Exception caught in ConsolePacket", e);
			}
		}
		boolean valid ()
		{
			return m_valid;
		}
		String getConsoleName ()
		{
			return m_valid ? m_consoleName : "<invalid>";
		}
		String getIPAddress ()
		{
			return m_valid ? m_IPAddress : "<invalid>";
		}
		String getPort ()
		{
			return m_valid ? String.valueOf(m_port)    : "<invalid>";
		}
		String getMgmPort ()
		{
			return m_valid ? String.valueOf(m_mgmPort) : "<invalid>";
		}
		String getModel ()
		{
			return m_valid ? m_model       : "<invalid>";
		}
		String getPlatformName ()
		{
			return m_valid ? m_platformName: "<invalid>";
		}
		String getStatus ()
		{
			// Goes through status2str on every call, so text that does not map logs a warning each
			// time it is read.
			return m_valid ? status2str (m_status)         : "<invalid>";
		}
		String getMode ()
		{
			return m_valid ? mode2str (m_mode)         : "<invalid>";
		}
		/**
		 * Maps the numeric status text to its name. For example, status "1" with mode "2" gives
		 * "In use (sh)", and status "3" gives "Refused". Text that is empty, not a number, or
		 * outside 0 to 5 gives CMF_CONSOLE_STATUS_UNKNOWN and logs a warning.
		 */
		private String status2str (String status)
		{
			String s = CMF_CONSOLE_STATUS_UNKNOWN;
			try
			{
				int msgNum = new Integer (status);
				s = CMF_CONSOLE_STATUS_STR[msgNum];
				// Compares the raw text, so only exactly "1" gets the mode suffix, even though
				// text that parses to 1 in another form reaches the same table entry.
				if (status.equals("1"))
				{
					// getMode checks m_valid again, which is always true here, because getStatus
					// and toString call status2str only for valid packets.
					s = new StringBuffer (
				                         s
				                         ).append ("(").append (getMode()).append (")"
				                        ).toString ( );
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in status2str("
				                              ).append(status
				                              ).append(")"
				                              ).toString ()
				           , e
				           );
			}
			return s;
		}
		/**
		 * Same mapping as UserPacket.mode2str, but the warning also names the text that failed.
		 */
		private String mode2str (String mode)
		{
			String m =   CMF_CONSOLE_MODE_UNKNOWN;
			try
			{
				if (!mode.equals (""))
				{
					int msgNum = new Integer (mode);
					m = CMF_CONSOLE_MODE_STR[msgNum];
				}
			}
			catch (Exception e)
			{
				m_log.warn ( new StringBuffer ( "Exception caught in mode2str("
				                              ).append(mode
				                              ).append(")"
				                              ).toString ()
				          , e
				          );
			}
			return m;
		}
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			sb.append ("ConsolePacket").append (" id=\"").append (m_id).append ("\" ");
			if (m_valid)
			{
				sb.append ("consoleName=\"").append (m_consoleName).append ("\" ");
				sb.append ("IPAddress=\"")  .append (m_IPAddress  ).append ("\" ");
				sb.append ("port=\"")       .append (m_port       ).append ("\" ");
				sb.append ("mgmPort=\"")    .append (m_mgmPort    ).append ("\" ");
				sb.append ("model=\"")      .append (m_model      ).append ("\" ");
				sb.append ("platformN=\"")  .append (m_platformName ).append ("\" ");
				sb.append ("status=\"")     .append (status2str(m_status)     ).append ("\" ");
				sb.append ("mode=\"")       .append (mode2str  (m_mode)       ).append ("\" ");
			}
			else
			{
				sb.append ("is ").append ("<invalid>").append (" ");
			}
			return sb.toString ();
		}
	}
	/**
	 * Decodes the 8-byte header into a type and a count read as 32-bit values. If decoding throws,
	 * valid is false and type and count both report 0, so a caller that skips the valid check sees
	 * an unknown type with nothing to read.
	 */
	private static class ResponseHeader
	{
		private int m_type;
		private int m_count;
		private boolean m_valid = false;
		ResponseHeader(byte [] buf)
		{
			try
			{
				m_type  = BinUtils.parse_uint32 (buf, CMF_RH_TYPE_LOC);
				m_count = BinUtils.parse_uint32 (buf, CMF_RH_COUNT_LOC);
				m_valid = true;
			} 
			catch (Exception e)
			{
				m_log.warn ("Exception caught in ResponseHeader", e);
			}
		}
		boolean valid ()
		{
			return m_valid;
		}
		int type ()
		{
			return m_valid ? m_type : 0;
		}
		int count ()
		{
			return m_valid ? m_count : 0;
		}
		public String toString ()
		{
			StringBuffer sb = new StringBuffer ();
			sb.append ("ResponseHeader").append (" ");
			if (m_valid)
			{
				sb.append ("type=\"")  .append (m_type  ).append ("\" ");
				sb.append ("count=\"") .append (m_count ).append ("\" ");
			}
			else
			{
				sb.append ("is ").append ("<invalid>").append (" ");
			}
			return sb.toString ();
		}
	}
}
