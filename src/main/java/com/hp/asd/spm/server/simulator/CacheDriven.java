/*
 * Keeps a platform's element in step with its cache. On addPlatform or cacheModified, it copies
 * the current element and removes its Partition elements. It then validates the cache (or the
 * prototype when no cache is given) and gives it IDs, replaces the copy's State, merges in the
 * PropertyMap and appends the cache's partitions. The copy is then passed to compareAndUpdate.
 * init loads the prototype and must run before any platform is added; refresh only finishes the
 * task.
 */
package com.hp.asd.spm.server.simulator;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.spm.server.discovery.Platform;
import com.hp.asd.spm.server.discovery.PropertyMap;
import com.hp.asd.spm.server.discovery.RefreshTask;
import com.hp.asd.spm.server.discovery.Refresher;
import com.hp.asd.util.common.DOMUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Refresher that builds the platform element from the platform's
 * cache, or from the prototype in platform-proto.xml when there
 * is no cache.
 */
public class CacheDriven 
	implements Refresher, SystemMapConstants, PropertyConstants
{
	/**
	 * Loaded by init; the State and PropertyMap fields point at children of m_prototype.
	 */
	Element		m_prototype;
	Element		m_protoMap;
	Element		m_protoState;
	Logger 		m_log = Logger.getLogger(CacheDriven.class);

	public CacheDriven() { }
	
	public void init(Element arg) 
	{
		Document doc = DOMUtils.getResourceAsDocument("/resources/platform-proto.xml");
		m_prototype = doc.getDocumentElement();
		DOMUtils.strip(m_prototype);
		
		m_protoState = DOMUtils.getChildByTagName(m_prototype, "State");
		m_protoMap = DOMUtils.getChildByTagName(m_prototype, "PropertyMap");
		Element status = DOMUtils.getChildByTagName(m_prototype, "Status");
		if (status != null)
		{
			m_prototype.removeChild(status);
		}
	}
	
	public boolean isSynchronous() 
	{
		return false;
	}
	
	public boolean isMarvel()
	{
		return false;
	}

	public void addPlatform(Platform p)
	{
		// The platform's own cache serves as the changes; when it is null, cacheModified falls
		// back to the prototype.
		cacheModified(p, p.getCache());
	}
	
	public void removePlatform(Platform p)
	{
	}

	public void cacheModified(Platform p, Element changes) 
	{
		Element topel = p.getElement();
		Document newdoc = topel.getOwnerDocument();
		// Importing into the same document gives a detached deep copy, so the live element stays
		// unchanged until compareAndUpdate.
		Element newPlat = (Element)newdoc.importNode(topel, true);
	
		Element state = DOMUtils.getChildByTagName(newPlat, "State");
		Element pmap = DOMUtils.getChildByTagName(newPlat, "PropertyMap");
		PropertyMap props = new PropertyMap(pmap, false);
		DOMUtils.removeChildrenByTagName(newPlat, "Partition");

		if (changes == null)
		{
			// prepareCache rewrites IDs on the shared prototype in place for this platform's ID.
			// The copies are imported right after, so they carry this platform's IDs.
			if (prepareCache(p.getID(), m_prototype))
			{
				newPlat.replaceChild(newdoc.importNode(m_protoState, true), state);
				props.importElement((Element)newdoc.importNode(m_protoMap, true), true);
			}
		}
		else
		{
			// Validation and ID assignment modify the caller's changes element in place.
			if (prepareCache(p.getID(), changes))
			{
				newPlat.replaceChild(newdoc.importNode(
					DOMUtils.getChildByTagName(changes, "State"), true), state);
				props.importElement((Element)newdoc.importNode(
					DOMUtils.getChildByTagName(changes, "PropertyMap"), true), true);
				for (Iterator i = DOMUtils.getChildrenByTagName(changes, "Partition");
					i.hasNext(); )
				{
					Element part = (Element)i.next();
					newPlat.appendChild(newdoc.importNode(part, true));
				}
			}
		}
		// Also runs when validation fails; the copy then has no partitions but keeps its old State
		// and properties.
		p.compareAndUpdate(newPlat);
	}

	/*
	 * Gives the elements IDs derived from the ID of their parent
	 * so that the IDs are unique.
	 * 
	 * Also scans entire tree to ensure that elements are valid.
	 */
	private boolean prepareCache(String id, Element parent)
	{
		// IDs are built from the parent's ID. For platform p1: State becomes p1.state, PropertyMap
		// becomes p1.pmap, a Partition named a becomes p1.a, its State p1.a.state, and a
		// SubPartition named b becomes p1.a.b. Any element child not allowed for its parent's tag
		// fails the whole walk at once; IDs already set stay.
		String tag = parent.getTagName();
		// Tags not listed, such as Reason and Property, keep this empty list, so any element child
		// under them is rejected. A root tag other than Cache or Platform therefore fails as soon
		// as it has an element child.
		String[] required = new String[0];
		if (tag.equals("Cache") || tag.equals("Platform"))
		{
			required = new String[] { "State", "PropertyMap", "Partition" };
		}
		else if (tag.equals("State"))
		{
			id += ".state";
			parent.setAttribute("ID", id);
			required = new String[] { "Reason" };
		}
		else if (tag.equals("PropertyMap"))
		{
			id += ".pmap";
			parent.setAttribute("ID", id);
			required = new String[] { "Property" };
		}
		else if (tag.equals("Partition"))
		{
			Element pmap = DOMUtils.getChildByTagName(parent, "PropertyMap");
			PropertyMap pmap_map = new PropertyMap(pmap, false);
			id += "." + pmap_map.getProperty("Name");
			parent.setAttribute("ID", id);
			required = new String[] { "State", "PropertyMap", "SubPartition" };
		}
		else if (tag.equals("SubPartition"))
		{
			Element pmap = DOMUtils.getChildByTagName(parent, "PropertyMap");
			PropertyMap pmap_map = new PropertyMap(pmap, false);
			id += "." + pmap_map.getProperty("Name");
			parent.setAttribute("ID", id);
			required = new String[] { "State", "PropertyMap" };
		}
		
		// Quickly scan tree in order to see if the 
		// elements are valid, i.e. SubPartition should 
		// never contain a Partition tag
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String nm = n.getNodeName();
				boolean ok = false;
				for (int i = 0; i < required.length; i++)
				{
					if (nm.equals(required[i]))
					{
						ok = true;
						break;
					}
				}
				if (!ok)
				{
					m_log.error("Cache is invalid: tag " + nm + " is invalid or appears in wrong location");
					return false;
				}
				if (!prepareCache(id, (Element)n))
					return false;
			}
		}

		return true;
	}

	// Nothing to poll, but the task is finished so that a refreshAll counting this platform completes.
	public void refresh(RefreshTask r) { r.finish(); }

	public void start() { }

	public void stop() { }
}
