/* Stand-in for the MPMU TrAX adapter (com.hp.asd.mpmu.xml.trax4clark): a TransformerFactory that
 * hands every call on to the JDK's built-in XSLT processor. MpmuTransform names this class in the
 * JVM-wide system property javax.xml.transform.TransformerFactory, so the delegate is taken from
 * TransformerFactory.newDefaultInstance() (Java 9+), which ignores that property; going through
 * newInstance() would instantiate this class again without end. */
package com.hp.asd.mpmu.xml.trax4clark;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

/**
 * Extends SAXTransformerFactory because the built-in factory is one and says so through
 * getFeature(SAXTransformerFactory.FEATURE), which is passed on unchanged.
 */
public class TransformerFactoryImpl extends SAXTransformerFactory
{
    private final SAXTransformerFactory m_delegate =
        (SAXTransformerFactory) TransformerFactory.newDefaultInstance();

    public TransformerFactoryImpl()
    {
    }

    public Transformer newTransformer(Source source) throws TransformerConfigurationException
    {
        return m_delegate.newTransformer(source);
    }

    public Transformer newTransformer() throws TransformerConfigurationException
    {
        return m_delegate.newTransformer();
    }

    public Templates newTemplates(Source source) throws TransformerConfigurationException
    {
        return m_delegate.newTemplates(source);
    }

    public Source getAssociatedStylesheet(Source source, String media, String title,
                                          String charset) throws TransformerConfigurationException
    {
        return m_delegate.getAssociatedStylesheet(source, media, title, charset);
    }

    public void setURIResolver(URIResolver resolver)
    {
        m_delegate.setURIResolver(resolver);
    }

    public URIResolver getURIResolver()
    {
        return m_delegate.getURIResolver();
    }

    public void setFeature(String name, boolean value) throws TransformerConfigurationException
    {
        m_delegate.setFeature(name, value);
    }

    public boolean getFeature(String name)
    {
        return m_delegate.getFeature(name);
    }

    public void setAttribute(String name, Object value)
    {
        m_delegate.setAttribute(name, value);
    }

    public Object getAttribute(String name)
    {
        return m_delegate.getAttribute(name);
    }

    public void setErrorListener(ErrorListener listener)
    {
        m_delegate.setErrorListener(listener);
    }

    public ErrorListener getErrorListener()
    {
        return m_delegate.getErrorListener();
    }

    public TransformerHandler newTransformerHandler(Source src)
        throws TransformerConfigurationException
    {
        return m_delegate.newTransformerHandler(src);
    }

    public TransformerHandler newTransformerHandler(Templates templates)
        throws TransformerConfigurationException
    {
        return m_delegate.newTransformerHandler(templates);
    }

    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException
    {
        return m_delegate.newTransformerHandler();
    }

    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException
    {
        return m_delegate.newTemplatesHandler();
    }

    public XMLFilter newXMLFilter(Source src) throws TransformerConfigurationException
    {
        return m_delegate.newXMLFilter(src);
    }

    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException
    {
        return m_delegate.newXMLFilter(templates);
    }
}
