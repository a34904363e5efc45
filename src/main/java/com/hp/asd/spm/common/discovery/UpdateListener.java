package com.hp.asd.spm.common.discovery;

import org.w3c.dom.Element;

/**
 * Interface UpdateListener defines the interface for receiving
 * callbacks in response to registered update types.
 */
public interface UpdateListener
{
    /**
     * Callback to be triggered for a <b>ElementUpdate</b> event.
     * @param	elem	the Element node that was parsed
     */
    public void elementUpdate( Element elem );

    /**
     * Callback to be triggered for a <b>ElementDelete</b> event.
     * @param	elem	the Element node that was parsed
     */
    public void elementDelete( Element elem );

    /**
     * Callback to be triggered for a <b>AttributeUpdate</b> event.
     * @param	elem	the Element node that was parsed
     */
    public void attributeUpdate( Element elem );

    /**
     * Callback to be triggered for a <b>AttributeDelete</b> event.
     * @param	elem	the Element node that was parsed
     */
    public void attributeDelete( Element elem );

    /**
     * Callback to be triggered for a <b>CompletedTask</b> event.
     * @param	elem	the Element node that was parsed
     */
    public void completedTask( Element elem );
};

// End of file UpdateListener.java
