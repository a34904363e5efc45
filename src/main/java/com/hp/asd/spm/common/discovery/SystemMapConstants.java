/*
 * Holds the namespace, the boolean value strings, and the element and attribute names used in
 * SystemMap XML documents. It has no behaviour. Classes pick these names up as inherited fields by
 * implementing it or the Constants interface that merges it with the category IDs, so editing a
 * string changes the markup expected wherever that constant is used.
 */
package com.hp.asd.spm.common.discovery;

/**
 * Interface SystemMapConstants defines XML schema constants used
 * in SystemMap documents.
 */
public interface SystemMapConstants
{
    //----------------------------------------------------------------------
    // Namespace URIs
    //----------------------------------------------------------------------
    public final static String SYSTEM_MAP_NS_URI
                                    = "http://schemas.compaq.com/alpha/ams/systemmap";

    //----------------------------------------------------------------------
    // private attribute values
    //----------------------------------------------------------------------
    public final static String SM_TRUE  = "true";
    /**
     * The lowercase text forms of the two boolean values, for attributes whose values are strings.
     */
    public final static String SM_FALSE = "false";

    //----------------------------------------------------------------------
    // Element/Attribute names
    //----------------------------------------------------------------------
    public final static String XMLNS = "xmlns";

    /**
     * XML element names are case-sensitive, so these strings must match the documents letter for
     * letter.
     */
    public final static String TAG_SYSTEM_MAP      = "SystemMap";
    public final static String TAG_REFRESH_PERIOD  = "RefreshPeriod";
    public final static String TAG_ADDRESS_SET     = "AddressSet";
    public final static String TAG_INCLUDE_RANGE   = "IncludeRange";
    public final static String TAG_INCLUDE_ADDR    = "Include";
    public final static String TAG_TEMPLATE_LIST   = "Templates";
    public final static String TAG_TEMPLATE        = "Template";
    public final static String TAG_PLATFORM        = "Platform";
    public final static String TAG_PARTITION       = "Partition";
    public final static String TAG_SUBPARTITION    = "SubPartition";
    public final static String TAG_CONSOLE         = "Console";
    public final static String TAG_CACHE           = "Cache";
    public final static String TAG_STATE           = "State";
    public final static String TAG_STATUS          = "Status";
    public final static String TAG_REASON          = "Reason";

    public final static String TAG_PROPERTY_MAP    = "PropertyMap";
    public final static String TAG_PROPERTY        = "Property";

    public final static String TAG_DISCOVERED_SYSTEM = "DiscoveredSystem";

    /**
     * Attribute names are matched exactly too; ID is the only uppercase one, and XML treats ID and
     * id as different names.
     */
    public final static String ATTR_VERSION       = "version";
    public final static String ATTR_SECURITY      = "security";
    public final static String ATTR_ID            = "ID";
    public final static String ATTR_NAME          = "name";
    public final static String ATTR_TELNET_PORT   = "telnetPort";
    public final static String ATTR_DESC          = "desc";
    public final static String ATTR_VALUE         = "value";
    public final static String ATTR_MODE          = "mode";
    public final static String ATTR_TYPE          = "type";
    public final static String ATTR_SUBTYPE       = "subtype";
    /**
     * The constant names and their strings differ here: ATTR_RACK is the attribute cabinet and
     * ATTR_BOX is drawer. Search the documents for the string, not the constant name.
     */
    public final static String ATTR_RACK          = "cabinet";
    public final static String ATTR_BOX           = "drawer";
    public final static String ATTR_INSTANCE      = "instance";
    public final static String ATTR_LOCATOR       = "locator";
    public final static String ATTR_SEVERITY      = "severity";
    public final static String ATTR_TEXT          = "text";
    public final static String ATTR_READONLY      = "readonly";
    public final static String ATTR_HIDDEN        = "hidden";
    public final static String ATTR_ADDRESS       = "address";
    /**
     * These two hold the short strings start and end, not names containing addr.
     */
    public final static String ATTR_START_ADDR    = "start";
    public final static String ATTR_END_ADDR      = "end";
    public final static String ATTR_SERIAL        = "serial";
};

// End of file SystemMapConstants.java
