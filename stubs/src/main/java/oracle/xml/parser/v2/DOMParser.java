// Stand-in for the XML parser, written from its callers; the real parser is not part of this
// project, and Xerces does the parsing. The documents it builds are XMLDocuments, whose elements
// are XMLElements: parse(...), then getDocument().
package oracle.xml.parser.v2;

public class DOMParser extends org.apache.xerces.parsers.DOMParser
{
    public DOMParser()
    {
        try
        {
            setProperty( "http://apache.org/xml/properties/dom/document-class-name",
                         XMLDocument.class.getName() );
            setFeature( "http://apache.org/xml/features/dom/defer-node-expansion", false );
        }
        catch( org.xml.sax.SAXException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
