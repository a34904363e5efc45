/*
 * A read-only view of one console entry, built from the PropertyMap child of an XML element
 * together with its owning Platform's address and name. All values are fixed when the object is
 * built, and the getters return them unchanged. The only getter that computes anything is the one
 * that derives an ID from the platform address.
 */
package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.MPMUUtils;
import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.util.common.DOMUtils;

import org.w3c.dom.Element;

public class ConsoleEvent implements SystemMapConstants,
                                     PropertyConstants,
                                     com.hp.asd.spm.mpmuintf.ConsoleEvent
{String m_platformAddress = null,
        m_platformName = null;
 int m_port = -1;
 String m_name = null,
        m_type = null,
        m_desc = null;
 
 /**
  * A missing or non-numeric "Port Number" leaves the port at -1, since Integer.parseInt throws
  * NumberFormatException for null as well as bad text. Name, type and description are null when
  * absent.
  */
 protected ConsoleEvent(Platform p, Element e)
 {Element propmapElement = DOMUtils.getChildByTagName(e, "PropertyMap");
  PropertyMap props = new PropertyMap(propmapElement, false);
  m_name = props.getProperty("Name");
  m_type = props.getProperty("Type");
  m_desc = props.getProperty("Description");
  try
  {m_port = Integer.parseInt(props.getProperty("Port Number"));}
  catch(NumberFormatException nfe)
  {}
  // These are copied at construction, so later changes to the Platform's fields are not seen.
  m_platformAddress = p.m_address;
  m_platformName = p.m_name;
 }
 
 public String getPlatformAddress()
 {return m_platformAddress;
 }
 
 public String getPlatformName()
 {return m_platformName;
 }
 
 /**
  * Computed from the platform address on each call rather than stored.
  */
 public String getMarvelID()
 {return MPMUUtils.getMarvelID(m_platformAddress);
 }
 
 public String getName()
 {return m_name;
 }
 
 public String getType()
 {return m_type;
 }
 
 public String getDescription()
 {return m_desc;
 }
 
 public int getPort()
 {return m_port;
 }
}
