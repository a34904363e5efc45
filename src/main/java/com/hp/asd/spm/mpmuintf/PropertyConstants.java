package com.hp.asd.spm.mpmuintf;

/**
 * Marker for classes that deal in platform and console properties.
 */
public interface PropertyConstants
{
}
