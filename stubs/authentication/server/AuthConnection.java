/* Stand-in for the sign-in service's connection class (authentication.server.AuthConnection),
 * used by the SPM server's authentication listener (TCP 3929).
 *
 * Protocol: on the accepted socket the sign-in client sends ONE line, UTF-8, ended by "\n"
 * (a "\r" before it is ignored):
 *
 *     <http-session-id> <user-name>
 *
 * i.e. exactly two fields separated by spaces or tabs, at most 1024 characters. The stand-in
 * answers with one line, "OK\n" when the request is authenticated and "FAILED\n" otherwise, and
 * then closes the socket.
 *
 * A request is authenticated when it is well formed, comes from a loopback address, and names a
 * local user: "root" or a user name listed in /etc/passwd. No password is checked; the stand-in
 * trusts any local process that can reach the port.
 *
 * If no line arrives (end of stream, read error, or nothing within 10 seconds),
 * connectionToASFailed() is true. Only failing to obtain the socket's streams throws.
 */
package authentication.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

public class AuthConnection
{
	private static final int MAX_LINE = 1024;
	private static final int READ_TIMEOUT_MS = 10 * 1000;
	private static final String PASSWD_FILE = "/etc/passwd";

	private String m_request = null;
	private String m_userName = null;
	private boolean m_authenticated = false;
	private boolean m_failed = false;

	/**
	 * Reads the request from the socket, decides, sends the reply and closes the socket.
	 *
	 * @exception IOException when the socket's streams cannot be obtained
	 */
	public AuthConnection(Socket socket) throws IOException
	{
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		try {
			String line = null;
			try {
				line = readLine(socket, in);
			}
			catch (IOException e) {
				// read error or timeout: line stays null
			}
			if (line == null) {
				m_failed = true;
			}
			else {
				StringTokenizer tok = new StringTokenizer(line, " \t");
				if (tok.countTokens() == 2) {
					m_request = tok.nextToken();
					m_userName = tok.nextToken();
					m_authenticated = socket.getInetAddress().isLoopbackAddress()
						&& isLocalUser(m_userName);
				}
			}
			try {
				out.write((m_authenticated ? "OK\n" : "FAILED\n").getBytes("UTF-8"));
				out.flush();
			}
			catch (IOException e) {
			}
		}
		finally {
			try { socket.close(); } catch (IOException e) { }
		}
	}

	public boolean isAuthenticated()
	{
		return m_authenticated;
	}

	/**
	 * @return the user name of the request, or null if the request was not well formed
	 */
	public String getUserNameString()
	{
		return m_userName;
	}

	/**
	 * @return the HTTP session id of the request, or null if the request was not well formed
	 */
	public String getRequestString()
	{
		return m_request;
	}

	/**
	 * @return true when no request line could be read
	 */
	public boolean connectionToASFailed()
	{
		return m_failed;
	}

	/**
	 * One line without its terminator; null at end of stream before a line break. A line longer
	 * than MAX_LINE is returned as "" (malformed). The whole line must arrive within
	 * READ_TIMEOUT_MS.
	 */
	private static String readLine(Socket socket, InputStream in) throws IOException
	{
		long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
		byte[] buf = new byte[MAX_LINE];
		int len = 0, c;
		boolean tooLong = false;
		while (true) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
				throw new SocketTimeoutException("no request line within " + READ_TIMEOUT_MS + " ms");
			socket.setSoTimeout((int) left);
			if ((c = in.read()) == '\n')
				break;
			if (c < 0)
				return null;
			if (len < MAX_LINE)
				buf[len++] = (byte) c;
			else
				tooLong = true;
		}
		if (tooLong)
			return "";
		if (len > 0 && buf[len - 1] == '\r')
			len--;
		return new String(buf, 0, len, "UTF-8");
	}

	private static boolean isLocalUser(String name)
	{
		if (name.equals("root"))
			return true;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(PASSWD_FILE));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).equals(name))
					return true;
			}
		}
		catch (IOException e) {
		}
		finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
		return false;
	}
}
