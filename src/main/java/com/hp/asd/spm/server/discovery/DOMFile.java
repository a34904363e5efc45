package com.hp.asd.spm.server.discovery;

import com.hp.asd.util.common.DOMWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOMFile is a java.io.File that can read and write
 * the file using DOM formatted XML data. DOMFile allows
 * a file on disk to be synchronized to/from the in-memory
 * instance of the Document. The synchronizeFromFile method
 * will cause DOMFile to re-read the Document instance from the file
 * if the file is newer than the DOMFile's last read time.
 *
 * Note: When synchronizeFromFile is called, it will detect the fact that
 * the file has been modified and re-read the file. However, other 
 * files that were previously read by this DOMFile instance if/when 
 * DOMFile was subclassed in such a fashion that its document 
 * contains references to other files, then those other files will
 * not be checked for changes nor re-read.
 * 
 */
public class DOMFile extends File implements ErrorHandler
{
    private static Logger m_log = Logger.getLogger(DOMFile.class);

    // m_entityMap is a map of system ids to the Files used
    // to resolve those references.
    private static Map m_entityMap = new HashMap();

    /**
     * A successful parse sets both fields and any failed parse resets them to false and 0.
     * m_whenParsed holds the file's lastModified value taken before the parse, not the time of the
     * parse.
     */
    protected boolean m_isParsed = false;
    protected long m_whenParsed = 0;
    protected Document m_doc = null;

    /**
     * Each instance builds its own factory in _init, so changes made through
     * getDocumentBuilderFactory affect only this DOMFile and take effect at the next read.
     */
    protected DocumentBuilderFactory m_factory = null;

    /**
     * Create a DOMFile instance with the given parameters.
     * 
     * @param pathname the path of the file.
     */
    public DOMFile(String pathname) {
        super(pathname);
        _init();
    }

    /**
     * Create a DOMFile instance with the given parameters.
     * 
     * @param parent an abstract pathname naming the directory containing
     * the child file.
     * @param child the path of the file relative to the parent. 
     */
    public DOMFile(String parent, String child) {
        super(parent, child);
        _init();
    }

    /**
     * Create a DOMFile instance with the given parameters.
     * 
     * @param parent the abstract path naming the directory containing
     * the child file.
     * @param child the path of the file relative to the parent. 
     */
    public DOMFile(File parent, String child) {
        super(parent, child);
        _init();
    }

    /**
     * setEntityMap can be called by a client to set an entity map
     * of system ids to the files used to resolve them.
     * 
     * @param newmap the Map used to look up IDs for resolveEntity().
     */
    static public void setEntityMap(Map newmap) {
        // The map is static, so replacing it changes the lookup used by every DOMFile instance.
        m_entityMap = newmap;
    }

    /**
     * Retrieve the entity map used to resolve system IDs.
     * 
     * @return the current entity map, can be null if set to null.
     * @see #setEntityMap
     */
    static public Map getEntityMap() {
        return m_entityMap;
    }

    /**
     * resolveEntity can be called by Document readers
     * to resolve file paths to their file data.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource inputSource = null;

        System.out.println("DOMFile: public " + publicId + " system " + systemId);

        // see if we have anything in our entityMap to handle this request.

        Object entity = m_entityMap.get(systemId);

        // Only File values produce an input source. A missing key, a value of any other type, or a
        // file that cannot be opened all return null.
        if (entity != null) {
            if (entity instanceof File) {
                try {
                    FileReader fileReader = new FileReader((File)entity);
                    inputSource = new InputSource(fileReader);
                    System.out.println("DOMFile: created input source");
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace(System.err);
                    inputSource = null;
                } catch (IOException ioe) {
                    ioe.printStackTrace(System.err);
                    inputSource = null;
                }
            }
        }

        return (inputSource);
    }

    /**
     * warning is a callback interface that Document readers can use
     * to report warnings while reading XML documents using this object
     * as an ErrorHandler.
     * 
     * @see ErrorHandler#warning
     */
    public void warning(SAXParseException exception) {
        String errorString = makeErrorString("Warning", exception);
        System.err.println(errorString);
    }

    /**
     * error is a callback interface that Document readers can use
     * to report errors while reading XML documents using this object
     * as an ErrorHandler.
     * 
     * @see ErrorHandler#error
     */
    public void error(SAXParseException exception) {
        String errorString = makeErrorString("Error", exception);
        System.err.println(errorString);
    }

    /**
     * fatalError is a callback interface that Document readers can use
     * to report fatal errors while reading XML documents using this object
     * as an ErrorHandler.
     * 
     * @see ErrorHandler#fatalError
     */
    public void fatalError(SAXParseException exception) {
        String errorString = makeErrorString("fatalError", exception);
        System.err.println(errorString);
    }

    /**
     * This helper method builds an error message for use with the
     * Error Handler methods of this object.
     * 
     * @param errorType a String identifying the error type
     * @param exception the parse exception being reported
     */
    private String makeErrorString(String errorType, SAXParseException exception) {
        // For example: "Error at line 12 of data/map.xml:\n  message". The path is always this
        // file's, even when the problem lies in an entity.
        StringBuffer errorString = new StringBuffer(errorType);
        errorString.append(" at line ");
        errorString.append(exception.getLineNumber());
        errorString.append(" of ");
        errorString.append(this.getPath());
        errorString.append(":\n  ");
        errorString.append(exception.getMessage());
        return errorString.toString();
    }

    /**
     * initializes the DocumentBuilderFactory with default values.
     */
    private void _init() {
        // allows the parser to coalesce all text data into one
        // chunk.  ie: handles the CDATA SEC rules for us.
        m_factory = DocumentBuilderFactory.newInstance();
        m_factory.setCoalescing(true);
        // Whitespace-only text nodes are kept. Validation is off, so no DTD marks any whitespace
        // as ignorable.
        m_factory.setIgnoringElementContentWhitespace(false);
        m_factory.setNamespaceAware(true);
        m_factory.setValidating(false);
        // do not load external entities while parsing
        try {
            // If the first setFeature throws, the second is skipped too, and the factory keeps its
            // default for both.
            m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException pcex) {
        }
    }

    /**
     * Getter for the DocumentBuilderFactory to allow this
     * instance to be configured. Note that not all parsers will support
     * such capabilities.
     * 
     * @return the current DocumentBuilderFactory for this object
     */
    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return m_factory;
    }

    /**
     * Synchronize the in memory copy of the DOM document to the file that
     * backs this DOMFile instance.
     *
     * @return true if the file was written, false if writing it failed.
     */
    public boolean synchronizeToFile() {
        DOMWriter domWriter = null;
        FileWriter fileWriter = null;

        try {
            if (this.exists() == false) {
                this.createNewFile();
            }

            // Writing does not update m_whenParsed. Afterwards isSynchronized reports false, and
            // the next synchronizeFromFile re-reads what was just written.
            domWriter = new DOMWriter();
            fileWriter = new FileWriter(this);

            domWriter.setOutput(fileWriter);

            domWriter.write(m_doc);
            fileWriter.close();
            return true;

        } catch (IOException ioex) {
            m_log.error("cannot write " + this.getPath(), ioex);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioex) {
                }
            }
        }
        return false;
    }

    /**
     * Synchronize the in memory copy of the DOM document from the file that
     * backs this DOMFile instance. This method may or may not re-read
     * the file, depending on if the file has changed since the last time
     * the file was last read.
     * 
     * Note: that this method *may* be expensive because it checks the last
     * modified time of the file and if it has changed it will cause the 
     * file contents to be re-read from disk and the in-memory object
     * re-created. This *may* be an expensive operation in terms of performance.
     * 
     * @return true if the file was read, false if it was not re-read.
     */
    public boolean synchronizeFromFile() {
        DocumentBuilder builder = null;
        // The time is sampled once, before parsing, and stored on success. If the file changes
        // during the parse, the next call sees a different time and reads again.
        long lastModified = this.lastModified();
        boolean willReadFile = true;

        // basically we already have a parsed file and the last modified
        // time matches when we last read the file so we are in sync.

        if ((m_isParsed == true) && (m_whenParsed == lastModified)) {
            willReadFile = false;
        }

        if (m_log.isDebugEnabled()) {
            m_log.debug("DOMFile.synchronizedFromFile lastModified = " + lastModified);
            m_log.debug("DOMFile.synchronizedFromFile lastModified = " + new Date(lastModified));
            m_log.debug("DOMFile.synchronizedFromFile m_whenParsed = " + new Date(m_whenParsed));
            m_log.debug("DOMFile.synchronizedFromFile willeadFile  = " + willReadFile);
        }

        // only re-parse the file if the file's last modified time is not
        // the same as our last read time.

        if (willReadFile == true) {

            try {
                builder = m_factory.newDocumentBuilder();
                builder.setErrorHandler(this);
                // A new builder is made for each read so that factory changes apply. Parse
                // problems are reported through this object's handler methods.
                m_doc = builder.parse(this);

                m_isParsed = true;
                m_whenParsed = lastModified;
            } catch (ParserConfigurationException pcex) {
                System.err.println("Caught: " + pcex.toString());
                pcex.printStackTrace(System.err);
                // After any failure the document is dropped, so getDocument returns null until a
                // later read succeeds.
                m_isParsed = false;
                m_whenParsed = 0;
                m_doc = null;
                willReadFile = false;
            } catch (SAXException saxex) {
                System.err.println("Caught: " + saxex.toString());
                saxex.printStackTrace(System.err);
                m_isParsed = false;
                m_whenParsed = 0;
                m_doc = null;
                willReadFile = false;
            } catch (IOException ioex) {
                System.err.println("Caught: " + ioex.toString());
                ioex.printStackTrace(System.err);
                m_isParsed = false;
                m_whenParsed = 0;
                m_doc = null;
                willReadFile = false;
            }
        }

        // false covers both "unchanged" and "read failed". Use getDocument or isSynchronized to
        // tell them apart.
        return willReadFile;
    }

    /**
     * Getter for the Document instance for this DOMFile
     * 
     * @return the current Document instance for this File.
     */
    public Document getDocument() {
        return m_doc;
    }

    /**
     * Setter for the Document instance for this DOMFile
     *
     * @param doc the Document to hold in memory
     */
    public void setDocument(Document doc) {
        // The parse state is left as it is. The next synchronizeFromFile replaces this document if
        // the file has changed or was never parsed.
        m_doc = doc;
    }

    /**
     * Tell if the contents of the DOM document for this File are
     * in-sync with the file's last-modified time.
     * 
     * @return true if the Document is synchronized with the file, false otherwise.
     */
    public boolean isSynchronized() {
        // Same test synchronizeFromFile uses to skip a read. The file itself is not read here.
        return (m_isParsed == true) && (m_whenParsed == this.lastModified());
    }
}
