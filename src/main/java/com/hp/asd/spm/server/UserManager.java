package com.hp.asd.spm.server;

import com.hp.asd.spm.common.access.CSAUser;

/**
 * init() is called by spm.server.SPMServer before starting
 * exit() is called by spm.server.SPMServer before shutting down
 */
public interface UserManager {

    /**
     * SPMServer calls init() before starting its auth thread and exit() after stopping that
     * thread.
     */
    public void init();

    public void update();

    public void exit();

    public CSAUser getUser(String userid);

    public CSAUser[] getUsers();

    public void setUser(CSAUser csauser);

    public void setUsers(CSAUser csausers[]);

    public void removeUser(CSAUser csauser);

    public void removeUsers(CSAUser csausers[]);

    public String listUsers();
}
