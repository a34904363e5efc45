package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.MPMUUtils;
import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.util.common.DOMUtils;

import java.util.EventObject;

import org.w3c.dom.Element;

/**
 * A <code>PlatformEvent</code> object describes a <code>Platform</code>
 * element of the system map.
 */
public class PlatformEvent extends EventObject implements SystemMapConstants,
		SystemMapConfig, PropertyConstants,
		com.hp.asd.spm.mpmuintf.PlatformEvent {
	/**
	 * Values are read once in the constructor, so later changes to the element's PropertyMap show
	 * only through getElement.
	 */
	String m_id;
	String m_address = null;
	String m_name = null;
	String m_model = null;
	String m_template = null;
	Element m_elem;
	/**
	 * -1 means the property is absent or not numeric.
	 */
	int m_firstport = -1;
	int m_lastport = -1;

	public PlatformEvent(Object source, Element elem) {
		super(source);
		m_elem = elem;
		m_id = elem.getAttribute("ID");
		Element pmap_elem = DOMUtils.getChildByTagName(elem, "PropertyMap");
		PropertyMap pmap = new PropertyMap(pmap_elem, false);
		m_address = pmap.getProperty("Address");
		m_name = pmap.getProperty("Name");
		m_model = pmap.getProperty("Model");
		m_template = pmap.getProperty("Template");
		String str = pmap.getProperty("First TS Port");
		if (str != null) {
			try {
				// A non-numeric value is ignored and leaves -1.
				m_firstport = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		str = pmap.getProperty("Last TS Port");
		if (str != null) {
			try {
				m_lastport = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Returns the element associated with this <code>PlatformEvent</code>.
	 * 
	 * @return <code>Element</code> associated with this PlatformEvent
	 * @see Element
	 */
	public Element getElement() {
		return m_elem;
	}

	/**
	 * Returns the address of the <code>Platform</code>.
	 * 
	 * @return address of this Platform
	 */
	public String getAddress() {
		return m_address;
	}

	/**
	 * Returns the Marvel uid of the <code>Platform</code>.
	 * 
	 * @return Marvel uid of this Platform
	 */
	public String getMarvelID() {
		// Derived from the address on every call; the result is not stored.
		return MPMUUtils.getMarvelID(m_address);
	}

	/**
	 * Returns the id of the <code>Platform</code>.
	 * 
	 * @return id of this Platform
	 */
	public String getID() {
		return m_id;
	}

	/**
	 * Returns the name of the <code>Platform</code>.
	 * 
	 * @return name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns the description of the <code>Platform</code>.
	 * 
	 * @return name
	 */
	public String getDescription() {
		return m_name;
	}

	/**
	 * Returns the model of the <code>Platform</code>.
	 * 
	 * @return model
	 */
	public String getModel() {
		return m_model;
	}

	/**
	 * Returns the template of the <code>Platform</code>.
	 * 
	 * @return template
	 */
	public String getTemplate() {
		return m_template;
	}

	/**
	 * Returns the number of the first terminal server port of the
	 * <code>Platform</code>.
	 * 
	 * @return the number of the first terminal server port, or -1 if not set
	 */
	public int getFirstTSPort() {
		return m_firstport;
	}

	/**
	 * Returns the number of the last terminal server port of the
	 * <code>Platform</code>.
	 * 
	 * @return the number of the last terminal server port, or -1 if not set
	 */
	public int getLastTSPort() {
		return m_lastport;
	}

}
