/*
 * Pluggable refresher for platforms: RefreshTask.run passes the task to refresh, and the task's
 * finish method records its duration and triggers storage cleanup.
 */
package com.hp.asd.spm.server.discovery;

import org.w3c.dom.Element;

public interface Refresher
{

    public void init(Element parameters);

    public boolean isSynchronous();

    public boolean isMarvel();

    public void addPlatform(Platform platform);

    public void removePlatform(Platform platform);

    public void start();

    public void cacheModified(Platform platform, Element root);

    public void refresh(RefreshTask task);

    public void stop();

}
