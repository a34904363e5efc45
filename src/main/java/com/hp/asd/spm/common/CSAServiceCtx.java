/*
 * Declares the same CSA operations as CSAService, with the same names and trailing arguments, but
 * each method takes an Apache SOAP SOAPContext as its first parameter. Return types match
 * CSAService except for getConsoleEventFile, getConsoleLog and getEvents0, which return a
 * javax.activation DataHandler instead of a String. CSAService documents the calling order: enter
 * comes before any other call, and after exit every call fails until enter is called again. This
 * interface declares the same enter and exit pair.
 */
package com.hp.asd.spm.common;

import com.hp.asd.spm.common.access.CSAUser;

import java.util.Map;

import javax.activation.DataHandler;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Element;

public interface CSAServiceCtx {
	
	/**
	 * Same values as CSAService.URN and CSAService.NS_URI, so both interfaces carry one service
	 * URN and one namespace URI; a change to one must be made in both.
	 */
	public static final String URN    = "urn:csa-service";
	public static final String NS_URI = "http://asd.hp.com/spm/csa-service";
	
	/**
	 * Takes the administrator uuid that CSAService.enter describes as a password; per that
	 * documentation, the boolean reports whether entry succeeded.
	 */
	public boolean enter(SOAPContext soapContext, String admin_uuid)
		throws SOAPException;
	
	public void exit(SOAPContext soapContext)
		throws SOAPException;
		
	public CSAUser login(SOAPContext soapContext)
		throws SOAPException;
	
	public CSAUser logout(SOAPContext soapContext)
		throws SOAPException;
		
	public String getVersion(SOAPContext soapContext)
		throws SOAPException;
	
	public CSAUser[] getUsers(SOAPContext soapContext)
		throws SOAPException;
	
	/**
	 * Per the CSAService documentation, this and the three add/remove calls below return a list of
	 * CSA users rather than nothing.
	 */
	public CSAUser[] setUser(SOAPContext soapContext, CSAUser csaUser)
		throws SOAPException;
	
	public CSAUser[] setUsers(SOAPContext soapContext, CSAUser[] csaUsers)
		throws SOAPException;
	
	public CSAUser[] removeUser(SOAPContext soapContext, CSAUser csaUser)
		throws SOAPException;
	
	public CSAUser[] removeUsers(SOAPContext soapContext, CSAUser[] csaUsers)
		throws SOAPException;
	
	public String listUsers(SOAPContext soapContext)
		throws SOAPException;
	
	public Element getSystemMap(SOAPContext soapContext)
		throws SOAPException;
	
	public Element getUpdate(SOAPContext soapContext)
	    throws SOAPException;
	
	public void ackUpdate(SOAPContext soapContext, String updateId)
	    throws SOAPException;
	
	public String[] getModels(SOAPContext soapContext)
		throws SOAPException;

	public Element getLayouts(SOAPContext soapContext)
		throws SOAPException;
	
	public String[] getOstypes(SOAPContext soapContext)
		throws SOAPException;
	
	/**
	 * Arguments follow CSAService.addPlatform: name, model, OS type, address, user, password,
	 * description, location and tag, all passed as strings.
	 */
	public void addPlatform(SOAPContext soapContext, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mt)
		throws SOAPException;

	/**
	 * Same as addPlatform, with a workflow string appended as the last argument.
	 */
	public void addPlatformWF(SOAPContext soapContext, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mt, String mw)
		throws SOAPException;
		
	/**
	 * The platform id comes first, followed by the addPlatform fields without the tag; the WF
	 * variant below appends a workflow string.
	 */
	public void setPlatformProperties(SOAPContext soapContext, String mi, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml)
		throws SOAPException;

	public void setPlatformPropertiesWF(SOAPContext soapContext, String mi, String mn, String mm, String mo, String ma, String mu, String mp, String md, String ml, String mw)
		throws SOAPException;
	
	/**
	 * CSAService documents that removing a platform also removes the consoles associated with it.
	 */
	public void removePlatform(SOAPContext soapContext, String mi)
		throws SOAPException;
	
	public void refreshPlatform(SOAPContext soapContext, String mi)
		throws SOAPException;
	
	/**
	 * Arguments are name, platform id (if the console is attached to one), type, address, port,
	 * user, password and description; the port travels as a String.
	 */
	public void addConsoleGeneric(SOAPContext soapContext, String cn, String cm, String ct, String ca, String cp, String cu, String cw, String cs)
		throws SOAPException;
	
	public void removeConsole(SOAPContext soapContext, String cn)
		throws SOAPException;

	public void setConsoleProperties(SOAPContext soapContext, String cn, String cm, String ct, String ca, String cp, String cu, String cw, String cs)
		throws SOAPException;

	public void setConsoleMappedPort(SOAPContext soapContext, String cn, String cp, String cq)
		throws SOAPException;

	public void enableConsole(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public void disableConsole(SOAPContext soapContext, String cn)
		throws SOAPException;

	public void enableConsoleLogging(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public void disableConsoleLogging(SOAPContext soapContext, String cn)
		throws SOAPException;

	public void enableConsoleEvents(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public void disableConsoleEvents(SOAPContext soapContext, String cn)
		throws SOAPException;

	public void setConsoleEventFile(SOAPContext soapContext, String cn, String fn)
		throws SOAPException;
	
	public String[] getConsoleEventFiles(SOAPContext soapContext)
		throws SOAPException;
	
	/**
	 * Returns a DataHandler where CSAService returns a String documented as a URL to the file, so
	 * the content reaches the caller through a data handler.
	 */
	public DataHandler getConsoleEventFile(SOAPContext soapContext, String fn)
		throws SOAPException;
	
	public void saveConsoleEventFile(SOAPContext soapContext, String fn, String fc)
		throws SOAPException;

	public void renConsoleEventFile(SOAPContext soapContext, String f1, String f2)
		throws SOAPException;
	
	public void delConsoleEventFile(SOAPContext soapContext, String fn)
		throws SOAPException;

	public long lengthConsoleEventFile(SOAPContext soapContext, String fn)
		throws SOAPException;
	
	public boolean existsConsoleEventFile(SOAPContext soapContext, String fn)
		throws SOAPException;
	
	/**
	 * Uses the same DataHandler substitution as getConsoleEventFile, where CSAService returns a
	 * URL string to the log.
	 */
	public DataHandler getConsoleLog(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public String getConsoleLogPath(SOAPContext soapContext, String cn)
		throws SOAPException;

	public String[] getConsoleUsers(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public boolean clearConsole(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public boolean sendMsgToConsole(SOAPContext soapContext, String cn, String cd)
		throws SOAPException;
	
	public boolean sendMsgToAllConsoles(SOAPContext soapContext, String cd)
		throws SOAPException;
	
	/**
	 * CSAService documents an empty string as the result when no user is attached to the console.
	 */
	public String getConsolePortHolder(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public boolean forceConsole(SOAPContext soapContext, String cn)
		throws SOAPException;
	
	public SessionInfo[] getSessionsInfo(SOAPContext csaContext)
		throws SOAPException;
	
	/**
	 * CSAService documents that zero disables automatic refresh and that a negative period is
	 * forced to zero.
	 */
	public void setAutoRefreshPeriod(SOAPContext csaContext, long sec)
		throws SOAPException;

	public long getAutoRefreshPeriod(SOAPContext csaContext)
		throws SOAPException;

	public Map getParameters(SOAPContext csaContext, String userId)
		throws SOAPException;

	public void setParameters(SOAPContext csaContext, String userId, Map m)
		throws SOAPException;
	
	public String refreshAll(SOAPContext csaContext)
		throws SOAPException;
	
	public String discover(SOAPContext csaContext)
		throws SOAPException;

	public String WOT1(SOAPContext soapContext)
		throws SOAPException;
		
	/**
	 * Also returns a DataHandler where CSAService returns a String.
	 */
	public DataHandler getEvents0(SOAPContext csaContext)
		throws SOAPException;
}
