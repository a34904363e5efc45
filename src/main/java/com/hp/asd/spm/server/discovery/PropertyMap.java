package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.util.common.DOMUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps string property names to string property values.
 * 
 */
public class PropertyMap extends HashMap implements SystemMapConstants,
        com.hp.asd.spm.mpmuintf.PropertyMap
{
    /**
     * The backing HashMap holds Property elements keyed by name, not strings. Values live in each
     * element's "value" attribute and are read through getProperty.
     */
    private Document m_doc;
    private Element m_elem;
    private boolean m_prot = false;

    /**
     * Gets a name each time a value really changes or a property is imported. Entries stay in call
     * order, and a name can repeat.
     */
    private LinkedList m_changed;

    /**
     * The order of properties.
     */
    private static final String order[] = { "Name", "Description", "State",
            "Address", "Model", "Template",
            "Number of Hard Partitions", "Serial Number", "Port Number",
            "Logging Enabled", "Events Enabled", "Operating System Type",
            "Operating System Hostname", "First TS Port", "Last TS Port",
            "Number of Sub-Partitions", "Number of Processors", "Total Memory",
            "I/O Channels"
    };
    
    
    /**
     * Creates a PropertyMap object.
     * @param elem Root property map element. It must have name "PropertyMap".
     * @param copy If true, the code will create a new XML document and copy the
     *    elements of <code>elem</code> into it. Otherwise, the given element
     *    is used directly.
     */
    public PropertyMap(Element elem, boolean copy)
    {
        super(27);
        if(copy)
        {
            m_doc = DOMUtils.newDocument();
            // Deep import means later edits never reach the caller's element. With copy false,
            // every change writes through to the caller's document.
            m_elem = (Element) m_doc.importNode(elem, true);
            m_doc.appendChild(m_elem);
        }
        else
        {
            m_doc = elem.getOwnerDocument();
            m_elem = elem;
        }
        
        // Only direct Property children are indexed. A repeated name replaces the earlier map
        // entry, but both elements stay in the XML.
        for(Node node = m_elem.getFirstChild(); node != null; 
                node = node.getNextSibling())
        {
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                if(node.getNodeName().equals("Property"))
                {
                    Element prop = (Element) node;
                    // super.put skips the string-only override, which would create a second
                    // element instead of indexing this one.
                    super.put(prop.getAttribute("name"), prop);
                }
            }
        }
        m_changed = new LinkedList();
    }
    
    /**
     * Sets whether read-only properties are protected.
     * If true, read-only properties cannot be set.
     */
    public void setProtection(boolean prot)
    {
        // Checked only by setProperty when overwriting. setReadOnly, remove and importElement do
        // not consult it.
        m_prot = prot;
    }
    
    
    /**
     * Creates a PropertyMap object.
     * It creates the XML representation from scratch.
     */
    public PropertyMap()
    {
        super(27);
        m_doc = DOMUtils.newDocument();
        // The namespace must match the one setProperty uses for new Property children.
        m_elem = m_doc.createElementNS("http://schemas.vendor-a.example/alpha/ams/systemmap", "PropertyMap");
        m_doc.appendChild(m_elem);
        m_changed = new LinkedList();
    }
    
    
    /**
     * Returns the ID of a property map.
     * @return The value of the ID attribute.
     */
    public String getID()
    {
        return m_elem.getAttribute("ID");
    }
    
    
    /**
     * Returns whether a property is read-only.
     * @param name Name of the property to check.
     * @return true if the property is read-only.
     */
    public boolean isReadOnly(String name)
    {
        boolean roflag = false;
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            // Only the exact string "true" counts. An absent attribute or an unknown name gives
            // false.
            roflag = "true".equals(elem.getAttribute("readonly"));
        }
        return roflag;
    }
    
    /**
     * Returns whether a property is hidden or being display in the UI. Property that is 
     * hidden means that it is not being shown in the UI. 
     * @param name Name of the property to check.
     * @return true if the property is hidden. Otherwise it returns false. 
     */
    public boolean isHidden(String name)
    {
        boolean hflag = false;
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            hflag = "true".equals(elem.getAttribute("hidden"));
        }
        return hflag;
    }
    
    
    /**
     * Returns the type of the given property
     * @param name Name of the property  to check.
     * @return Property type of a specified type attribute if present. Otherwise it returns value string.
     */
    public String getType(String name)
    {
        String valuetype = "string";
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            // DOM returns "" for a missing attribute, which falls back to "string". An unknown
            // name also yields "string".
            valuetype = elem.getAttribute("type");
            if(valuetype == null || valuetype.length() == 0)
            {
                valuetype = "string";
            }
        }
        return valuetype;
    }
    
    /**
     * Sets the read-only state of a property.
     */
    public void setReadOnly(String name, boolean roflag)
    {
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            // Stores "false" explicitly, unlike setHidden, which removes its attribute. Unknown
            // names are ignored.
            elem.setAttribute("readonly", roflag ? "true" : "false");
        }
    }
    
    
    /**
     * Sets if the property should be hidden or being display in the UI. If hflag is true, the
     * property will be hidden. Otherwise, the property will be shown in the UI.
     */
    public void setHidden(String name, boolean hflag)
    {
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            if(hflag)
            {
               elem.setAttribute("hidden", "true");
            }
            else
            {
               // Hidden is stored only when true, so an absent attribute means shown.
               elem.removeAttribute("hidden");
            }
        }
    }
    
    /**
     * This method has been overridden to make sure only strings are stored.
     * @param key The key to check.
     * @param value Value of the of property.
     * @return Value of the property.
     */
    public Object put(Object key, Object value)
    {
        Object old = null;
        // A null value is stored as an empty string, so put("Name", null) makes get("Name") return
        // null. Other types throw before anything changes.
        if((key instanceof String) && ((value instanceof String) || (value == null)))
        {
            old = setProperty((String) key, (String) value);
        }
        else
        {
            throw new IllegalArgumentException("Takes only strings");
        }
        return old;
    }
    
    /**
     * Sets the property type of a specified type attribute if present.
     * @param name Name of the property to set type.
     * @param valuetype Type of the property to set.
     */
    public void setType(String name, String valuetype)
    {
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            if(valuetype != null)
            {
                elem.setAttribute("type", valuetype);
            }
            else
            {
                elem.removeAttribute("type");
            }
        } 
    }
    /**
     * This method has been overridden to make sure only strings are used.
     */
    public Object get(Object key)
    {
        Object val = null;
        if(key instanceof String)
        {
            // Returns the value string, not the stored Element. HashMap methods that are not
            // overridden, such as values() or entrySet(), still expose Elements.
            val = getProperty((String) key);
        }
        else
        {
            throw new IllegalArgumentException("Takes only strings");
        }
        return val;
    }
    
    
    protected Collection changed()
    {
        return m_changed;
    }
        
    /**
     * This method has been overridden to make sure only strings are used.
     * Removes a property.
     * @param key Name of the property.
     * @return The value of the removed property. 
     */
    public Object remove(Object key)
    {
        String val = null;
        if(key instanceof String)
        {
            // Also detaches the element from the XML, so toXML no longer contains it. A non-string
            // key returns null without throwing. Removal is not added to changed() and does not
            // consult the readonly flag.
            Element elem = (Element) super.remove(key);
            if(elem != null)
            {
                Node parent = elem.getParentNode();
                if(parent != null)
                {
                    parent.removeChild(elem);
                }
                val = elem.getAttribute("value");
                if(val != null)
                {
                    if(val.equals(""))
                    {
                        val = null;
                    }
                }
            }
        }
        return val;
    }
    
    
    /**
     * Sets the value of a property.
     * @param name Name of the property.
     * @param value New Value of the property.
     * @return String    Old value of the property.
     */
    public String setProperty(String name, String value)
    {
        String oldval = null;
        // An empty value cannot be told apart from an unset one on read, because getProperty maps
        // "" back to null.
        if(value == null)
        {
            value = "";
        }
        Element elem = (Element) super.get(name);
        if(elem == null)
        {
            // New properties get readonly="false" and their sorted position. Protection only
            // blocks overwriting an existing read-only property, never creating one.
            elem = m_doc.createElementNS("http://schemas.vendor-a.example/alpha/ams/systemmap", "Property");
            elem.setAttribute("name", name);
            elem.setAttribute("readonly", "false");
            super.put(name, elem);
            insertProperty(name, elem);
        }
        else
        {
            if(m_prot)
            {
                if("true".equals(elem.getAttribute("readonly")))
                {
                    throw new ReadOnlyPropertyException(name);
                }
            }
        }
        // For a newly created element this is "", not null. A name is logged only when the stored
        // value actually differs.
        oldval = elem.getAttribute("value");
        if(!value.equals(oldval))
        {
            m_changed.add(name);
        }
        elem.setAttribute("value", value);
        return oldval;
    }
    
    
    /**
     * Returns the value of a property.
     * @param   name    Name of the property.
     * @return              Value associated with that property.
     */
    public String getProperty(String name)
    {
        String val = null;
        Element elem = (Element) super.get(name);
        if(elem != null)
        {
            val = elem.getAttribute("value");
            if(val != null)
            {
                if(val.equals(""))
                {
                    val = null;
                }
            }
        }
        return val;
    }
    
    
    /**
     * Imports the properties from a <code>PropertyMap</code> XML element.
     * @param elem a DOM element representing the property map.
     * @param update If true, it will overwrite existing properties with
     *    the status of the imported property.
     * @return true if at least one property actually changed.
     */
    public boolean importElement(Element elem, boolean update)
    {
        boolean changed = false;
        // getNodeName includes any prefix, so a prefixed PropertyMap element fails this check.
        if(!elem.getNodeName().equals("PropertyMap"))
        {
            throw new IllegalArgumentException(elem.getNodeName());
        }
        for(Node node = elem.getFirstChild(); node != null; 
                node = node.getNextSibling())
        {
            if(node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if(node.getNodeName().equals("Property"))
            {
                Element prop = (Element) node;
                String key = prop.getAttribute("name");
                Element old = (Element) super.get(key);
                if(old == null)
                {
                    // Shallow import copies the element and its attributes but not its children.
                    old = (Element) m_doc.importNode(prop, false);
                    super.put(key, old);
                    insertProperty(key, old);
                    m_changed.add(key);
                    changed = true;
                }
                else
                {
                    // An existing property is touched only when update is true, and only its
                    // value. The readonly, hidden and type attributes and the protection setting
                    // are left alone.
                    if(update)
                    {
                        String val = prop.getAttribute("value");
                        // An incoming property without a value attribute reads as "" here, which
                        // clears the existing value.
                        if(val != null)
                        {
                            if(!val.equals(old.getAttribute("value")))
                            {
                                changed = true;
                                m_changed.add(key);
                                old.setAttribute("value", val);
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }
    
    
    /**
     * Imports a PropertyMap object.
     * @param props the property map to import.
     * @param update If true, it will overwrite existing properties with
     *    the status of the imported property.
     * @return true if at least one property actually changed.
     */    
    public boolean importPropertyMap(PropertyMap props, boolean update)
    {
        // The other map's element is imported into this document, never shared.
        return importElement(props.m_elem, update);
    }
    
    
    /**
     * Converts this property map to an XML datastructure.
     * @param doc If specified, the document that will be the 
     *    XML object's owner.
     * @return The XML version.
     */
    public Element toXML(Document doc)
    {
        Element xml = null;
        // With null or the same owner document, the live element is returned and caller edits
        // change this map. Any other document gets a deep copy.
        if(doc == null || doc == m_elem.getOwnerDocument())
        {
            xml = m_elem;
        }
        else
        {
            xml = (Element) doc.importNode(m_elem, true);
        }
        return xml;
    }
    
    
    /**
     * Returns the name's position in order, or Integer.MAX_VALUE for any unlisted name so it sorts
     * after every listed one. For example, "Model" gives 4.
     */
    private static int orderOf(String str)
    {
        int i = 0;
        for(i = 0; i < order.length; i++)
        {
            if(order[i].equals(str))
            {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
    
    
    /**
     * Inserts before the first Property whose order is at or after the new one's. Example: with
     * children Name(0) and State(2), adding Description(1) lands before State. An unlisted name
     * lands before the first existing unlisted one, so unlisted properties end up in reverse
     * insertion order.
     */
    private void insertProperty(String key, Element val)
    {
        Node node = null;
        int order = orderOf(key);
        int oldOrder = Integer.MIN_VALUE;
        node = m_elem.getFirstChild();
        // Stop at the first property that sorts at or after the new one.
        while(node != null && oldOrder < order)
        {
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                if(node.getNodeName().equals("Property"))
                {
                    Element child = (Element) node;
                    oldOrder = orderOf(child.getAttribute("name"));
                }
            }
            // Advances only while still ahead, so the loop stops with node on the child the new
            // element must precede.
            if(oldOrder < order)
            {
                node = node.getNextSibling();
            }
        }
        if(node != null)
        {
            m_elem.insertBefore(val, node);
        }
        else
        {
            m_elem.appendChild(val);
        }
    }

}
