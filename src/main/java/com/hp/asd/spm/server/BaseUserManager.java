/*
 * Keeps a registry that maps user IDs to role strings and reconciles it with the members of the
 * amsuser group read from /etc/group. init loads the registry through the subclass, rereads the
 * group and, if that ran, prunes and adds users before saving; update does the same without the
 * load. The reserved IDs root and guest survive reconciliation and cannot be set or removed by
 * callers. Where both locks are taken, m_users is locked before m_amsuserNames.
 */
package com.hp.asd.spm.server;

import com.hp.asd.spm.common.access.CSAUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class BaseUserManager implements UserManager {

    /**
     * Maps user ID to role string. loadRegistry replaces the reference; updateRegistry clears it.
     */
    protected Hashtable m_users = new Hashtable();
    /**
     * Empty at start. An empty list makes updateRegistry drop every user except the reserved pair.
     */
    protected Vector m_amsuserNames = new Vector();

    protected final String USERID_DEFAULT_ADMINISTRATOR = "root";
    protected final String USERID_DEFAULT_USER          = "guest";

    /** Logger instance */
    protected Logger m_log = null;

    public abstract void loadRegistry();
    public abstract void saveRegistry();

    /**
     * Null and the empty string count as reserved, so setUser and removeUser reject them and
     * getUsers skips them.
     */
    protected boolean isReserved(String userId) {
        if ((userId == null) || ("".equals(userId))) {
            return true;
        }
        else {
            return ((USERID_DEFAULT_ADMINISTRATOR.equals(userId)) ||
            (USERID_DEFAULT_USER.equals(userId)));
        }
    }

    protected void addReserved() {
        m_users.put( USERID_DEFAULT_ADMINISTRATOR, "administrator");
        m_users.put( USERID_DEFAULT_USER,          "guest");
    }

    /**
     * Uses only the first matching line and takes the members after its last colon. Example:
     * "amsuser:x:500:alice,bob" gives alice and bob. On any failure the previous list is kept.
     * Returns false when the command could not be run, so the registry is not reconciled.
     */
    protected boolean getAmsuserGroupMembers() {
        String methodName = "getAmsuserGroupMembers";
        String commandString = "/bin/grep ^amsuser: /etc/group";

        try {
            // exec(String) splits the command on whitespace and runs grep directly, not through a
            // shell, so the caret reaches grep as part of its pattern.
            Process process = Runtime.getRuntime().exec(commandString);
            process.waitFor();
            int exitValue = process.exitValue();
            InputStream inputStream = null;
            // grep exits nonzero when nothing matches or on error, so the error stream is read for
            // the log instead.
            if (exitValue != 0) {
                inputStream = process.getErrorStream();
            }
            else {
                inputStream = process.getInputStream();
            }
            InputStreamReader inputStreamReader = new
                        InputStreamReader(inputStream);
            BufferedReader bufferedReader = new
                        BufferedReader(inputStreamReader);
            StringBuffer errors = new StringBuffer();
            String text = bufferedReader.readLine();
            // A nonzero exit or an empty output is only logged. The method still returns true, so
            // the caller reconciles against the unchanged list.
            if ((exitValue == 0) && (text != null)) {
                int offset = text.lastIndexOf(":");
                if (offset != -1) {
                    String members = text.substring(offset+1);
                    StringTokenizer tokenizer = new StringTokenizer(members,
                                                                    ", \t\n\r\f");
                    int instances = tokenizer.countTokens();
                    // The clear and the refill share one lock, so updateRegistry and setUser never
                    // see a half-filled list.
                    synchronized (m_amsuserNames) {
                        m_amsuserNames.clear();
                        while (tokenizer.hasMoreTokens()) {
                            m_amsuserNames.add(tokenizer.nextToken());
                        }
                    }
                }
            }
            else {
                m_log.error( new StringBuffer().append(methodName)
                        .append(" - commandmd : ")
                        .append(commandString).toString());
                m_log.error( new StringBuffer().append(methodName)
                        .append(" - exitValue : ")
                        .append((new Integer(exitValue)).toString()).toString());

                String spurious = (text == null)? "null" : text;
                m_log.error( new StringBuffer().append(methodName)
                        .append(" - readLine  : ")
                        .append(spurious).toString());
            }
            process.destroy();
        }
        catch (IOException ioe) {
            // m_amsuserNames stays as it was.
            m_log.error( methodName, ioe);
            return false;
        }
        catch (InterruptedException ie) {
            m_log.error( methodName, ie);
            return false;
        }
        catch (Exception e) {
            m_log.error( methodName, e);
            return false;
        }
        return true;
    }

    /**
     * Example: registry {root, guest, alice:operator, carol:guest} with group [alice, bob] gives
     * {root, guest, alice:operator, bob:guest}. Carol is removed, alice keeps her role, and bob is
     * added as guest.
     */
    protected void updateRegistry() {
        String role   = null;
        synchronized (m_users) {
            synchronized (m_amsuserNames) {
                if (m_amsuserNames.isEmpty()) {
                    m_users.clear();
                    addReserved();
                }
                else {
                    Iterator regUserIds = m_users.keySet().iterator();
                    while (regUserIds.hasNext()) {
                        String userId = (String) regUserIds.next();
                        if (!isReserved(userId)) {
                            if (!m_amsuserNames.contains(userId)) {
                                // Removing through the iterator deletes while walking the key set
                                // without breaking the iteration.
                                regUserIds.remove();
                            }
                        }
                   }
                   role   = "guest";
                   regUserIds = m_amsuserNames.iterator();
                   while (regUserIds.hasNext()) {
                       String userId = (String)regUserIds.next();
                       if (!isReserved(userId)) {
                           if (!m_users.containsKey(userId)) {
                               m_users.put( userId, role);
                           }
                       }
                   }
                }
            }
        }
    }

    /**
     * The logger is named after the UserManager interface, not the subclass.
     */
    public BaseUserManager() {
        m_log = Logger.getLogger(UserManager.class);
    }

    public void init() {
        synchronized (m_users) {
            loadRegistry();
            // If the group could not be read, the loaded registry is saved unchanged.
            if (getAmsuserGroupMembers()) updateRegistry();
            saveRegistry();
        }
        if (m_log.isDebugEnabled()) m_log.debug(listUsers());
    }

    public void update() {
        synchronized (m_users) {
            if (getAmsuserGroupMembers()) updateRegistry();
            saveRegistry();
        }
        if (m_log.isDebugEnabled()) m_log.debug(listUsers());
    }

    public void exit() {
        synchronized (m_users) {
            saveRegistry();
        }
    }

    /**
     * An unknown ID yields a default user whose ID is guest, not the requested ID. A stored role
     * that CSAUser does not know becomes guest.
     */
    public CSAUser getUser(String userId) {
        String role = null;
        if ((role = (String) m_users.get(userId)) == null) {
            return new CSAUser();
        }
        else {
            return new CSAUser( userId, role);
        }
    }

    /**
     * Reserved users are left out. With no other users the zero-length array is returned, never
     * null.
     */
    public CSAUser[] getUsers() {
        CSAUser[] users = new CSAUser[0];
        Vector vector = new Vector();
        Map.Entry entry= null;
        String    key  = null;
        String    value= null;
        // Iterates a copy, which Hashtable takes under the table's lock.
        Iterator i = ((Hashtable) m_users.clone()).entrySet().iterator();
        while (i.hasNext()) {
            entry = (Map.Entry) i.next();
            key   = (String)entry.getKey();
            if (!isReserved(key)) {
                value = (String)entry.getValue();
                vector.add(new CSAUser(key, value));
            }
        }
        if (!vector.isEmpty()) {
            users = (CSAUser[]) vector.toArray(users);
        }
        return users;
    }

    /**
     * Only IDs in the current amsuser list are added or changed. Before the group has been read,
     * or for a non-member, the call does nothing.
     */
    public void setUser(CSAUser user) {
        if (user == null) return;
        String userId = user.getUserId();
        if (isReserved(userId)) return;
        synchronized(m_users) {
            synchronized(m_amsuserNames) {
                if (m_amsuserNames.contains(userId)) {
                    m_users.put( userId, user.getRole());
                }
            }
        }
    }

    public void setUsers(CSAUser[] users) {
        if ((users == null) || (users.length == 0)) return;
        // Holding m_users across the loop makes the batch take effect as one step for other
        // lockers. setUser's own lock on the same monitor simply re-enters.
        synchronized (m_users) {
            for (int i=0; i< users.length; i++) {
                setUser(users[i]);
            }
        }
    }

    /**
     * Removal ignores the group list, so a removed user who is still in the group comes back as
     * guest at the next updateRegistry.
     */
    public void removeUser(CSAUser user) {
        if (user == null) return;
        String userId = user.getUserId();
        if (isReserved(userId)) return;
        synchronized (m_users) {
            if (m_users.remove(userId) != null) {
            }
        }
    }

    public void removeUsers(CSAUser[] users) {
        if ((users == null) || (users.length == 0)) return;
        synchronized(m_users) {
            for (int i=0; i< users.length; i++) {
                removeUser(users[i]);
            }
        }
    }

    /**
     * Unlike getUsers, this includes root and guest. Entries read id:role, each followed by a
     * space, in hash order.
     */
    public String listUsers() {
        StringBuffer buffer = new StringBuffer();
        Iterator entries = ((Hashtable) m_users.clone()).entrySet().iterator();
        Map.Entry entry = null;
        while (entries.hasNext()) {
            entry   = (Map.Entry) entries.next();
            buffer.append( new StringBuffer().append((String)entry.getKey())
                               .append( ":")
                               .append( (String)entry.getValue())
                               .append(" ").toString());
        }
        return buffer.toString();
    }
}
