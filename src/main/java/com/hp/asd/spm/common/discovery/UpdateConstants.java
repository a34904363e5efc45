/*
 * Names the elements and attributes of update documents and their namespace. It also holds a
 * ready-made XML text for an empty Marvels root element. Like the other constant interfaces it is
 * pure data with no behaviour.
 */
package com.hp.asd.spm.common.discovery;

/**
 * Interface UpdateConstants defines data/update schema constants.
 */
public interface UpdateConstants
{
    public static final String UPDATE_NS_URI
                                = "http://schemas.amsd.com/alpha/smc/mpmu/data/update";

    /**
     * A complete XML document, declaration included, whose only content is an empty self-closing
     * Marvels root with its own default namespace and the id MVS. It is text to be parsed, not a
     * tag name.
     */
    public static final String MARVELS_ROOT
        = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
          "<Marvels xmlns=\"http://schemas.amsd.com/mpmu/marvel/general\" id=\"MVS\" />";

    //----------------------------------------------------------------------
    // Element/Attribute names
    //----------------------------------------------------------------------
    public static final String TAG_UPDATE           = "Update";
    public static final String TAG_EVENT            = "Event";
    public static final String TAG_COMPLETED_TASK   = "CompletedTask";
    public static final String TAG_ELEMENT_UPDATE   = "ElementUpdate";
    public static final String TAG_ELEMENT_DELETE   = "ElementDelete";
    public static final String TAG_ATTRIBUTE_UPDATE = "AttributeUpdate";
    public static final String TAG_ATTRIBUTE_DELETE = "AttributeDelete";

    // Update element attribute names
    public static final String ATU_PACKET_ID        = "packetID";
    public static final String ATU_REQUEST_ID       = "requestID";

    // AttributeUpdate and AttributeDelete Element attribute names
    public static final String ATU_PARENT_ID        = "parentElementID";
    public static final String ATU_ELEMENT_ID       = "elementID";
    /**
     * name and value are the same strings as ATTR_NAME and ATTR_VALUE in SystemMapConstants.
     */
    public static final String ATU_NAME             = "name";
    public static final String ATU_VALUE            = "value";
};

// End of file UpdateConstants.java
