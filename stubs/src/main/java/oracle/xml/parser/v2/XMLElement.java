// Stand-in for the XML parser's element class, written from its callers; the real parser is not
// part of this project, and Xerces does the parsing. XMLDocument creates these.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

public class XMLElement extends ElementNSImpl
{
    protected XMLElement( CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName )
    {
        super( owner, namespaceURI, qualifiedName, localName );
    }
}
