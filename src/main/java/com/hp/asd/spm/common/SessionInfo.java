/*
 * Holds one session's details as plain mutable fields, each with a getter and a setter;
 * getSessionsInfo on the CSA service interfaces returns arrays of these. An instance initializer
 * gives all nine fields a default before any constructor code runs. toString and toStringVerbose
 * render the fields through one shared formatter.
 */
package com.hp.asd.spm.common;

/**
 * Define CSA session information.
 *
 */
public class SessionInfo {

	private String m_sessionId;
	private String m_csaUserName;
	private String m_csaUserRole;
	
	private long   m_creationTime;
	private long   m_lastAccessedTime;
	private long   m_idleTime;

	private String m_remoteAddr;
	private String m_remoteHost;
	
	private String m_osUserName;
	
	{
		// Defaults are "911" as the session id and 911 as the idle time, zero for both timestamps,
		// and "Unknown" for every other string, so an unset instance still prints readable values.
		m_sessionId        = "911";
		m_csaUserName      = "Unknown";
		m_csaUserRole      = "Unknown";

		m_creationTime     =   0;
		m_lastAccessedTime =   0;
		m_idleTime         = 911;

		m_remoteAddr       = "Unknown";
		m_remoteHost       = "Unknown";

		m_osUserName       = "Unknown";
	}

	
	public void setSessionId (String s) {
		m_sessionId = s;
	}
	public String getSessionId () {
		return m_sessionId;
	}
	
	public void setCsaUserName (String s) {
		m_csaUserName = s;
	}
	public String getCsaUserName () {
		return m_csaUserName;
	}
	
	public void setCsaUserRole (String s) {
		m_csaUserRole = s;
	}
	public String getCsaUserRole () {
		return m_csaUserRole;
	}

	public void setCreationTime (long l) {
		m_creationTime = l;
	}
	public long getCreationTime () {
		return m_creationTime;
	}

	public void setLastAccessedTime (long l) {
		m_lastAccessedTime = l;
	}
	public long getLastAccessedTime () {
		return m_lastAccessedTime;
	}

	public void setIdleTime (long l) {
		m_idleTime = l;
	}
	public long getIdleTime () {
		return m_idleTime;
	}

	public void setRemoteAddr (String s) {
		m_remoteAddr = s;
	}
	public String getRemoteAddr () {
		return m_remoteAddr;
	}
	
	public void setRemoteHost (String s) {
		m_remoteHost = s;
	}
	public String getRemoteHost () {
		return m_remoteHost;
	}
	
	public void setOsUserName (String s) {
		m_osUserName = s;
	}
	public String getOsUserName () {
		return m_osUserName;
	}

	public String toString () {
		return _toString (false);
	}

	public String toStringVerbose () {
		return _toString (true);
	}
	
	/**
	 * Joins the fields in declaration order with ';', and the verbose form prefixes each with its
	 * name. A fresh instance prints as [911;Unknown;Unknown;0;0;911;Unknown;Unknown;Unknown], and
	 * a null passed to a setter appears as the text null.
	 */
	private String _toString (boolean b) {
		StringBuffer sb = new StringBuffer ();
		
		sb.append ("[");
		
		sb.append (b? "sessionId="       : "").append (m_sessionId       ).append (";");
		sb.append (b? "csaUserName="     : "").append (m_csaUserName     ).append (";");
		sb.append (b? "csaUserRole="     : "").append (m_csaUserRole     ).append (";");
		sb.append (b? "creationTime="    : "").append (m_creationTime    ).append (";");
		sb.append (b? "lastAccessedTime=": "").append (m_lastAccessedTime).append (";");
		sb.append (b? "idleTime="        : "").append (m_idleTime        ).append (";");
		sb.append (b? "remoteAddr="      : "").append (m_remoteAddr      ).append (";");
		sb.append (b? "remoteHost="      : "").append (m_remoteHost      ).append (";");
		// No separator follows the last field, so the closing bracket comes directly after it.
		sb.append (b? "osUserName="      : "").append (m_osUserName      );

		sb.append ("]");
		
		return sb.toString ();
	}

}
