package com.hp.asd.spm.server;

import com.hp.asd.spm.common.SessionInfo;
import com.hp.asd.spm.common.access.CSAUser;

/**
 * Sessions are added to and removed from a SessionMap, which looks them up by session id.
 */
public interface Session {

    public SessionInfo getSessionInfo();

    public void doExit();

    public CSAUser getUser();

    public String getId();

    public String getInstanceStr();

    public void authenticated(String username);
}
