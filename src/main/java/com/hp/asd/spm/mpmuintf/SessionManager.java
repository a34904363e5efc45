package com.hp.asd.spm.mpmuintf;

/**
 * Looks up the user of a session, or a user by name.
 */
public interface SessionManager
{
    /**
     * @return the user of the session with this id, or null
     */
    public UserWithRole getSessionUser(String sid);

    /**
     * @return the user with this name, or null
     */
    public UserWithRole getUser(String username);
}
