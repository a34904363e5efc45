/*
 * Implements the server side of each external SOAP command for one client session: every public
 * command first runs checkAccess, then hands its arguments to the user manager, the system map
 * storage, Cmfmgr, the events and logs directories or a shell command. A session must be entered
 * first: enter() records the HTTP session id and registers the object in the shared SessionMap,
 * and checkAccess later rejects any call whose HTTP session id differs. getSystemMap() creates the
 * per-session UpdateQueue that getUpdate, ackUpdate, refreshAll and discover need, and doExit()
 * destroys it. Configuration read once in a static block is shared by all instances, while the
 * CSAUser, queue and update log stream belong to one session.
 */
package com.hp.asd.spm.server;

import com.hp.asd.spm.common.CSAServiceCtx;
import com.hp.asd.spm.common.PackageInfo;
import com.hp.asd.spm.common.SessionInfo;
import com.hp.asd.spm.common.access.CSAUser;
import com.hp.asd.spm.common.discovery.CategoryConstants;
import com.hp.asd.spm.server.discovery.Cmfmgr;
import com.hp.asd.spm.server.discovery.PropertyMap;
import com.hp.asd.spm.server.discovery.SystemMapStorage;
import com.hp.asd.spm.server.discovery.UpdateQueue;
import com.hp.asd.util.common.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.mime.ByteArrayDataSource;
import org.w3c.dom.Element;

//
// this class is an implementation of all the external SPMS SOAP commands
//
public class SPMSSession implements CSAServiceCtx, Session
{
  /**
   * Class-wide counter used to hand out instance numbers; it is only read and incremented under
   * the class lock in the constructor.
   */
  private static long m_class_instance = 0l;
  /**
   * Per-session number taken from m_class_instance at construction; it prefixes every log line of
   * this session and is part of the update log file name, so two sessions never share that file.
   */
  private long m_instance = 0l;
  /**
   * m_log is declared before the static block, so it is assigned before that block runs; static
   * initializers run in textual order.
   */
  private static Logger m_log = Logger.getLogger(SPMSSession.class);
  /**
   * Operating-system user name that the client passes to enter(); it is reported by
   * getSessionInfo() and stays "Unknown" until enter() runs.
   */
  private String m_osUserName = "Unknown";
  /**
   * Current user of this session; it starts as a default CSAUser and is replaced by
   * authenticated() on success, or by a fresh default user on exit() and logout(). Its role
   * decides what checkAccess allows.
   */
  private CSAUser m_CSAUser = null;
  /**
   * Created lazily by getSystemMap() and subscribed to all update categories; getUpdate,
   * ackUpdate, refreshAll and discover fault with "UpdateQueue null." until then, and doExit()
   * destroys it and sets it back to null.
   */
  private UpdateQueue m_UpdateQueue = null;
  /**
   * Longest time getUpdate() lets the queue block waiting for an update; it comes from the config
   * and stays 0 if reading the config fails.
   */
  private static long m_updateWaitTime = 0l;
  /**
   * SOAP context of the first enter() or checkAccess() call; it is kept so getSessionInfo() can
   * still reach the HTTP session between requests.
   */
  private SOAPContext m_ctx = null;
  /**
   * HTTP session id bound to this object by enter(); null means "not entered", and checkAccess
   * compares each request's id against it.
   */
  private String m_sessionId = null;
  private String m_remoteAddr = null;
  private String m_remoteHost = null;
  /**
   * True after exit() until the next successful enter(); while true, checkAccess refuses every
   * command. finalize() uses it to warn about clients that never exited.
   */
  private boolean m_exited = false;

  /**
   * When true and debug logging is on, logout() and getSystemMap() dump the request context before
   * the access check.
   */
  private static boolean m_doDump = false;
  /**
   * Enables writing system maps and updates as XML to the per-session update log stream; the
   * stream is only opened when this flag and debug logging are both on at construction.
   */
  private static boolean m_doLogUpdates = false;

  /**
   * Directory, base name and extension of the update log file; they are joined by plain string
   * concatenation, so the directory value must end with its own separator.
   */
  private static String m_tomcatLogsDirectory = null;
  private static String m_filename = null;
  private static String m_filenameExt = null;
  /**
   * Full path of this session's update log file, built in the constructor even when logging is
   * off.
   */
  private String m_filenameLogUpdates = null;
  /**
   * Autoflushing stream for the update log; null whenever update logging is off or the file could
   * not be opened, and every writer checks it before use.
   */
  private PrintStream m_ps = null;

  static {

      // Each setting is read in sequence, so a failure stops the rest: for example a missing wait
      // time makes Long.valueOf(null) throw NumberFormatException, leaving the wait at 0, both
      // flags false and all three file name parts null.
      try {
          m_updateWaitTime =  Long.valueOf( SPMSConfig.spmsConfig().getProperty("spms.session.update.wait.time") ).longValue();

	      m_doDump =
            Boolean.valueOf( SPMSConfig.spmsConfig().getProperty("spms.session.dump.do") ).booleanValue();

          m_doLogUpdates = Boolean.valueOf( SPMSConfig.spmsConfig().getProperty("spms.log.updates.client.do") ).booleanValue();

          m_tomcatLogsDirectory = SPMSConfig.spmsConfig().getProperty("runtime.tomcat.logs.directory");
          m_filename = SPMSConfig.spmsConfig().getProperty("spms.log.updates.client.filename");
          m_filenameExt = SPMSConfig.spmsConfig().getProperty("spms.log.updates.filename.ext");

      } catch (Exception exception) {

        // Falls back to standard output so a configuration failure is still visible when no logger
        // is available.
        if ( m_log != null) m_log.error("Exception caught in static initialization block", exception);
        else {
          System.out.println("***** SPMSSession Exception in Static Initialization Block *****");
          System.out.println( exception.toString() );
        }

        //
        // keep the hard-coded default
        //
        if ( m_updateWaitTime == 0L ) m_updateWaitTime = 0L;
      }
  }

  /**
   * Takes a unique instance number, installs a default user and, if update logging is enabled,
   * opens the per-session update log file; it does not bind an HTTP session, which only enter()
   * does.
   */
  public SPMSSession() {
    
    // The increment is done under the class lock so that concurrent constructions each get a
    // different number.
    synchronized (SPMSSession.class) { m_instance = m_class_instance++; }
    
    if ( m_log != null ) {
      if ( m_log.isDebugEnabled() ) {
        m_log.debug("[" + m_instance + "] constructing...");
        m_log.debug("FIXME - catch exceptions from SystemMapStorage, UpdateQueue, Cmfmgr, ");
      }

    } else {
      System.out.println("***** SPMSSession [" + m_instance + "] *****");
    }
    
    // A fresh CSAUser is the unauthenticated default; whatever role it carries is what checkAccess
    // tests until authenticated() replaces it.
    m_CSAUser = new CSAUser();

    //
    // create printstream to use if we need it
    //
    try { 

        // For example, a directory "/logs/", base name "upd", instance 3 and extension ".xml" give
        // "/logs/upd.3.xml"; a null part is concatenated as the text "null".
        m_filenameLogUpdates =
          m_tomcatLogsDirectory + m_filename + "." + String.valueOf(m_instance) + m_filenameExt;
          
        // The file is created and truncated only when both update logging and debug logging are
        // on; autoflush makes each XML record reach the file as soon as it is printed.
        if ( m_doLogUpdates && m_log.isDebugEnabled() ) m_ps = new PrintStream( new FileOutputStream(m_filenameLogUpdates), true);

    } catch (Exception exception) {

      if ( m_log != null ) m_log.error("Exception caught in constructor", exception);
      else { 
        System.out.println("***** SPMSSession Exception in Constructor *****");
        System.out.println( exception.toString() );
      }

      //
      // update logging stays turned off
      //
      m_ps = null;
    }
  }

  /**
   * Releases what the session still holds when the object is collected: the update queue through
   * doExit(), the update log stream, the user, and its entry in the shared SessionMap.
   */
  protected void finalize() {
    
    if ( m_log.isDebugEnabled() ){
      m_log.debug("[" + m_instance + "] finalizing...");
    }
    
    if (!m_exited) {
      m_log.warn("[" + m_instance + "] client did not exit");
    }
    
    // Runs whether or not the client exited, because doExit() only destroys a queue that still
    // exists, so repeating it after exit() does nothing.
    doExit();

    // The update log stream lives as long as the session; exit() leaves it open for a new enter().
    if ( m_ps != null ) m_ps.close();
    
    m_CSAUser = null;

    //
    // ensure that we get this SessionMap, then remove this
    //
    SessionMap sessionMap = SPMSSessions.getSessionMap();
    // Removing the entry stops getSessionsInfo() from listing a session whose object is being
    // collected.
    if ( sessionMap != null ) {
      sessionMap.remove(this);
    } else {
      m_log.error("[" + m_instance + "] Cannot remove, Session Map null.");
    }
  }

  /**
   * Guards every command in a fixed order: the session must be entered, the server initialized,
   * the session not exited, the request's HTTP session id equal to the stored one, and the user's
   * role sufficient for required. Each failure logs and throws a SOAPException, so the caller's
   * work runs only after this returns normally.
   */
  private void checkAccess(SOAPContext ctx, String required, String command, StringBuffer params) throws SOAPException {

    if ( m_log.isDebugEnabled() ) {

        logParams(command, params);

        m_log.debug("[" + m_instance + "] " + command +
               " req[" + required + "] " +
               "user[" + m_CSAUser.getUserId() + ":" + m_CSAUser.getRole() + "] ");          
    }

    // m_sessionId is set only by enter(), so any command sent before enter() fails here with a
    // client fault.
    if ( m_sessionId == null ) {

      m_log.error("[" + m_instance + "] " + "Not entered yet.");

      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Not entered yet.");
    }

    // Normally enter() has already stored the context; this branch stores the first context seen
    // here so remote address and host are still known for getSessionInfo() and the Cmfmgr calls.
    if ( m_ctx == null ) {
      m_log.error("[" + m_instance + "] " + "Setting ctx in checkAccess, not in enter.");
      m_ctx = ctx;
      ServletRequest request = (ServletRequest)m_ctx.getProperty(Constants.BAG_HTTPSERVLETREQUEST);

      m_remoteAddr = (request != null) ? request.getRemoteAddr() : "Unknown";
      m_remoteHost = (request != null) ? request.getRemoteHost() : "Unknown";
    }

    // Reported as a server fault because the client cannot fix it; enter() by contrast returns
    // false in this state instead of throwing.
    if ( !SPMServer.isInitialized() ) {
      m_log.debug("[" + m_instance + "] " + "Server NOT initialized.");
      throw new SOAPException(Constants.FAULT_CODE_SERVER, "Server NOT initialized.");
    }

    // A session that has called exit() must call enter() again before any other command is
    // accepted.
    if ( m_exited ) {
      m_log.warn("[" + m_instance + "] " + "Already exited.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Already exited.");
    }
    
    // The request must carry an HTTP session; the id read here is what binds the request to this
    // object.
    HttpSession httpSession = (HttpSession)ctx.getProperty(Constants.BAG_HTTPSESSION);
    String sid = httpSession.getId();

    if ( sid == null || sid.equals("") ) {

      m_log.error("[" + m_instance + "] " + "HttpSessionId null." );

      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "HttpSessionId null.");
    }

    // For example, a session entered with id "A" that receives a request carrying id "B" is
    // rejected; only enter() can move the session to a new id.
    if ( !sid.equals(m_sessionId) ) {

      m_log.error("[" + m_instance + "] " + "sid mismatch, known[" + m_sessionId + "]" + " - new[" + sid + "]");  

      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "HttpSessionId different.");
    }
    
    // The required level is one of the strings "guest", "operator" or "administrator"; CSAUser
    // decides whether the current user's role is enough.
    if ( !m_CSAUser.hasSufficientRole(required) ) {
      m_log.error("[" + m_instance + "] " + "Access denied.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "Access denied.");
    }
  }
   
  /**
   * Logs a command name with its arguments at debug level; a null buffer is shown as "void".
   * Callers fill the buffer only when debug is on, so it is otherwise empty.
   */
  private void logParams(String className, StringBuffer params) {
    if ( m_log.isDebugEnabled() ) {

      if ( params == null ) {
        params = new StringBuffer("void"); 
      }

      m_log.debug( "[" + m_instance + "] " + className + " (" + params + ") " );
    }
  }
  
  /**
   * Returns the server's user manager, turning a missing one into a server fault so the user
   * commands can chain calls on the result.
   */
  private UserManager getUserManager() throws SOAPException {

    UserManager userManager = SPMServer.getUserManager();
    
    if ( userManager == null ) {
      m_log.error("[" + m_instance + "] " + "UserManager null.");
      
      throw new SOAPException(Constants.FAULT_CODE_SERVER, "UserManager null.");
    }

    return userManager;
  }
  
  /**
   * Resolves name inside dirname and throws IOException unless the canonical result lies strictly
   * inside that directory. For example, dirname "/ev" with name "../x" resolves to "/x", which
   * does not start with "/ev/" and is refused, while "a.evt" gives "/ev/a.evt" and is returned.
   */
  private static File fileInDirectory(String dirname, String name) throws IOException {

    File file = new File(dirname, name);
    // Canonicalizing "dirname/." resolves links and relative parts of the directory the same way
    // as for the file, so the two paths can be compared as plain strings.
    String base = new File(dirname, ".").getCanonicalPath();
    String path = file.getCanonicalPath();

    // The separator is appended so that a sibling such as "/ev2/x" does not pass as being inside
    // "/ev"; it is skipped when the base already ends with one, as for the root "/".
    if ( !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator) ) {
      throw new IOException("File [" + name + "] is not inside directory [" + dirname + "]");
    }

    return file;
  }

  /**
   * Returns the server's system map storage or throws a server fault, so the console and platform
   * commands can chain calls on the result.
   */
  private SystemMapStorage getSystemMapStorage() throws SOAPException {
    
    SystemMapStorage systemMapStorage = SPMServer.getSystemMapStorage();
    
    if ( systemMapStorage == null ) {
      m_log.error("[" + m_instance + "] " + "SystemMapStorage null.");
      
      throw new SOAPException(Constants.FAULT_CODE_SERVER, "SystemMapStorage null.");
    }
    
    return systemMapStorage;
  }
  // ----------------------------------------------------------------------------------------------
  // Class Specific Public:
  // ----------------------------------------------------------------------------------------------
  public SessionInfo getSessionInfo() {

    // Builds a snapshot of this session for getSessionsInfo(); it never throws on a missing part
    // and fills fixed placeholder values when the session id, user, HTTP session or remote details
    // are absent.
    HttpSession httpSession = (m_ctx != null) ? (HttpSession)m_ctx.getProperty(Constants.BAG_HTTPSESSION) : null;

    SessionInfo sessionInfo = new SessionInfo();

    sessionInfo.setSessionId( (m_sessionId != null) ? m_sessionId : "911" );
    
    sessionInfo.setCsaUserName( (m_CSAUser != null) ? 
      m_CSAUser.getUserId() : "Unknown" );
      
    sessionInfo.setCsaUserRole( (m_CSAUser != null) ? 
      m_CSAUser.getRole() : "Unknown" );
    
    sessionInfo.setCreationTime( (httpSession != null) ? 
      httpSession.getCreationTime() : 0L );
      
    sessionInfo.setLastAccessedTime( (httpSession != null) ?
      httpSession.getLastAccessedTime() : 0L );
    
    // Idle time in milliseconds is measured from the HTTP session's last access to now; for
    // example, a last access at 1000 and a current time of 4000 give 3000.
    sessionInfo.setIdleTime( (httpSession != null) ? 
      System.currentTimeMillis() - httpSession.getLastAccessedTime() : 911L );

    sessionInfo.setRemoteAddr( (m_remoteAddr != null) ?
      m_remoteAddr : "Unknown" );

    sessionInfo.setRemoteHost( (m_remoteHost != null) ?
      m_remoteHost : "Unknown" );

    sessionInfo.setOsUserName( m_osUserName );

    return sessionInfo;
  }

  /**
   * Destroys and drops the update queue so the session no longer holds updates; the user and the
   * exited flag are left to the caller, which is why exit() sets them itself.
   */
  public void doExit() {

    String message = "clean";

      if ( m_log.isDebugEnabled() ) {
        m_log.debug("[" + m_instance + "] " + message);
      }

      if ( m_UpdateQueue != null ) {

        m_UpdateQueue.destroy();
        m_UpdateQueue = null;
      }
    
    return;
  }

  // ----------------------------------------------------------------------------------------------
  // Interface Session:
  // ----------------------------------------------------------------------------------------------
  public String getId() {
    return m_sessionId;
  }

  public String getInstanceStr() {
    return "[" + m_instance + "] ";
  }

  public CSAUser getUser() {
    return m_CSAUser;
  }

  /**
   * Called with the id of a user who has been authenticated; the session adopts the matching
   * CSAUser from the user manager. A null id, a missing manager or an unknown id leaves the
   * current user unchanged, logging only.
   */
  public void authenticated( String userId ) {
    
    String message = "authenticated";

    if ( userId == null ) {
      m_log.error("[" + m_instance + "] " + message + ", " + "userId null.");
      return;
    }

    UserManager userManager = SPMServer.getUserManager();

    if ( userManager == null ) {
      m_log.error("[" + m_instance + "] " + message + ", " + "UserManager null.");
      return;
    }

    CSAUser csaUser = userManager.getUser(userId);
    
    // The returned user must carry exactly the requested id; for example a lookup for "ann" that
    // yields a user "Ann" is not accepted.
    if ( csaUser == null ||
         !csaUser.getUserId().equals(userId) ) {

      if ( m_log.isDebugEnabled() ) {
        m_log.debug("[" + m_instance + "] " + message + ", [" + userId + "] " +
               "not " + "accepted by UserManager" );
      }

    } else {

      m_CSAUser = csaUser;
      
      if ( m_log.isDebugEnabled() ) {
        m_log.debug("[" + m_instance + "] " + message + ", [" + userId + "] " +
               "accepted by UserManager" );
      }
    }
  }

  /**
   * Binds this object to the request's HTTP session and registers it in the SessionMap; it returns
   * false without throwing when the server is not initialized, and only a true result clears the
   * exited flag.
   */
  public boolean enter(SOAPContext ctx, String osUserName) throws SOAPException {
    
    if ( m_log.isDebugEnabled() ) {
      StringBuffer params = new StringBuffer();
      params.append("osUserName").append("=").append(osUserName);
      logParams("enter", params);
    }
    
    // The first context kept also fixes the remote address and host reported for the rest of the
    // session.
    if ( m_ctx == null ) {
      m_ctx = ctx;
      ServletRequest request = (ServletRequest)m_ctx.getProperty(Constants.BAG_HTTPSERVLETREQUEST);
      m_remoteAddr = (request != null) ? request.getRemoteAddr() : "Unknown";
      m_remoteHost = (request != null) ? request.getRemoteHost() : "Unknown";
    }

    //
    // set before the session id checks so that the session info has it
    //
    m_osUserName = osUserName;
    
    HttpSession httpSession = (HttpSession)ctx.getProperty(Constants.BAG_HTTPSESSION);
    String sessionId = httpSession.getId();

    // An empty or null id cannot be matched later in checkAccess, so it is refused here before the
    // session is registered.
    if ( sessionId == null || sessionId.equals("") ) {
      
      m_log.error("[" + m_instance + "] " + "HttpSessionId null.");
      
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "HttpSessionId null.");
    }
    
    //
    // ensure that we get this SessionMap, then add this
    //
    SessionMap sessionMap = SPMSSessions.getSessionMap();
    if ( sessionMap != null ) {

      // A first enter() adds the session; a later enter() with a different id removes the old
      // registration before adding the new one, so the map keeps one entry for this object. An
      // enter() with the same id changes nothing in the map.
      if ( m_sessionId == null ) {
        m_log.debug("[" + m_instance + "] initializing sessionId to [" + sessionId + "]");
        m_sessionId = sessionId;
        sessionMap.add(this);
      } else if ( !m_sessionId.equals(sessionId) ) {
        m_log.debug("[" + m_instance + "] re-initializing sessionId to [" + sessionId + "]");
        sessionMap.remove(this);
        m_sessionId = sessionId;
        sessionMap.add(this);
      }

    } else {

      m_log.error("[" + m_instance + "] Cannot add, " + "Session Map null.");
      
      throw new SOAPException(Constants.FAULT_CODE_SERVER, "Session Map null.");
    }
    
    
    // The session id is already stored at this point, so a client can retry enter() once the
    // server is ready.
    if ( !SPMServer.isInitialized() ) {
      m_log.debug("[" + m_instance + "] " + "Server NOT initialized.");
      return false;
    }

    // Clearing the flag lets a client that called exit() use the same session again after a
    // successful enter().
    m_exited = false;

    return true;
  }

  /**
   * Ends the client's use of the session: access is checked first, then the user is reset to the
   * default and the update queue destroyed; further commands fail until enter() is called again.
   */
  public void exit( SOAPContext ctx )
  throws SOAPException {

    checkAccess( ctx, "guest", "exit", null);

    // Dropping the user before doExit() means a re-entered session starts unauthenticated.
    m_CSAUser = new CSAUser();

    doExit();

    m_exited = true;
  }

  /**
   * Returns the current user once checkAccess has passed with guest level; authentication itself
   * is done through authenticated(), not here.
   */
  public CSAUser login( SOAPContext ctx )
  throws SOAPException {

    //
    // checkAccess() will throw SOAPException if not authenticated & authorized
    //
    checkAccess(ctx, "guest", "login", null);

    return m_CSAUser;
  }

  /**
   * Replaces the session's user with a fresh default CSAUser and returns that new user; the update
   * queue and session binding are left in place.
   */
  public CSAUser logout( SOAPContext ctx )
  throws SOAPException {

    if ( m_log.isDebugEnabled() ) {
      // The dump runs before the access check so the context is logged even when the check rejects
      // the call.
      if ( m_doDump ) dump(ctx);
    }

    checkAccess(ctx, "guest", "logout", null);

    return m_CSAUser = new CSAUser();
  }

  // ----------------------------------------------------------------------------------------------

  public String getVersion( SOAPContext ctx )
  throws SOAPException {

    checkAccess(ctx, "guest", "getVersion", null);

    return PackageInfo.getImplementationVersion();
  }

  public CSAUser[] getUsers( SOAPContext ctx )
  throws SOAPException {

    // Administrator-only: returns the user manager's full list of users.
    checkAccess(ctx, "administrator", "getUsers", null);

    return getUserManager().getUsers();
  }

  /**
   * Stores one user through the user manager and returns the complete user list afterwards, so the
   * client can refresh its view from the result.
   */
  public CSAUser[] setUser( SOAPContext ctx, CSAUser user )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("user").append("=").append( user.toString() );
    }

    checkAccess(ctx, "administrator", "setUser", params);

    getUserManager().setUser(user);

    return getUserManager().getUsers();
  }

  /**
   * Stores several users at once and returns the resulting full list; the debug text gives the
   * count, then each user, for example "users[2] = a b".
   */
  public CSAUser[] setUsers( SOAPContext ctx, CSAUser[] users )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {

      params.append("users")
            .append("[")
            .append(users.length)
            .append("] =");

      for (int i=0; i< users.length; i++) {
        params.append(" ").append( users[i].toString() );
      }
    }

    checkAccess(ctx, "administrator", "setUsers", params);

    getUserManager().setUsers(users);

    return getUserManager().getUsers();
  }

  /**
   * Removes one user through the user manager and returns the remaining users.
   */
  public CSAUser[] removeUser( SOAPContext ctx, CSAUser user )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("user").append("=").append( user.toString() );
    }

    checkAccess(ctx, "administrator", "removeUser", params);

    getUserManager().removeUser(user);

    return getUserManager().getUsers();
  }

  /**
   * Removes several users at once and returns the list that remains.
   */
  public CSAUser[] removeUsers( SOAPContext ctx, CSAUser[] users )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {

      params.append("users")
            .append("[")
            .append(users.length)
            .append("] =");

      for (int i=0; i< users.length; i++) {
        params.append(" ").append( users[i].toString() );
      }
    }

    checkAccess(ctx, "administrator", "removeUsers", params);

    getUserManager().removeUsers(users);

    return getUserManager().getUsers();
  }

  public String listUsers( SOAPContext ctx )
  throws SOAPException {

    // Administrator-only; returns the user manager's text listing of users.
    checkAccess(ctx, "administrator", "listUsers", null);

    return getUserManager().listUsers();
  }

  /**
   * Returns the current system map, creating this session's update queue on first use so the
   * storage can tie later updates to it; this call must precede getUpdate, ackUpdate, refreshAll
   * and discover.
   */
  public Element getSystemMap( SOAPContext ctx )
  throws SOAPException {

    if ( m_log.isDebugEnabled() ) {
      if ( m_doDump ) dump(ctx);
    }
        
    checkAccess(ctx, "guest", "getSystemMap", null);

    // Only the first call creates and subscribes a queue; later calls reuse it, so one session
    // never holds two queues.
    if ( m_UpdateQueue == null ) {
      m_UpdateQueue = new UpdateQueue();
      m_UpdateQueue.subscribe(CategoryConstants.ALL_UPDATES);
    }

    // The storage receives the queue along with the request, which lets it feed changes made after
    // this snapshot into the queue.
    Element systemMap = getSystemMapStorage().getSystemMap(m_UpdateQueue);

    //
    // write the system map to the update log stream
    //
    if ( m_doLogUpdates && m_ps != null ) {
      if ( systemMap != null ) {
        // Each record is preceded by an XML comment carrying a timestamp, so the log reads as a
        // sequence of dated documents.
        String comment = "<!-- SystemMap " + XMLUtils.getDefaultDateTimeStamp() + "-->";
        XMLUtils.printXml(systemMap, comment, null, m_ps);
      }
    }
        
    return systemMap;
  }

  /**
   * Returns the next pending update from this session's queue, waiting up to the configured time;
   * the result may be null when nothing arrives in that time, and null results are not written to
   * the update log.
   */
  public Element getUpdate( SOAPContext ctx )
  throws SOAPException {

    checkAccess(ctx, "guest", "getUpdate", null);

    // A session that never called getSystemMap() has no queue and receives a client fault instead
    // of an update.
    if ( m_UpdateQueue == null ) {
      m_log.error("[" + m_instance + "] " + "UpdateQueue null.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "UpdateQueue null.");
    }

    //
    // wait at most m_updateWaitTime, even if nothing to update
    //
    Element update = m_UpdateQueue.getNext(m_updateWaitTime);

    //
    // write the update to the update log stream
    //
    if ( m_doLogUpdates && m_ps != null ) {
      if ( update != null ) {
        String comment = "<!-- Update " + XMLUtils.getDefaultDateTimeStamp() + "-->";
        XMLUtils.printXml(update, comment, null, m_ps);
      }
    }

    return update;
  }

  /**
   * Acknowledges one update packet by its id on this session's queue; like getUpdate it needs
   * getSystemMap() to have created the queue.
   */
  public void ackUpdate( SOAPContext ctx, String packetId )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("packetId").append("=\"").append(packetId).append("\" ");
    }

    checkAccess(ctx, "guest", "ackUpdate", params);

    if ( m_UpdateQueue == null ) {
      m_log.error("[" + m_instance + "] " + "UpdateQueue null.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "UpdateQueue null.");
    } else {
      m_UpdateQueue.acknowledge(packetId);
    }
  }

  public String[] getModels( SOAPContext ctx )
  throws SOAPException {

    checkAccess(ctx, "guest", "getModels", null);

    // Guest-level passthrough to the storage's list of models.
    return getSystemMapStorage().getModels();
  }

  public Element getLayouts( SOAPContext ctx )
  throws SOAPException {

    // The client's "layouts" are what the storage calls templates; addPlatform stores the chosen
    // layout under the "Template" key.
    checkAccess(ctx, "guest", "getLayouts", null);

    return getSystemMapStorage().getTemplates();
  }

  public String[] getOstypes( SOAPContext ctx )
  throws SOAPException {

    checkAccess(ctx, "guest", "getOstypes", null);

    // Guest-level passthrough to the storage's list of OS types.
    return getSystemMapStorage().getOstypes();
  }

  /**
   * Adds a platform described by string arguments: they are copied into a PropertyMap under the
   * storage's property names and the platform is added keyed by its address.
   */
  public void addPlatform( SOAPContext ctx,
                           String address,
                           String name,
                           String description,
                           String model,
                           String layout,
                           String enable,
                           String loggingEnable,
                           String eventsEnable,
                           String eventFile )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("address").append("=\"").append(address).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("model").append("=\"").append(model).append("\" ");
      params.append("layout").append("=\"").append(layout).append("\" ");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnable).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnable).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "addPlatform", params);

    // Each argument goes under a fixed key; for example layout becomes "Template" and
    // loggingEnable becomes "Logging Enabled", and these keys must match what the storage reads.
    PropertyMap props = new PropertyMap();

    props.setProperty("Address", address );
    props.setProperty("Name", name );
    props.setProperty("Description", description );
    props.setProperty("Model", model );
    props.setProperty("Template", layout );
    props.setProperty("Enable", enable );
    props.setProperty("Logging Enabled", loggingEnable );
    props.setProperty("Events Enabled", eventsEnable );
    props.setProperty("Event File", eventFile );

    getSystemMapStorage().addPlatform(address, props);
  }

  /**
   * Same as addPlatform, but the platform is described by a first and last TS port instead of a
   * layout, stored as "First TS Port" and "Last TS Port".
   */
  public void addPlatformWF( SOAPContext ctx,
                             String address,
                             String name,
                             String description,
                             String model,
                             String firstTSport,
                             String lastTSport,
                             String enable,
                             String loggingEnable,
                             String eventsEnable,
                             String eventFile )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("address").append("=\"").append(address).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("model").append("=\"").append(model).append("\" ");
      params.append("firstTSport").append("=\"").append(firstTSport).append("\"");
      params.append("lastTSport").append("=\"").append(lastTSport).append("\" ");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnable).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnable).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "addPlatformWF", params);

    PropertyMap props = new PropertyMap();

    props.setProperty("Address", address );
    props.setProperty("Name", name );
    props.setProperty("Description", description );
    props.setProperty("Model", model );
    props.setProperty("First TS Port", firstTSport );
    props.setProperty("Last TS Port", lastTSport );
    props.setProperty("Enable", enable );
    props.setProperty("Logging Enabled", loggingEnable );
    props.setProperty("Events Enabled", eventsEnable );
    props.setProperty("Event File", eventFile );

    getSystemMapStorage().addPlatform(address, props);
  }

  /**
   * Updates an existing platform identified by platformId; unlike addPlatform there is no address,
   * and the request context is dumped whenever debug logging is on, whatever m_doDump says.
   */
  public void setPlatformProperties( SOAPContext ctx,
                                     String platformId,
                                     String name,
                                     String description,
                                     String model,
                                     String layout,
                                     String enable,
                                     String loggingEnabled,
                                     String eventsEnabled,
                                     String eventFile )
  throws SOAPException {

    if ( m_log.isDebugEnabled() ) {
      dump(ctx);
    }

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("platformId").append("=\"").append(platformId).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("model").append("=\"").append(model).append("\" ");
      params.append("layout").append("=\"").append(layout).append("\"");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnabled).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnabled).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "setPlatformProperties", params);

    PropertyMap props = new PropertyMap();

    props.setProperty("Name", name );
    props.setProperty("Description", description );
    props.setProperty("Model", model );
    props.setProperty("Template", layout );
    props.setProperty("Enable", enable );
    props.setProperty("Logging Enabled", loggingEnabled );
    props.setProperty("Events Enabled", eventsEnabled );
    props.setProperty("Event File", eventFile );

    // The properties are applied to the platform id given by the client, not to an address.
    getSystemMapStorage().setProperties(platformId, props);
  }

  /**
   * Port-range variant of setPlatformProperties, storing "First TS Port" and "Last TS Port"
   * instead of "Template".
   */
  public void setPlatformPropertiesWF( SOAPContext ctx,
                                       String platformId,
                                       String name,
                                       String description,
                                       String model,
                                       String firstTSport,
                                       String lastTSport,
                                       String enable,
                                       String loggingEnabled,
                                       String eventsEnabled,
                                       String eventFile )
  throws SOAPException {

    if ( m_log.isDebugEnabled() ) {
      dump(ctx);
    }

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("platformId").append("=\"").append(platformId).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("model").append("=\"").append(model).append("\" ");
      params.append("firstTSport").append("=\"").append(firstTSport).append("\"");
      params.append("lastTSport").append("=\"").append(lastTSport).append("\"");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnabled).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnabled).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "setPlatformPropertiesWF", params);

    PropertyMap props = new PropertyMap();

    props.setProperty("Name", name );
    props.setProperty("Description", description );
    props.setProperty("Model", model );
    props.setProperty("First TS Port", firstTSport );
    props.setProperty("Last TS Port", lastTSport );
    props.setProperty("Enable", enable );
    props.setProperty("Logging Enabled", loggingEnabled );
    props.setProperty("Events Enabled", eventsEnabled );
    props.setProperty("Event File", eventFile );

    getSystemMapStorage().setProperties(platformId, props);
  }

  /**
   * Administrator-only; deletes the platform with the given id from the storage.
   */
  public void removePlatform( SOAPContext ctx, String platformId )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("platformId").append("=\"").append(platformId).append("\" ");
    }

    checkAccess(ctx, "administrator", "removePlatform", params);

    getSystemMapStorage().deletePlatform(platformId);
  }

  /**
   * Administrator-only; asks the storage to refresh one platform by id.
   */
  public void refreshPlatform( SOAPContext ctx, String platformId )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("platformId").append("=\"").append(platformId).append("\" ");
    }

    checkAccess(ctx, "administrator", "refreshPlatform", params);

    getSystemMapStorage().refreshPlatform(platformId);
  }

  /**
   * Adds a generic console reached through an address and port; the entry is added to the storage
   * keyed by the console's name, not its address.
   */
  public void addConsoleGeneric( SOAPContext ctx,
                                 String address,
                                 String port,
                                 String name,
                                 String description,
                                 String enable,
                                 String loggingEnable,
                                 String eventsEnable,
                                 String eventFile )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("address").append("=\"").append(address).append("\" ");
      params.append("port").append("=\"").append(port).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnable).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnable).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "addConsoleGeneric", params);

    PropertyMap props = new PropertyMap();

    props.setProperty("Address", address );
    props.setProperty("Port Number", port );
    props.setProperty("Name", name );
    props.setProperty("Description", description );
    props.setProperty("Enable", enable );
    props.setProperty("Logging Enabled", loggingEnable );
    props.setProperty("Events Enabled", eventsEnable );
    props.setProperty("Event File", eventFile );

    getSystemMapStorage().addConsoleGeneric(name, props);
  }

  /**
   * Removes a console by id unless the storage reports it as an MBM console; those are only logged
   * with a warning and left in place, as they are removed through their platform.
   */
  public void removeConsole( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "removeConsole", params);
    
    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {
      getSystemMapStorage().removeConsole(consolePID);
    } else {
      // use deletePlatform() for MBM/TS Consoles
      m_log.warn("*** do not use removeConsole() for MBM/TS consoles ***");            
    }
  }

  /**
   * Updates a non-MBM console's properties; for MBM consoles nothing is changed and only a warning
   * is logged, since those are updated through their platform.
   */
  public void setConsoleProperties( SOAPContext ctx,
                                    String consoleId,
                                    String name,
                                    String type,
                                    String description,
                                    String enable,
                                    String loggingEnabled,
                                    String eventsEnabled,
                                    String eventFile )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consoleId).append("\" ");
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("type").append("=\"").append(type).append("\" ");
      params.append("description").append("=\"").append(description).append("\" ");
      params.append("enable").append("=\"").append(enable).append("\" ");
      params.append("loggingEnable").append("=\"").append(loggingEnabled).append("\" ");
      params.append("eventsEnable").append("=\"").append(eventsEnabled).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "setConsoleProperties", params);

    if ( !getSystemMapStorage().isMBMConsoleId(consoleId) ) {

      PropertyMap pm = new PropertyMap();

      pm.setProperty("Name", name);
      // An empty type leaves the console's stored type untouched because no "Type" key is sent.
      if ( !type.equals("") ) pm.setProperty("Type", type);       
      pm.setProperty("Description", description);
      pm.setProperty("Enable", enable);
      pm.setProperty("Logging Enabled", loggingEnabled);
      pm.setProperty("Events Enabled", eventsEnabled);
      pm.setProperty("Event File", eventFile);

      getSystemMapStorage().setConsoleProperties(consoleId, pm);

    } else {
      // use setPlatformProperties() for MBM/TS Consoles
      m_log.warn("*** do not use setConsoleProperties() for MBM/TS consoles ***"); 
    }
  }

  /**
   * Sets a console's mapped port and its "Auth Enabled" flag; the same two properties go to the
   * console itself or, for MBM consoles, to the platform that owns it.
   */
  public void setConsoleMappedPort( SOAPContext ctx,
                                    String consolePID,
                                    String port,
                                    String enable )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\" ");
      params.append("mappedPort").append("=\"").append(port).append("\" ");
      params.append("authEnable").append("=\"").append(enable).append("\" ");
    }

    checkAccess(ctx, "administrator", "setConsoleMappedPort", params);

    PropertyMap pm = new PropertyMap();

    pm.setProperty("Mapped Port", port);
    pm.setProperty("Auth Enabled", enable);

    // Routing rule used by every per-console setter below: ordinary consoles get the properties
    // directly, while an MBM console id is translated to its platform id and the platform receives
    // them.
    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Sets "Enable" to "true" on the console, or on its platform for MBM consoles.
   */
  public void enableConsole( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "enableConsole", params);

    PropertyMap pm = new PropertyMap();    
    pm.setProperty("Enable", "true");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }
  
  /**
   * Sets "Enable" to "false" on the console, or on its platform for MBM consoles.
   */
  public void disableConsole( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "disableConsole", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Enable", "false");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Turns logging on for the console, or for its platform when it is an MBM console; the events
   * setting is left as it was.
   */
  public void enableConsoleLogging( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "enableConsoleLogging", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Logging Enabled", "true");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {
      
      getSystemMapStorage().setConsoleProperties(consolePID, pm);
      
    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Turning logging off also turns events off, so a console never keeps events enabled without
   * logging through this command.
   */
  public void disableConsoleLogging( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "disableConsoleLogging", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Logging Enabled", "false");
    pm.setProperty("Events Enabled", "false");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Turning events on also turns logging on, the counterpart of disableConsoleLogging.
   */
  public void enableConsoleEvents( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "enableConsoleEvents", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Logging Enabled", "true");
    pm.setProperty("Events Enabled", "true");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {
 
      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Only events are switched off; logging keeps its current value.
   */
  public void disableConsoleEvents( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "disableConsoleEvents", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Events Enabled", "false");

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);
    }
  }

  /**
   * Sets the event file name of a console, or of its platform for MBM consoles.
   */
  public void setConsoleEventFile( SOAPContext ctx,
                                   String consolePID,
                                   String eventFile )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("consoleId").append("=\"").append(consolePID).append("\" ");
      params.append("eventFile").append("=\"").append(eventFile).append("\"");
    }

    checkAccess(ctx, "administrator", "setConsoleEventFile", params);

    PropertyMap pm = new PropertyMap();
    pm.setProperty("Event File", eventFile);

    if ( !getSystemMapStorage().isMBMConsoleId(consolePID) ) {

      getSystemMapStorage().setConsoleProperties(consolePID, pm);

    } else {
      // MBM/TS Consoles are set through their platform
      String platformID = getSystemMapStorage().getPlatformID(consolePID);
      getSystemMapStorage().setProperties(platformID, pm);

    }
  }

  /**
   * Lists the names of all entries in the events directory; an empty directory gives an empty
   * array, and any failure, including a path that is not a directory, becomes a server fault.
   */
  public String[] getConsoleEventFiles( SOAPContext ctx )
  throws SOAPException {

    checkAccess(ctx, "administrator", "getConsoleEventFiles", null);

    String eventFiles[] = new String[0];

    try {
      
      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File eventsDir = new File(eventsDirname);
      // listFiles() returns null when the path is not a readable directory; the resulting
      // NullPointerException is caught below and reported as an error accessing the directory.
      File[] evs = eventsDir.listFiles();

      if ( evs.length > 0 ) {
        
        eventFiles = new String[evs.length];

        for(int i=0; i<evs.length; i++) eventFiles[i] = evs[i].getName();
      }

    } catch (Exception exception) {
      m_log.error("[" + m_instance + "] " + "Error accessing events directory.", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing events directory.\n" + exception.getMessage());                              
    }

    if ( m_log.isDebugEnabled() ) {
      m_log.debug("returning " + String.valueOf(eventFiles.length) + " event files" );

      for (int i=0; i<eventFiles.length; i++)
        m_log.debug("eventFile[" + String.valueOf(i) + "]=\"" + eventFiles[i] + "\"" );
    }

    return eventFiles;
  }

  /**
   * Returns the named event file as an attachment; the name must resolve inside the events
   * directory, and any failure is reported as a server fault naming the file.
   */
  public DataHandler getConsoleEventFile( SOAPContext ctx, String name )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }

    checkAccess(ctx, "administrator", "getConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File file = fileInDirectory(eventsDirname, name);
      // The file is read into memory in full when the data source is built, so the handler does
      // not keep the file open.
      ByteArrayDataSource bads = new ByteArrayDataSource(file, null);

      return new DataHandler(bads);

    } catch (Exception exception) {
      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage() );                              
    }
  }

  /**
   * Writes an event file from the request's second body part into the events directory; a new file
   * is first created and given mode 770 and a fixed group, and an existing file is overwritten.
   */
  public void saveConsoleEventFile( SOAPContext ctx,
                                    String name,
                                    String content )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("data").append("=\"").append(content).append("\"");
    }

    checkAccess(ctx, "administrator", "saveConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File file = fileInDirectory(eventsDirname, name);

      // Permissions are only set when the file is new; each command is waited for before the next
      // so chown runs on a file that chmod has finished with.
      if (!file.exists()) {
        file.createNewFile();
        String[] command = {"/bin/chmod", "770", eventsDirname + "/" + name};
        Process process = Runtime.getRuntime().exec(command);
        process.waitFor();
        String[] ch_command = {"/bin/chown", ":amsuser", eventsDirname + "/" + name};
        process = Runtime.getRuntime().exec(ch_command);
        process.waitFor();
      }

      //
      // the file content comes as the second body part
      //
      FileOutputStream fos = null;
      InputStream is = null;
      int b = 0;
      is = ctx.getBodyPart(1).getDataHandler().getInputStream();
      try {
        fos = new FileOutputStream(file);

        // Copies one byte at a time until end of stream; both streams are closed in the finally
        // block even if a write fails.
        while ((b = is.read()) != -1) {
          fos.write(b);
        }
      } finally {
        if (fos != null) fos.close();
        is.close();
      }

    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage());                              
    }
  }

  /**
   * Renames an event file; both the old and the new name must resolve inside the events directory,
   * and a false result from renameTo is turned into an IOException and then a server fault.
   */
  public void renConsoleEventFile( SOAPContext ctx,
                                   String name,
                                   String newName )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\" ");
      params.append("newName").append("=\"").append(newName).append("\"");
    }

    checkAccess(ctx, "administrator", "renConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File fromFile = fileInDirectory(eventsDirname, name);
      File toFile = fileInDirectory(eventsDirname, newName);

      if (!fromFile.renameTo(toFile)) {
        throw new IOException("Could not rename [" + name + "] to [" + newName + "]");
      }

    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage());                              
    }
  }

  /**
   * Deletes one event file inside the events directory; a false result from delete(), such as for
   * a missing file, becomes a server fault.
   */
  public void delConsoleEventFile( SOAPContext ctx, String name )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }

    checkAccess(ctx, "administrator", "delConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File file = fileInDirectory(eventsDirname, name);

      if (!file.delete()) {
        throw new IOException("Could not delete [" + name + "]");
      }

    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);  

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage());                              
    }
  }

  /**
   * Returns the size of an event file in bytes; File.length() returns 0 for a file that does not
   * exist, so a missing file does not fault here.
   */
  public long lengthConsoleEventFile( SOAPContext ctx, String name)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }

    checkAccess(ctx, "administrator", "delConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File file = fileInDirectory(eventsDirname, name);
      return file.length();
      
    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);  

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage());                              
    }
  }

  /**
   * True only when the name resolves inside the events directory to an existing regular file; a
   * directory of that name gives false.
   */
  public boolean existsConsoleEventFile( SOAPContext ctx, String name)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }

    checkAccess(ctx, "administrator", "delConsoleEventFile", params);

    try {

      String eventsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.events.directory");
      File file = fileInDirectory(eventsDirname, name);
      return ((file.exists() && file.isFile()) ? true : false);

    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing event file [" + name + "]", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
                              "Error accessing event file [" + name + "]" + "\n" + exception.getMessage());                              
    }
  }

  /**
   * Returns a console's current log, the file name plus ".log" in the current logs directory, as
   * an attachment; a missing file gets its own fault message.
   */
  public DataHandler getConsoleLog( SOAPContext ctx, String name )
  throws SOAPException {
    
    StringBuffer params = new StringBuffer();
    
    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }
    
    checkAccess(ctx, "administrator", "getConsoleLog", params);

    //
    // a missing log file gets its own SOAPFault,
    // every other failure is reported as an access error
    //
    boolean fileExists = true; // but, we really don't know...

    try {

      String logsDirname = SPMSConfig.spmsConfig().getProperty("runtime.ams.logs.cmfd.current.directory");
      // For example, the name "con1" is looked up as "con1.log"; a name that leaves the directory
      // throws before fileExists is updated, so it is reported as a general access error.
      File file = fileInDirectory(logsDirname, name + ".log");
      fileExists = ((file.exists() && file.isFile()) ? true : false);
      ByteArrayDataSource bads = new ByteArrayDataSource(file, null);

      return new DataHandler(bads);
      
    } catch (Exception exception) {

      // fileExists is false only when the lookup succeeded and found no regular file, so reading a
      // missing file yields the "does NOT exist" fault without an error log entry.
      if ( !fileExists ) {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "Log file [" + name + "] does NOT exist.");
      }

      m_log.error("[" + m_instance + "] " + "Error accessing log file [" + name + "]", exception);  

      throw new SOAPException(Constants.FAULT_CODE_SERVER, "Error accessing log file [" + name + "]" + "\n" + exception.getMessage() );
    }
  }

  /**
   * Returns the web-relative path of a console's current log, for example
   * "cmflogs/current/con1.log" for "con1", after checking that the file exists under the web
   * application directory.
   */
  public String getConsoleLogPath( SOAPContext ctx, String name )
  throws SOAPException {
    
    StringBuffer params = new StringBuffer();
    
    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(name).append("\"");
    }
    
    checkAccess(ctx, "administrator", "getConsoleLogPath", params);

    boolean fileExists = true; // but, we really don't know...

    try {

      String webappDirectory = SPMSConfig.spmsConfig().getProperty("runtime.webapp.directory");
      String relativePath = "cmflogs/current/" + name + ".log";
            
      // The webapp directory value is concatenated directly, so it must end with a separator for
      // the joined path to be correct.
      File file = fileInDirectory(webappDirectory + "cmflogs/current/", name + ".log");

      fileExists = ((file.exists() && file.isFile()) ? true : false);
      if ( !fileExists ) {
        // This fault is caught by the handler below and re-thrown as an access error carrying its
        // message, so the client sees both texts.
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "The Log file [" + name + "] does NOT exist.");
      }

      return relativePath;
      
    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Error accessing log file [" + name + "]", exception);  

      throw new SOAPException(Constants.FAULT_CODE_SERVER, "Error accessing log file [" + name + "]" + "\n" + exception.getMessage() );
    }
  }

  /**
   * Returns one string per user connected to the named console, built from the four fields Cmfmgr
   * gives for each; on any exception the error is only logged and the array built so far,
   * initially empty, is returned without a fault.
   */
  public String[] getConsoleUsers(SOAPContext ctx, String consoleName)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(consoleName).append("\"");
    }

    checkAccess(ctx, "operator", "getConsoleUsers", params);
    
    String[] cu = new String[0];

    try {

      Vector consoleUsers = Cmfmgr.getConsoleUsers(consoleName);
      
      m_log.debug("Number of connected users on " + consoleName + " is " + consoleUsers.size());
    
      if ( !consoleUsers.isEmpty() ) {
        cu = new String[consoleUsers.size()];
        for (int i = 0; i < consoleUsers.size(); i++) {
          String[] ua = ( String[] )consoleUsers.elementAt(i);
          // Each entry is a String array whose first four fields are joined with ";"; for example
          // {"ann","h1","t","x"} becomes "ann;h1;t;x".
          cu[i] = (ua[0] + ";" + ua[1] + ";" + ua[2] + ";" + ua[3]);
          m_log.debug("connected user info is " + cu[i] );
        }
      }

    } catch (Exception exception) {
      m_log.error("[" + m_instance + "] " + "Exception in getConsoleUsers." , exception);
    }

    return cu;
  }

  /**
   * Clears the console through Cmfmgr, passing who asked and from where; "Unknown" stands in for a
   * missing user or address.
   */
  public boolean clearConsole( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "clearConsole", params);

    return Cmfmgr.clearConsole(consolePID,
                               (m_CSAUser != null ? m_CSAUser.getUserId() : "Unknown"),
                               (m_remoteAddr != null ? m_remoteAddr : "Unknown"));
  }

  /**
   * Operator-level: sends a message to one console, attributed to the current user and remote
   * address.
   */
  public boolean sendMsgToConsole( SOAPContext ctx,
                                   String consolePID,
                                   String msg )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(consolePID).append("\" ");
      params.append("msg").append("=\"").append(msg).append("\"");
    }

    checkAccess(ctx, "operator", "sendMsgToConsole", params);

    return Cmfmgr.sendMessage(consolePID,
                              msg,
                              (m_CSAUser != null ? m_CSAUser.getUserId() : "Unknown"),
                              (m_remoteAddr != null ? m_remoteAddr : "Unknown"));
  }

  /**
   * Operator-level: sends a message to every console through Cmfmgr, attributed the same way.
   */
  public boolean sendMsgToAllConsoles( SOAPContext ctx, String msg )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("msg").append("=\"").append(msg).append("\"");
    }
    
    checkAccess(ctx, "operator", "sendMsgToAllConsoles", params);

    return Cmfmgr.sendMessageToAll(msg,
                                   (m_CSAUser != null ? m_CSAUser.getUserId() : "Unknown"),
                                   (m_remoteAddr != null ? m_remoteAddr : "Unknown"));
  }

  /**
   * Administrator-only; returns whatever Cmfmgr reports as the current holder of the console's
   * port.
   */
  public String getConsolePortHolder( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "getConsolePortHolder", params);

    return Cmfmgr.getConsolePortHolder(consolePID);
  }

  /**
   * Administrator-only; forces the console through Cmfmgr, recording the requesting user and
   * address.
   */
  public boolean forceConsole( SOAPContext ctx, String consolePID )
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("name").append("=\"").append(consolePID).append("\"");
    }

    checkAccess(ctx, "administrator", "forceConsole", params);

    return Cmfmgr.forceConsole(consolePID,
                               (m_CSAUser != null ? m_CSAUser.getUserId() : "Unknown"),
                               (m_remoteAddr != null ? m_remoteAddr : "Unknown"));
  }

  /**
   * Collects a SessionInfo from every session in the shared SessionMap, skipping null entries;
   * with no sessions an empty array is returned.
   */
  public SessionInfo[] getSessionsInfo( SOAPContext ctx )
  throws SOAPException {
    
    checkAccess(ctx, "operator", "getSessionsInfo", null);
    
    SessionInfo[] sessionsInfo = new SessionInfo[0];
    Vector vec = new Vector();
    // The iterator yields map entries whose values are the registered sessions; the keys are not
    // used.
    Iterator iter = SPMSSessions.getSessionMap().sessionsIterator();

    if ( iter != null ) {
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        String key = (String) entry.getKey();
        Session session = (Session) entry.getValue();
        if (session != null)
          vec.add( session.getSessionInfo() );
      }
    }

    if ( !vec.isEmpty() ) {
      // Passing the empty array to toArray lets it allocate a SessionInfo array of the right size.
      sessionsInfo = (SessionInfo[])vec.toArray(sessionsInfo);
    }

    return sessionsInfo;
  }

  /**
   * Administrator-only; passes the new auto-refresh period straight to the storage.
   */
  public void setAutoRefreshPeriod(SOAPContext ctx, long period)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("period").append("=\"").append(period).append("\"");
    }

    checkAccess(ctx, "administrator", "setAutoRefreshPeriod", params);

    getSystemMapStorage().setAutoRefreshPeriod(period);
  }

  /**
   * Guest-level; returns the storage's current auto-refresh period.
   */
  public long getAutoRefreshPeriod(SOAPContext ctx)
  throws SOAPException {

    checkAccess(ctx, "guest", "getAutoRefreshPeriod", null);

    return getSystemMapStorage().getAutoRefreshPeriod();
  }

  /**
   * Refreshes all platforms with the discovery flag false, feeding results into this session's
   * queue, so getSystemMap() must have been called first.
   */
  public String refreshAll(SOAPContext ctx)
  throws SOAPException {

    checkAccess(ctx, "administrator", "refreshAll", null);

    if ( m_UpdateQueue == null ) {
      m_log.error("[" + m_instance + "] " + "UpdateQueue null.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "UpdateQueue null.");
    }

    return getSystemMapStorage().refreshAll(m_UpdateQueue, false);
  }

  /**
   * Looks up a parameter file by name and returns its parameters; the session passes itself so the
   * file can use the session's details.
   */
  public Map getParameters(SOAPContext ctx, String pmFileName)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("parameterFile").append("=\"").append(pmFileName).append("\" ");
    }

    checkAccess(ctx, "guest", "getParameters", params);    

    ParameterFile pmFile = ParameterFile.find(pmFileName);
    return pmFile.getParameters(this);
  }

  /**
   * Looks up a parameter file by name and stores the given map through it, passing this session
   * along.
   */
  public void setParameters(SOAPContext ctx, String pmFileName, Map parameters)
  throws SOAPException {

    StringBuffer params = new StringBuffer();

    if ( m_log.isDebugEnabled() ) {
      params.append("parameterFile").append("=\"").append(pmFileName).append("\" ");
      params.append("map ");
    }

    checkAccess(ctx, "guest", "setParameters", params);
    
    ParameterFile pmFile = ParameterFile.find(pmFileName);
    pmFile.setParameters(this, parameters);
  }

  /**
   * Same storage call as refreshAll but with the discovery flag true; it also needs the update
   * queue from getSystemMap().
   */
  public String discover(SOAPContext ctx)
  throws SOAPException {
    
    checkAccess(ctx, "administrator", "discover", null);
        
    if ( m_UpdateQueue == null ) {
      m_log.error("[" + m_instance + "] " + "UpdateQueue null.");
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, "UpdateQueue null.");
    }

    return getSystemMapStorage().refreshAll(m_UpdateQueue, true);
  }

  //
  // returns the output of "df -h"
  //
  public String WOT1( SOAPContext ctx )
  throws SOAPException {

    // Guest-level; runs the disk usage command and returns its output one line per entry.
    checkAccess(ctx, "guest", "WOT1", null);

    try {

      String command = "/bin/df -h";
      Process process = Runtime.getRuntime().exec(command);
      // The command finishes before its output is read, and each line read is rejoined with "\n".
      process.waitFor();
      InputStream is = process.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      StringBuffer sb = new StringBuffer();
      String s = "";
      while ( (s = br.readLine()) != null)
        sb.append(s + "\n");
      // Closes the process's streams.
      process.destroy();
      return sb.toString();

    } catch (Exception exception) {
      
      m_log.error("[" + m_instance + "] " + "Exception caught in WOT1.", exception);

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
        "Exception caught in WOT1.\n" + exception.getMessage() );
    }
  }

  //
  // returns the last 500 lines of the ams events of the last 24 hours
  //
  public DataHandler getEvents0( SOAPContext ctx )
  throws SOAPException {

    // Guest-level; returns the filtered event listing as a "text/plain" attachment.
    checkAccess(ctx, "guest", "getEvents0", null);

    try {

      // The command runs through "sh -c" so the shell interprets the pipes and quoting; only the
      // last 500 lines of the listing are kept.
      String[] command = {"sh", "-c", "evmget -f \"[name ams] and [age < 24h]\" -C evmlog | evmshow -t \"@timestamp;@priority;@name;message;\\$message;name;\\$name;otherTS;\\$otherTS\" | tail -n 500"};

      Process process = Runtime.getRuntime().exec(command);
      InputStream is = process.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      StringBuffer sb = new StringBuffer("");
      String s = "";
      while ( (s = br.readLine()) != null) {
        sb.append(s + "\n");
      }
      // The output is read to the end first and only then is the process waited for; a non-zero
      // exit status is not checked.
      process.waitFor();
      ByteArrayDataSource bads = new ByteArrayDataSource(sb.toString(),
        "text/plain");
      return new DataHandler(bads);

    } catch (Exception exception) {

      m_log.error("[" + m_instance + "] " + "Exception caught in getEvents0.", exception);  

      throw new SOAPException(Constants.FAULT_CODE_SERVER,
        "Exception caught in getEvents0.\n" + exception.getMessage());
    }
  }

  /**
   * Debug aid that writes one log entry describing the SOAP context, the HTTP session, the servlet
   * context, the HTTP request and the servlet request.
   */
  private void dump( SOAPContext ctx ) {

    StringBuffer buf = new StringBuffer();

    buf.append("dumping[").append(m_instance).append("]");

    // Each section has its own try block, so a failure or missing object in one section is logged
    // and the following sections still run.
    try {

      buf.append("\n============\nSOAPContext:\n============");
      buf.append("\n BaseURI=").append( ctx.getBaseURI() );

      buf.append("\n ContentType=");
      try {
        buf.append( ctx.getContentType() );
      } catch ( MessagingException e) {
        buf.append("***MessagingException***");
      }

      buf.append("\n BodyParts Count=");
      try {
        buf.append( ctx.getCount() );
      } catch ( MessagingException e) {
        buf.append("***MessagingException***");
      }

      buf.append("\n isRootPartSet=").append( ctx.isRootPartSet() );

      if ( ctx.isRootPartSet() ) {
        buf.append("\n RootPart=");
        try {
          buf.append( ctx.getRootPart() );
        } catch ( MessagingException e) {
          buf.append("***MessagingException***");
        }
      }

      buf.append("\n Properties:");
      Enumeration propertyNames = ctx.getPropertyNames();
      while ( propertyNames.hasMoreElements() ) {
        String name = (String)propertyNames.nextElement();
        buf.append("\n  ").append(name).append("=").append( ctx.getProperty( name ) );
      }

      buf.append("\n toString=").append( ctx.toString() );

    } catch (Throwable t) {
      m_log.debug("Throwable caught in dump", t );
    }

    try {

      HttpSession httpSession = (HttpSession)ctx.getProperty(Constants.BAG_HTTPSESSION);

      buf.append("\n============\nHttpSession:\n============");
      buf.append("\n Id=").append( httpSession.getId() );
      buf.append("\n MaxInactiveInterval=").append( httpSession.getMaxInactiveInterval() );
      buf.append("\n CreationTine=").append( httpSession.getCreationTime() );
      buf.append("\n LastAccessedTime=").append( httpSession.getLastAccessedTime() );
      buf.append("\n LastAccessedTime-CreationTine=")
         .append( httpSession.getLastAccessedTime() - httpSession.getCreationTime() );

      buf.append("\n Attributes:");
      Enumeration attributeNames = httpSession.getAttributeNames();

      while ( attributeNames.hasMoreElements() ) {
        String name = (String)attributeNames.nextElement();
        buf.append("\n  ").append(name).append("=").append( httpSession.getAttribute( name ) );
      }

    } catch (Throwable t) {
      m_log.debug("Throwable caught in dump", t );  
    }

    try {

      ServletContext servletContext = ((HttpSession)ctx.getProperty(Constants.BAG_HTTPSESSION)).getServletContext();

      buf.append("\n===============\nServletContext:\n===============");
      buf.append("\n MajorVersion=").append( servletContext.getMajorVersion() );
      buf.append("\n MinorVersion=").append( servletContext.getMinorVersion() );
      buf.append("\n RealPath (fname)=").append( servletContext.getRealPath("fname") );
      buf.append("\n RealPath (/fname)=").append( servletContext.getRealPath("/fname") );
      buf.append("\n ServerInfo=").append( servletContext.getServerInfo() );
      buf.append("\n ServletContextName=").append( servletContext.getServletContextName() );

      buf.append("\n Attributes:");
      Enumeration attributeNames = servletContext.getAttributeNames();

      while ( attributeNames.hasMoreElements() ) {
        String name = (String)attributeNames.nextElement();
        buf.append("\n  ").append(name).append("=").append( servletContext.getAttribute( name ) );
      }

      buf.append("\n ResourcePaths (servlet.jar):");

      // getResourcePaths() may return null, which is checked so the loop only runs over an
      // existing set.
      if ( servletContext.getResourcePaths("servlet.jar") != null ) {

        Iterator it = servletContext.getResourcePaths("servlet.jar").iterator();

        while ( it.hasNext() ) {
          buf.append("\n  ").append( it.next() );
        }
      }

    } catch (Throwable t) {

      m_log.debug("Throwable caught in dump", t);    
    }

    try {

      HttpServletRequest httpRequest = (HttpServletRequest)ctx.getProperty(Constants.BAG_HTTPSERVLETREQUEST);

      buf.append("\n===================\nHttpServletRequest:\n===================");
      buf.append("\n AuthType=").append( httpRequest.getAuthType() );
      buf.append("\n ContextPath=").append( httpRequest.getContextPath() );
      buf.append("\n Method=").append( httpRequest.getMethod() );
      buf.append("\n PathInfo=").append( httpRequest.getPathInfo() );
      buf.append("\n PathTranslated=").append( httpRequest.getPathTranslated() );
      buf.append("\n QueryString=").append( httpRequest.getQueryString() );
      buf.append("\n RemoteUser=").append( httpRequest.getRemoteUser() );
      buf.append("\n RequestedSessionId=").append( httpRequest.getRequestedSessionId() );
      buf.append("\n RequestURI=").append( httpRequest.getRequestURI() );
      buf.append("\n RequestURL=").append( httpRequest.getRequestURL() );
      buf.append("\n ServletPath=").append( httpRequest.getServletPath() );

      buf.append("\n isRequestedSessionIdFromCookie=").append( httpRequest.isRequestedSessionIdFromCookie() );
      buf.append("\n isRequestedSessionIdFromURL=").append( httpRequest.isRequestedSessionIdFromURL() );
      buf.append("\n isRequestedSessionIdValid=").append( httpRequest.isRequestedSessionIdValid() );

      buf.append("\n Headers:");
      Enumeration headerNames = httpRequest.getHeaderNames();

      while ( headerNames.hasMoreElements() ) {

        String name = (String)headerNames.nextElement();

        buf.append("\n  ").append(name).append("=").append( httpRequest.getHeader( name ) );
      }

      buf.append("\n Cookies:");
      Cookie[] cookies = httpRequest.getCookies();

      // getCookies() returns null when the request has no cookies, so the loop is skipped in that
      // case.
      if ( cookies != null ) {
        int i = 0;
        for (i=0; i< cookies.length; i++) {
          buf.append("\n Name=").append( cookies[i].getName() );
          buf.append("\n  Value=").append( cookies[i].getValue() );
          buf.append("\n  Comment=").append( cookies[i].getComment() );
          buf.append("\n  Domain=").append( cookies[i].getDomain() );
          buf.append("\n  MaxAge=").append( cookies[i].getMaxAge() );
          buf.append("\n  Path=").append( cookies[i].getPath() );
          buf.append("\n  Secure=").append( cookies[i].getSecure() );
          buf.append("\n  Version=").append( cookies[i].getVersion() );
        }
      }

    } catch (Throwable t) {

      m_log.debug("Throwable caught in dump", t);  
    }

    try {

      ServletRequest request = (ServletRequest)ctx.getProperty(Constants.BAG_HTTPSERVLETREQUEST);

      buf.append("\n===============\nServletRequest:\n===============");
      buf.append("\n CharacterEncoding=").append( request.getCharacterEncoding() );
      buf.append("\n ContentLength=").append( request.getContentLength() );
      buf.append("\n ContentType=").append( request.getContentType() );
      buf.append("\n Protocol=").append( request.getProtocol() );
      buf.append("\n RemoteAddr=").append( request.getRemoteAddr() );
      buf.append("\n RemoteHost=").append( request.getRemoteHost() );

      buf.append("\n Scheme=").append( request.getScheme() );
      buf.append("\n ServerName=").append( request.getServerName() );
      buf.append("\n ServerPort=").append( request.getServerPort() );

      buf.append("\n isSecure=").append( request.isSecure() );

      buf.append("\n Attributes:");
      Enumeration attributeNames = request.getAttributeNames();

      while ( attributeNames.hasMoreElements() ) {
        String name = (String)attributeNames.nextElement();
        buf.append("\n  ").append(name).append("=").append( request.getAttribute( name ) );
      }

      buf.append("\n Parameters:");
      Enumeration parameterNames = request.getParameterNames();

      while ( parameterNames.hasMoreElements() ) {
        String name = (String)parameterNames.nextElement();
        buf.append("\n  ").append(name).append("=").append( request.getParameter( name ) );
      }

    } catch (Throwable t) {
      m_log.debug("Throwable caught in dump", t);    
    }

    // The whole dump is logged as one entry, so its sections stay together in the log.
    m_log.debug( buf.toString() );
  }
}
