/* Stand-in for the outside utility library com.hp.asd.util.common: DOM helpers used by the SPM
 * server (child lookup by tag name, whitespace handling, ID registration, building documents).
 * Documents are built with the Xerces parser named explicitly, so they are Xerces DOM documents
 * (server/marvel/IdentityMaintenance casts documents to org.apache.xerces.dom.CoreDocumentImpl). */
package com.hp.asd.util.common;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static DOM helpers. No method throws a checked exception.
 */
public class DOMUtils
{
	private DOMUtils() { }

	/**
	 * A new, empty, namespace-aware document.
	 */
	public static Document newDocument()
	{
		try {
			return newBuilder().newDocument();
		}
		catch (Exception e) {
			throw new IllegalStateException("cannot create a DOM document: " + e);
		}
	}

	/**
	 * Parses a classpath resource, e.g. "/resources/simu-machine.xml" (a leading "/" means the
	 * classpath root). Whitespace is kept. A missing or unparsable resource throws an unchecked
	 * IllegalArgumentException naming it.
	 */
	public static Document getResourceAsDocument(String name)
	{
		URL url = DOMUtils.class.getResource(name.startsWith("/") ? name : "/" + name);
		if (url == null && Thread.currentThread().getContextClassLoader() != null)
			url = Thread.currentThread().getContextClassLoader().getResource(
				name.startsWith("/") ? name.substring(1) : name);
		if (url == null)
			throw new IllegalArgumentException("resource not found: " + name);
		InputStream in = null;
		try {
			in = url.openStream();
			return newBuilder().parse(in, url.toString());
		}
		catch (Exception e) {
			throw new IllegalArgumentException("cannot read resource " + name + ": " + e);
		}
		finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * The first direct child element named tag, or null.
	 */
	public static Element getChildByTagName(Element parent, String tag)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
				return (Element) n;
		}
		return null;
	}

	/**
	 * The direct child elements named tag, in document order. The list is taken when called, so
	 * the caller may change the tree while iterating.
	 */
	public static Iterator getChildrenByTagName(Element parent, String tag)
	{
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
				list.add(n);
		}
		return list.iterator();
	}

	/**
	 * Removes every direct child element named tag.
	 */
	public static void removeChildrenByTagName(Element parent, String tag)
	{
		for (Iterator i = getChildrenByTagName(parent, tag); i.hasNext(); )
			parent.removeChild((Node) i.next());
	}

	/**
	 * Removes whitespace-only text nodes from the element and all its descendants.
	 */
	public static void strip(Element element)
	{
		Node n = element.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE) {
				if (n.getNodeValue().trim().length() == 0)
					element.removeChild(n);
			}
			else if (n.getNodeType() == Node.ELEMENT_NODE) {
				strip((Element) n);
			}
			n = next;
		}
	}

	/**
	 * Re-indents the element in place for printing: the element sits at nesting level
	 * <code>level</code>, and each level is <code>step</code> spaces deep. Whitespace-only text
	 * between child elements is replaced by a line break and the indentation, so calling it again
	 * gives the same tree. Elements holding non-whitespace text are left as they are.
	 */
	public static void indent(Element element, int level, int step)
	{
		boolean hasElements = false;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			short type = n.getNodeType();
			if (type == Node.ELEMENT_NODE)
				hasElements = true;
			else if ((type == Node.TEXT_NODE && n.getNodeValue().trim().length() != 0)
					|| type == Node.CDATA_SECTION_NODE || type == Node.ENTITY_REFERENCE_NODE)
				return;
		}
		if (!hasElements)
			return;

		Document doc = element.getOwnerDocument();
		String inner = "\n" + spaces((level + 1) * step);
		Node n = element.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE) {
				element.removeChild(n);
			}
			else {
				element.insertBefore(doc.createTextNode(inner), n);
				if (n.getNodeType() == Node.ELEMENT_NODE)
					indent((Element) n, level + 1, step);
			}
			n = next;
		}
		element.appendChild(doc.createTextNode("\n" + spaces(level * step)));
	}

	/**
	 * Marks the element's attribute attrName as its ID, so Document.getElementById finds the
	 * element by that value. Nothing happens if the element has no such attribute.
	 */
	public static void registerId(Element element, String attrName)
	{
		if (element.hasAttribute(attrName))
			element.setIdAttribute(attrName, true);
	}

	/**
	 * Undoes registerId: the attribute is no longer an ID and its value is no longer looked up.
	 */
	public static void unregisterId(Element element, String attrName)
	{
		Attr attr = element.getAttributeNode(attrName);
		if (attr != null)
			element.setIdAttribute(attrName, false);
	}

	/**
	 * registerId on the node (an Element or a Document) and every descendant element.
	 */
	public static void registerAllIds(Node node, String attrName)
	{
		setAllIds(node, attrName, true);
	}

	/**
	 * unregisterId on the node (an Element or a Document) and every descendant element. A null
	 * node is ignored.
	 */
	public static void unregisterAllIds(Node node, String attrName)
	{
		setAllIds(node, attrName, false);
	}

	private static void setAllIds(Node node, String attrName, boolean isId)
	{
		if (node == null)
			return;
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (isId)
				registerId((Element) node, attrName);
			else
				unregisterId((Element) node, attrName);
		}
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				setAllIds(n, attrName, isId);
		}
	}

	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		return factory.newDocumentBuilder();
	}

	private static String spaces(int count)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++)
			buf.append(' ');
		return buf.toString();
	}
}
