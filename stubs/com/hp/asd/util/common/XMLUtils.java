/* Stand-in for the outside utility library com.hp.asd.util.common: timestamps and printing of
 * XML elements to the SPM server's update and model log files. */
package com.hp.asd.util.common;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Static XML logging helpers. No method throws a checked exception.
 */
public class XMLUtils
{
	private XMLUtils() { }

	/**
	 * The current local time as "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String getDefaultDateTimeStamp()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * Prints the comment line (when not null) and then the element as XML followed by a line
	 * break, and flushes. With indentStep null the element is written as it is; otherwise a copy
	 * is indented by that many spaces per level. The element itself is never changed.
	 */
	public static void printXml(Element element, String comment, Integer indentStep,
			PrintStream out)
	{
		if (comment != null)
			out.println(comment);
		if (element != null) {
			if (indentStep != null) {
				element = (Element) element.cloneNode(true);
				DOMUtils.indent(element, 0, indentStep.intValue());
			}
			DOMWriter writer = new DOMWriter();
			writer.setOutput(new OutputStreamWriter(out));
			writer.write(element);
		}
		out.println();
		out.flush();
	}
}
