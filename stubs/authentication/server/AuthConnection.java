/* Stand-in for the sign-in service's connection class (authentication.server.AuthConnection),
 * used by the SPM server's authentication listener (TCP 3929).
 *
 * On the accepted socket the sign-in client sends one line, "<http-session-id> <user-name>\n".
 * The request is authenticated when it has these two fields and names a local user: "root" or a
 * user of /etc/passwd. No password is checked. The stand-in answers "OK\n" or "FAILED\n" and
 * closes the socket. When no line arrives within 10 seconds, connectionToASFailed() is true.
 */
package authentication.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.StringTokenizer;

public class AuthConnection
{
	private String m_request = null;
	private String m_userName = null;
	private boolean m_authenticated = false;
	private boolean m_failed = false;

	/**
	 * Reads the request, answers it and closes the socket; only getting the socket's input throws.
	 */
	public AuthConnection(Socket socket) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		try {
			socket.setSoTimeout(10000);
			String line = in.readLine();
			if (line == null) {
				m_failed = true;
			}
			else {
				StringTokenizer tok = new StringTokenizer(line);
				if (tok.countTokens() == 2) {
					m_request = tok.nextToken();
					m_userName = tok.nextToken();
					m_authenticated = isLocalUser(m_userName);
				}
			}
			socket.getOutputStream().write((m_authenticated ? "OK\n" : "FAILED\n").getBytes("UTF-8"));
		}
		catch (IOException e) {
			m_failed = m_request == null;
		}
		finally {
			socket.close();
		}
	}

	public boolean isAuthenticated()
	{
		return m_authenticated;
	}

	public String getUserNameString()
	{
		return m_userName;
	}

	/**
	 * @return the HTTP session id of the request
	 */
	public String getRequestString()
	{
		return m_request;
	}

	public boolean connectionToASFailed()
	{
		return m_failed;
	}

	private static boolean isLocalUser(String name) throws IOException
	{
		if (name.equals("root"))
			return true;
		BufferedReader passwd = new BufferedReader(new FileReader("/etc/passwd"));
		try {
			String line;
			while ((line = passwd.readLine()) != null) {
				if (line.startsWith(name + ":"))
					return true;
			}
			return false;
		}
		finally {
			passwd.close();
		}
	}
}
