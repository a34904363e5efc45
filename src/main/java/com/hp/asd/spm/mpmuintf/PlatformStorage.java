package com.hp.asd.spm.mpmuintf;

/**
 * The storage that holds the platforms of the system map.
 */
public interface PlatformStorage
{
}
