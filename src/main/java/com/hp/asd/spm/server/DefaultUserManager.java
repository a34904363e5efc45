/*
 * Stores the user registry as one serialized Hashtable in the file SpmUsers.su, inside the
 * directory given by the runtime.ams.config.directory setting. loadRegistry replaces the inherited
 * map with the file's contents, or with only the reserved users when the file is missing or
 * unreadable. saveRegistry writes the current map back. An unreadable file sets a flag that turns
 * every later save on this object into a no-op, so that file is never overwritten.
 */
package com.hp.asd.spm.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public final class DefaultUserManager extends BaseUserManager implements UserManager {


    /**
     * A relative name, resolved against the configured directory on each load and save.
     */
    private final String filename = "SpmUsers.su";

    /** Set when the registry file exists but could not be read; it is then not saved over. */
    private boolean unreadable = false;

    public DefaultUserManager() {
        super();
    }

    public void loadRegistry() {
        String methodName = "loadRegistry";

        try {
            String directory =
                    SPMSConfig.spmsConfig().getProperty(
                            "runtime." + "ams" + ".config.directory");
            File file = new File(directory, filename);
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast expects a Hashtable. Any other object type throws ClassCastException,
                // which lands in the generic catch and marks the file unreadable.
                m_users = (Hashtable) ois.readObject();
                ois.close();
            }
            finally {
                // Closing fis in finally also covers a failure inside the ObjectInputStream
                // constructor or readObject.
                fis.close();
            }
        }
        catch (FileNotFoundException fnfe) {
            // A missing file is treated as a first start: only root and guest are registered,
            // unreadable stays false, and the next save creates the file.
            m_users = new Hashtable();
            addReserved();
            m_log.info(new StringBuffer()
                                .append(methodName)
                                .append(", ")
                                .append("could not load users registry.")
                                .append(" Assuming fresh start.")
                                .toString());
            if (m_log.isDebugEnabled())
                m_log.debug(new StringBuffer()
                                .append(methodName)
                                .append(", ")
                                .append(fnfe.getMessage()).toString());
        }
        catch (Exception e) {
            // Any other read failure also resets to root and guest, but saveRegistry leaves the
            // unreadable file as it is.
            unreadable = true;
            m_users = new Hashtable();
            addReserved();
            m_log.error(new StringBuffer()
                                .append(methodName)
                                .append(", ")
                                .append("could not load users registry.")
                                .toString());
            if (m_log.isDebugEnabled())
                m_log.debug(new StringBuffer()
                                .append(methodName)
                                .append(", ")
                                .append("Exception caught").toString(), e);
        }

    }

    public void saveRegistry() {

        String methodName = "saveRegistry";

        if (unreadable) return;
        try {
            String directory =
                    SPMSConfig.spmsConfig().getProperty(
                            "runtime." + "ams" + ".config.directory");
            File file = new File(directory, filename);
            // Opening the stream truncates any existing file, and the whole map is then written as
            // one object.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(m_users);
                oos.close();
            }
            finally {
                fos.close();
            }
        }
        catch (Exception e) {
            m_log.error(new StringBuffer()
                            .append(methodName)
                            .append(", ")
                            .append("could not save users registry.")
                            .toString());
            if (m_log.isDebugEnabled())
                m_log.debug(new StringBuffer()
                        .append(methodName)
                        .append(", ")
                        .append("Exception caught").toString(), e);
        }
    }

}
