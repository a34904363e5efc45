/*
 * Callback interface; MpmuRefresher registers itself on MpmuThread through addMpmuListener.
 */
package com.hp.asd.spm.server.marvel;

public interface MpmuListener
{
    public void updateStart();
    public void updateDone();
}
