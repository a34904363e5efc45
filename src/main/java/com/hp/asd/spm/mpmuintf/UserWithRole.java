package com.hp.asd.spm.mpmuintf;

/**
 * A user known to the server, with the name of its role.
 */
public interface UserWithRole
{
    public String getUserId();

    public String getRole();
}
