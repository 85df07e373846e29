// Stand-in for the XML parser's document class, written from its callers; the real parser is not
// part of this project, and Xerces does the parsing. Every element it creates is an XMLElement.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl
{
    /** The form the parser creates its elements through. */
    public Element createElementNS( String namespaceURI, String qualifiedName, String localName )
        throws DOMException
    {
        return new XMLElement( this, namespaceURI, qualifiedName, localName );
    }
}
