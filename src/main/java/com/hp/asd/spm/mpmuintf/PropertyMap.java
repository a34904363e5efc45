package com.hp.asd.spm.mpmuintf;

/**
 * A map of property names to property values.
 */
public interface PropertyMap
{
}
