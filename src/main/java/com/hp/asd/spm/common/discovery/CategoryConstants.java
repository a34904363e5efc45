package com.hp.asd.spm.common.discovery;

/**
 * Interface CategoryConstants defines category IDs.
 */
public interface CategoryConstants
{
    //----------------------------------------------------------------------
    // Update category IDs
    //----------------------------------------------------------------------
    /** Category ID for discovery updates */
    public final static int DISCOVERY_UPDATES = 0x001; // bit #0

    /** Category ID for configuration updates */
    public final static int CONFIG_UPDATES    = 0x002; // bit #1

    /** Category ID for status updates */
    public final static int STATUS_UPDATES    = 0x004; // bit #2

    /** Category ID for task updates */
    public final static int TASK_UPDATES      = 0x008; // bit #3

    /** Category ID for event updates */
    public final static int EVENT_UPDATES     = 0x010; // bit #4

    /** Category ID for all updates */
    public final static int ALL_UPDATES       = 0xFF;
};

// End of file CategoryConstants.java
