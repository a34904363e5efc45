package com.hp.asd.spm.common.discovery;

/**
 * Merge the interfaces SystemMapConstants with CateogoryConstants.
 */
public interface Constants extends SystemMapConstants, CategoryConstants {}

// End of file Constants.java
