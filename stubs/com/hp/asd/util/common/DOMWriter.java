/* Stand-in for the outside utility library com.hp.asd.util.common: writes a DOM Document or
 * Element as XML text to a Writer. The tree is written as it is (no added line breaks; see
 * DOMUtils.indent). Characters outside US-ASCII in text and attribute values are written as
 * character references, so the output reads back correctly whatever encoding the Writer uses. */
package com.hp.asd.util.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serializes DOM nodes as XML text. write() throws no checked exception: a failing Writer ends
 * in an UncheckedIOException.
 */
public class DOMWriter
{
	private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

	private Writer m_out;

	public DOMWriter() { }

	public void setOutput(Writer out)
	{
		m_out = out;
	}

	/**
	 * Writes the node and its subtree, then flushes the Writer. A Document gets an XML
	 * declaration and a line break after each top-level node.
	 */
	public void write(Node node)
	{
		if (m_out == null)
			throw new IllegalStateException("DOMWriter has no output");
		try {
			StringBuffer buf = new StringBuffer();
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				buf.append("<?xml version=\"1.0\"?>\n");
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					writeNode(n, new HashMap(), buf);
					buf.append('\n');
				}
			}
			else {
				writeNode(node, new HashMap(), buf);
			}
			m_out.write(buf.toString());
			m_out.flush();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * inScope maps namespace prefixes ("" for the default) to the URIs declared by the ancestors
	 * written so far; a missing declaration is added to the element that needs it.
	 */
	private void writeNode(Node node, Map inScope, StringBuffer buf)
	{
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			writeElement(node, inScope, buf);
			break;
		case Node.TEXT_NODE:
			escape(node.getNodeValue(), false, buf);
			break;
		case Node.COMMENT_NODE:
			buf.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
				writeNode(n, inScope, buf);
			break;
		default:
			break;
		}
	}

	private void writeElement(Node elem, Map inScope, StringBuffer buf)
	{
		Map scope = new HashMap(inScope);
		NamedNodeMap attrs = elem.getAttributes();
		StringBuffer abuf = new StringBuffer();

		// declarations present as attributes
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (a.getName().equals("xmlns"))
				scope.put("", a.getValue());
			else if (a.getName().startsWith("xmlns:"))
				scope.put(a.getName().substring(6), a.getValue());
		}
		declare(elem, scope, abuf);
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!XMLNS_URI.equals(a.getNamespaceURI()) && a.getNamespaceURI() != null
					&& a.getPrefix() != null)
				declare(a, scope, abuf);
			abuf.append(' ').append(a.getName()).append("=\"");
			escape(a.getValue(), true, abuf);
			abuf.append('"');
		}

		buf.append('<').append(elem.getNodeName()).append(abuf);
		if (elem.getFirstChild() == null) {
			buf.append("/>");
			return;
		}
		buf.append('>');
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			writeNode(n, scope, buf);
		buf.append("</").append(elem.getNodeName()).append('>');
	}

	/**
	 * Adds an xmlns declaration when the node's namespace is not the one in scope for its prefix.
	 */
	private void declare(Node node, Map scope, StringBuffer abuf)
	{
		String uri = node.getNamespaceURI();
		String prefix = node.getPrefix() == null ? "" : node.getPrefix();
		if (node.getLocalName() == null || "xml".equals(prefix))
			return;	// built without namespaces, or the fixed xml prefix
		if (uri == null)
			uri = "";
		String bound = (String) scope.get(prefix);
		if (uri.equals(bound == null ? "" : bound))
			return;
		scope.put(prefix, uri);
		abuf.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
		escape(uri, true, abuf);
		abuf.append('"');
	}

	private static void escape(String s, boolean attr, StringBuffer buf)
	{
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':  buf.append("&amp;"); break;
			case '<':  buf.append("&lt;"); break;
			case '>':  buf.append("&gt;"); break;
			case '"':  buf.append(attr ? "&quot;" : "\""); break;
			case '\r': buf.append("&#13;"); break;
			case '\n': buf.append(attr ? "&#10;" : "\n"); break;
			case '\t': buf.append(attr ? "&#9;" : "\t"); break;
			default:
				if (c < 0x80) {
					buf.append(c);
				}
				else if (Character.isHighSurrogate(c) && i + 1 < s.length()
						&& Character.isLowSurrogate(s.charAt(i + 1))) {
					buf.append("&#").append(Character.toCodePoint(c, s.charAt(i + 1))).append(';');
					i++;
				}
				else {
					buf.append("&#").append((int) c).append(';');
				}
			}
		}
	}
}
