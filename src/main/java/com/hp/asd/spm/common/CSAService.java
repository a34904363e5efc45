package com.hp.asd.spm.common;

import com.hp.asd.spm.common.access.CSAUser;

import java.util.Map;

import org.apache.soap.SOAPException;
import org.w3c.dom.Element;

/**
 * Every method here has a twin in CSAServiceCtx with the same name and a SOAPContext as its first
 * argument. A method added, removed or renamed here needs the same change there. The twins differ
 * in return type only for getConsoleEventFile, getConsoleLog and getEvents0. These return a String
 * here and a DataHandler there. addPlatform, setPlatformProperties, addConsoleGeneric and
 * setConsoleProperties take eight to ten Strings in a row, ports included. A swapped argument
 * therefore compiles without complaint, so keep the documented order. The WF variants take the
 * same arguments as their plain forms, plus the workflow last. setPlatformProperties takes the
 * platform id first and, unlike addPlatform, has no tag argument.
 */
public interface CSAService {
	
	/**
	 * These two values repeat CSAServiceCtx.URN and CSAServiceCtx.NS_URI exactly. Change them in
	 * both interfaces together, or the two will no longer agree on the service they name.
	 */
	public static final String URN    = "urn:csa-service";
	public static final String NS_URI = "http://asd.hp.com/spm/csa-service";
			
	/**
	 * Enter CSA. The CSA service is entered with a CSA administrator uuid (password).
	 * Each call issued to CSA must first call this function. 
	 * 
	 * @param admin_uuid
	 * @return 'true' if successful, otherwise 'false'
	 * @throws SOAPException
	 */
	public boolean enter(String admin_uuid)
		throws SOAPException;

	/**
	 * Exit CSA. This call will exit CSA and all subsequest calls will fail until
	 * CSA is entered via the enter() call.
	 * 
	 * @throws SOAPException
	 */
	public void exit()
		throws SOAPException;	
	
	/**
	 * Login a CSA user. 
	 * 
	 * @throws SOAPException
	 */
	public CSAUser login()
		throws SOAPException;
	
	/**
	 * Logout a CSA user.
	 * 
	 * @throws SOAPException
	 */
	public CSAUser logout()
		throws SOAPException;	

	/**
	 * Return CSA version.
	 * 
	 * @return CSA version string.
	 * @throws SOAPException
	 */
	public String getVersion()
		throws SOAPException;	
	
	/**
	 * Returns a list of CSA users.
	 * 
	 * @return A list of CSA users.
	 * @throws SOAPException
	 */
	public CSAUser[] getUsers()
		throws SOAPException;

	/**
	 * Add a CSA user.
	 * 
	 * @param user A CSA user
	 * @return A list of CSA users
	 * @throws SOAPException
	 */
	public CSAUser[] setUser(CSAUser user)
		throws SOAPException;

	/**
	 * Add CSA users.
	 * 
	 * @param users An array of CSA users.
	 * @return A list of CSA users.
	 * @throws SOAPException
	 */
	public CSAUser[] setUsers(CSAUser[] users)
		throws SOAPException;

	/**
	 * Remove a CSA user.
	 * 
	 * @param user A CSA user.
	 * @return A list of CSA users.
	 * @throws SOAPException
	 */
	public CSAUser[] removeUser(CSAUser user)
		throws SOAPException;

	/**
	 * Remove CSA users.
	 * 
	 * @param users An array of CSA users.
	 * @return A list of CSA users.
	 * @throws SOAPException
	 */
	public CSAUser[] removeUsers(CSAUser[] users)
		throws SOAPException;
	
	/**
	 * Return CSA users in String format.
	 * 
	 * @return CSA users in String format.
	 * @throws SOAPException
	 */
	public String listUsers()
		throws SOAPException;

	/**
	 * Return CSA system map in XML format.
	 * 
	 * @return CSA system map in XML format.
	 * @throws SOAPException
	 */
	public Element getSystemMap()
		throws SOAPException;

	/**
	 * Return CSA update information.
	 * 
	 * @return CSA update information.
	 * @throws SOAPException
	 */
	public Element getUpdate()
	    throws SOAPException;

	/**
	 * Set clien's update status.
	 * 
	 * @param updateId
	 * @throws SOAPException
	 */
	public void ackUpdate(String updateId)
	    throws SOAPException;
	
	/**
	 * Return CSA supported platform models.
	 * 
	 * @return Supported platform models.
	 * @throws SOAPException
	 */
	public String[] getModels()
		throws SOAPException;
	
	/**
	 * Return CSA layouts in XML format.
	 * 
	 * @return CSA layouts in XML format.
	 * @throws SOAPException
	 */
	public Element getLayouts()
		throws SOAPException;
	
	/**
	 * Return CSA supported platfor os types.
	 * 
	 * @return CSA supported platfor os types.
	 * @throws SOAPException
	 */
	public String[] getOstypes()
		throws SOAPException;

	/**
	 * Add a platform to CSA.
	 * 
	 * @param mn Name.
	 * @param mm Model.
	 * @param mo OsType.
	 * @param ma Address.
	 * @param mu User.
	 * @param mp Password.
	 * @param md Description.
	 * @param ml Location.
	 * @param mt Tag.
	 * @throws SOAPException
	 */
	public void addPlatform(String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mt)
		throws SOAPException;

	/**
	 * Add a platform to CSA.
	 * 
	 * @param mn Name.
	 * @param mm Model.
	 * @param mo OsType.
	 * @param ma Address.
	 * @param mu User.
	 * @param mp Password.
	 * @param md Description.
	 * @param ml Location.
	 * @param mt Tag.
	 * @param mw Workflow.
	 * @throws SOAPException
	 */
	public void addPlatformWF(String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mt, String mw)
		throws SOAPException;
		
	/**
	 * Set platform properties.
	 * 
	 * @param mi Platform id.
	 * @param mn Name.
	 * @param mm Model.
	 * @param mo OsType.
	 * @param ma Address.
	 * @param mu User.
	 * @param mp Password.
	 * @param md Description.
	 * @param ml Location.
	 * @throws SOAPException
	 */
	public void setPlatformProperties(String mi, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml)
		throws SOAPException;

	/**
	 * Set platform properties.
	 * 
	 * @param mi Platform id.
	 * @param mn Name.
	 * @param mm Model.
	 * @param mo OsType.
	 * @param ma Address.
	 * @param mu User.
	 * @param mp Password.
	 * @param md Description.
	 * @param ml Location.
	 * @param mw Workflow.
	 * @throws SOAPException
	 */
	public void setPlatformPropertiesWF(String mi, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mw)
		throws SOAPException;
	
	/**
	 * Remove a platform. This call automatically removes all the consoles
	 * currently associated with the platform.
	 * 
	 * @param mi Platform id.
	 * @throws SOAPException
	 */
	public void removePlatform(String mi)
		throws SOAPException;
	
	/**
	 * Synchronize a platform with its actual state.
	 * 
	 * @param mi Platform id.
	 * @throws SOAPException
	 */
	public void refreshPlatform(String mi)
		throws SOAPException;
	
	/**
	 * Add a generic console.
	 * 
	 * @param cn Name.
	 * @param cm Platform id, if associated with a platform.
	 * @param ct Type.
	 * @param ca Address.
	 * @param cp Port.
	 * @param cu User.
	 * @param cw Password.
	 * @param cs Description.
	 * @throws SOAPException
	 */
	public void addConsoleGeneric(String cn, String cm, String ct, String ca, String cp, String cu, String cw, String cs)
		throws SOAPException;
	
	/**
	 * Remove a console.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void removeConsole(String cn)
		throws SOAPException;

	/**
	 * Set console properties.
	 * 
	 * @param cn Name.
	 * @param cm Platform id, if associated with a platform.
	 * @param ct Type.
	 * @param ca Address.
	 * @param cp Port.
	 * @param cu User.
	 * @param cw Password.
	 * @param cs Description.
	 * @throws SOAPException
	 */
	public void setConsoleProperties(String cn, String cm, String ct, String ca, String cp, String cu, String cw, String cs)
		throws SOAPException;

	/**
	 * Set explicitly the mapped port for a console.
	 * 
	 * @param cn Name.
	 * @param cp Port.
	 * @param cq Mapped port.
	 * @throws SOAPException
	 */
	public void setConsoleMappedPort(String cn, String cp, String cq)
		throws SOAPException;

	/**
	 * Enable a console.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void enableConsole(String cn)
		throws SOAPException;
	
	/**
	 * Disable a console.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void disableConsole(String cn)
		throws SOAPException;

	/**
	 * Enable logging for a console.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void enableConsoleLogging(String cn)
		throws SOAPException;
	
	/**
	 * Disable logging for a console.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void disableConsoleLogging(String cn)
		throws SOAPException;

	/**
	 * Enable event generation.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void enableConsoleEvents(String cn)
		throws SOAPException;
	
	/**
	 * Disable event generation.
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public void disableConsoleEvents(String cn)
		throws SOAPException;

	/**
	 * Set prefered console event file.
	 * 
	 * @param cn Name.
	 * @param fn
	 * @throws SOAPException
	 */
	public void setConsoleEventFile(String cn, String fn)
		throws SOAPException;
	
	/**
	 * Get list of console event file names.
	 * 
	 * @return A list of event files.
	 * @throws SOAPException
	 */
	public String[] getConsoleEventFiles()
		throws SOAPException;
	
	/**
	 * Get console event file.
	 * 
	 * @param fn
	 * @return A url to the file.
	 * @throws SOAPException
	 */
	public String getConsoleEventFile(String fn)
		throws SOAPException;
	
	/**
	 * Save console event file.
	 * 
	 * @param fn
	 * @param fc
	 * @throws SOAPException
	 */
	public void saveConsoleEventFile(String fn, String fc)
		throws SOAPException;

	/**
	 * Rename console event file.
	 * 
	 * @param f1
	 * @param f2
	 * @throws SOAPException
	 */
	public void renConsoleEventFile(String f1, String f2)
		throws SOAPException;
	
	/**
	 * Delete console event file.
	 * 
	 * @param fn
	 * @throws SOAPException
	 */
	public void delConsoleEventFile(String fn)
		throws SOAPException;

	/**
	 * Get sonsole event file length (bytes).
	 * 
	 * @param fn
	 * @return File length (bytes).
	 * @throws SOAPException
	 */
	public long lengthConsoleEventFile(String fn)
		throws SOAPException;
	
	/**
	 * Exists console event file?
	 * 
	 * @param fn
	 * @return 'true' if exists, otherwise 'false'.
	 * @throws SOAPException
	 */
	public boolean existsConsoleEventFile(String fn)
		throws SOAPException;
	
	/**
	 * Get console's log file.
	 * 
	 * @param cn Name.
	 * @return URL to console's log file.
	 * @throws SOAPException
	 */
	public String getConsoleLog(String cn)
		throws SOAPException;
	
	/**
	 * Get console log file path.
	 * 
	 * @param cn Name.
	 * @return Console log file path.
	 * @throws SOAPException
	 */
	public String getConsoleLogPath(String cn)
		throws SOAPException;

	/**
	 * Get users currently connected to a console. Only the one currently holding
	 * the port, that is attached to the console, is returned.
	 * 
	 * @param cn
	 * @return A list of users, the one currently holding the port.
	 * @throws SOAPException
	 */
	public String[] getConsoleUsers(String cn)
		throws SOAPException;
	
	/**
	 * Clear console's input and output buffers.
	 * 
	 * @param cn Name.
	 * @return 'true' if successful, otherwise 'false'.
	 * @throws SOAPException
	 */
	public boolean clearConsole(String cn)
		throws SOAPException;
	
	/**
	 * Send message to attached console, if any.
	 * 
	 * @param cn Name.
	 * @param cd Message.
	 * @return 'true' if successful, otherwise 'false'.
	 * @throws SOAPException
	 */
	public boolean sendMsgToConsole(String cn, String cd)
		throws SOAPException;
	
	/**
	 * Send message to all attached consoles, if any.
	 * 
	 * @param cd Message.
	 * @return 'true' if successful, otherwise 'false'.
	 * @throws SOAPException
	 */
	public boolean sendMsgToAllConsoles(String cd)
		throws SOAPException;
	
	/**
	 * Get the holder of console's port. This is the CSA user attached to
	 * the console at this time. If no user attached, empty string ("") is
	 * returned.
	 * 
	 * @param cn Name.
	 * @return The CSA user id attached to the console.
	 * @throws SOAPException
	 */
	public String getConsolePortHolder(String cn)
		throws SOAPException;
	
	/**
	 * Force disconnection of console's port holder. 
	 * 
	 * @param cn Name.
	 * @throws SOAPException
	 */
	public boolean forceConsole(String cn)
		throws SOAPException;
	
	/**
	 * Return current list of sessions. 
	 * 
	 * @throws SOAPException
	 */
	public SessionInfo[] getSessionsInfo()
		throws SOAPException;
	
	/**
	 * Set automatic refresh period in seconds, zero to disable.
	 * Accepts only positive values and zero. If negative input value, then it
	 * forces zero.
	 * 
	 * @param sec
	 * @throws SOAPException
	 */
	public void setAutoRefreshPeriod(long sec)
		throws SOAPException;

	/**
	 * Returns automatic refresh period in seconds, zero if disabled.
	 * (Value different than zero should always be positive.)
	 * 
	 * @return Automatic refresh period in seconds, zero if disabled.
	 * @throws SOAPException
	 */
	public long getAutoRefreshPeriod()
		throws SOAPException;
	
	/**
	 * Return any parameters saved.
	 * 
	 * @param userId
	 * @return Any parameters saved.
	 * @throws SOAPException
	 */
	public Map getParameters(String userId)
		throws SOAPException;

	/**
	 * Save any parameters.
	 * 
	 * @param userId
	 * @param m
	 * @throws SOAPException
	 */
	public void setParameters(String userId, Map m)
		throws SOAPException;
		
	/**
	 * Takes no platform id, in contrast to refreshPlatform(mi). Its CSAServiceCtx twin also
	 * returns a String.
	 */
	public String refreshAll()
		throws SOAPException;
	
	/**
	 * Returns a String, as its CSAServiceCtx twin does.
	 */
	public String discover()
		throws SOAPException;

	/**
	 * Same shape as its CSAServiceCtx twin: no arguments apart from the context there, and a
	 * String result.
	 */
	public String WOT1()
		throws SOAPException;
		
	/**
	 * Returns a String, while CSAServiceCtx.getEvents0 returns a DataHandler. A result taken from
	 * one interface cannot be handed on as the other's return value without conversion.
	 */
	public String getEvents0()
		throws SOAPException;
}
