package com.hp.asd.spm.mpmuintf;

/**
 * Describes one platform of the system map.
 */
public interface PlatformEvent
{
}
