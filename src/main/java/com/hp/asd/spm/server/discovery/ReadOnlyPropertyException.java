package com.hp.asd.spm.server.discovery;

/**
 * An exception caused by trying to set or clear a read-only property.
 *
 */
public class ReadOnlyPropertyException extends RuntimeException
{
    private String m_name;
    
    /**
     * Instantiates an exception for the given property name.
     */
    public ReadOnlyPropertyException(String name)
    {
        // Unchecked, so put and setProperty can throw it without declaring it. getProperty returns
        // the offending name.
        super("Property \"" + name + "\" cannot be modified; it is read-only");
        m_name = name;
    }
    
    
    /**
     * Returns the name of the property that caused this exception to be
     * thrown.
     */
    public String getProperty()
    {
        return m_name;
    }
}
