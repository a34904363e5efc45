/*
 * Turns a marvel model document into a form for clients by running it through an XSLT stylesheet
 * and then filling in placeholder values in the output. The constructor compiles the stylesheet
 * once, and each transform call writes into a fresh document. aggregate then walks that document.
 * It replaces "_sum_of" Property values with a sum and "_worst_of" State values with the most
 * severe child severity, using parseState and the state text table. Any failure inside transform
 * is logged and yields null.
 */
package com.hp.asd.spm.server.marvel;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;
import com.hp.asd.util.common.DOMUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * MpmuTransform performs the necessary transforms
 * on received marvel documents received from the system model
 * to represent the model in an appropriate form for client consumption.
 *
 */

public class MpmuTransform implements SystemMapConstants, PropertyConstants
{
  private static final String XSLT_TRANSFORM = "/resources/marvel.xsl";

  /**
   * Order is the severity ranking: parseState returns these indexes and aggregate keeps the
   * highest, so "Error" (3) beats "Warning" (2).
   */
  private static final String[] _state_text = { "Okay", "Unknown", "Warning", "Error" };

  private Transformer m_transform;
  private Logger      m_log = Logger.getLogger(MpmuTransform.class);

  public MpmuTransform()
  {
    try {
      // This sets a JVM-wide system property, so later TransformerFactory.newInstance() calls
      // elsewhere in the process also get this implementation.
      System.setProperty("javax.xml.transform.TransformerFactory",
        "com.hp.asd.mpmu.xml.trax4clark.TransformerFactoryImpl");
      TransformerFactory factory = TransformerFactory.newInstance();
      InputStream is = this.getClass().getResourceAsStream(XSLT_TRANSFORM);
      InputSource inputSource = new InputSource(is);
      // If loading or compiling fails, the catches below only log, and m_transform stays null.
      m_transform = factory.newTransformer(new SAXSource(inputSource));
    } catch (TransformerException te) {
      m_log.error("Unable to read resource '"+XSLT_TRANSFORM+"' as transform", te);
    } catch (Exception ex) {
      m_log.error("Exception caugth", ex);
    } // end try-catch block
  }

  public MpmuTransform(String transFile)
  {
    m_log.error("MpmuTransform (String filename) - Not Implemented.");
    try (FileInputStream fis = new FileInputStream(transFile)) {
      m_transform = TransformerFactory.newInstance().newTransformer(new StreamSource(fis));
    } catch (IOException ioe) {
      m_log.error("Unable to read file '"+transFile+"' as transform", ioe);
    } catch (TransformerException te) {
      m_log.error("Unable to read file '"+transFile+"' as transform", te);
    } // end try-catch block
  }

  public Document transform(Document main_doc)
  {
    Document doc = null;
    Document new_doc = null;
    try {
      new_doc = DOMUtils.newDocument();
      if (new_doc == null)
        m_log.debug("huh -- newDocument() failed");

      DOMResult result = new DOMResult(new_doc);

      if (m_transform != null) {
        // With no compiled stylesheet, the result keeps the empty new document, so root is null
        // and an empty document is returned.
        m_transform.transform(new DOMSource(main_doc), result);
      }

      // compute the aggregated property and state values
      doc = (Document)result.getNode();
      Element root = doc.getDocumentElement();
      if (root != null)
        aggregate(root);

    } catch (TransformerException te) {
      m_log.error("Error transforming marvel model", te);
      doc = null;
    } catch (Exception ex) {
      m_log.error("Error transforming marvel model", ex);
      doc = null;
    } // end try-catch block

    return doc;
  }

  private void aggregate(Element ele)
  {
    String tag = ele.getTagName();
    if (tag.equals("Property"))
    {
      String value = ele.getAttribute("value");
      // Example: children <v>3</v> and <v>x</v> give total 3, because unparsable text is skipped.
      // All child nodes are removed, including whitespace text nodes.
      if (value.startsWith("_sum_of"))
      {
        int total = 0;
        Node x = ele.getFirstChild();
        while (x != null)
        {
          if (x.getNodeType() == Node.ELEMENT_NODE)
          {
            Node y = x.getFirstChild();
            if (y != null && y.getNodeType() == Node.TEXT_NODE)
            {
              try {
                total += Integer.parseInt(y.getNodeValue());
              } catch (NumberFormatException nfe) { }
            }
          }
          Node tmp = x;
          // The next sibling is read before removeChild, because a removed node no longer links to
          // its former siblings.
          x = x.getNextSibling();
          // remove the child
          ele.removeChild(tmp);
        }
        // Only "Total Memory" gets a unit suffix, so a total of 512 becomes "512 MB".
        if ("Total Memory".equals(ele.getAttribute("name")))
        {
          StringBuffer sb = new StringBuffer();
          sb.append(Integer.toString(total));
          sb.append(" MB");
          ele.setAttribute("value", sb.toString());
        }
        else
        {
          ele.setAttribute("value", Integer.toString(total));
        }
      }
    }
    else if (tag.equals("State"))
    {
      String value = ele.getAttribute("value");
      // Unlike sums, the child elements stay in place. Example: children with severity "Warning"
      // and "Error" set the value to "Error". With no children the value is "Okay".
      if (value.startsWith("_worst_of"))
      {
        int worst = 0;
        Node x = ele.getFirstChild();
        while (x != null)
        {
          if (x.getNodeType() == Node.ELEMENT_NODE)
          {
            Element y = (Element)x;
            String severity = y.getAttribute("severity");
            if (severity != null)
            {
              int s = parseState(severity);
              if (s > worst)
                worst = s;
            }
          }
          x = x.getNextSibling();
        }
        ele.setAttribute("value", _state_text[worst]);
      }
    }
    else
    {
      // Only elements other than Property and State are descended into. Nested placeholders under
      // a Property or State are never visited.
      Node x = ele.getFirstChild();
      while (x != null)
      {
        if (x.getNodeType() == Node.ELEMENT_NODE)
        {
          aggregate((Element)x);
        }
        x = x.getNextSibling();
      }
    }
  }
  private int parseState(String state)
  {
    for (int i = 0 ; i < _state_text.length ; i++)
    {
      if (_state_text[i].equals(state))
        return i;
    }
    // An unrecognized or empty severity maps to 0 ("Okay"), so it can never raise the worst state.
    return 0;
  }
}
