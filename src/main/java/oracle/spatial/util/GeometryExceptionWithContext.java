/*
 * A checked exception that carries a context string beside the message. toString joins the two
 * with one space, giving text such as "')' expected at character 23: ''".
 */
package oracle.spatial.util;

/**
 * A geometry that could not be read or written as WKT or WKB: what is wrong, and where in the
 * input it was found.
 */
public class GeometryExceptionWithContext extends Exception
{
    /**
     * A null context is printed as "null" by toString.
     */
    protected final String m_context;

    public GeometryExceptionWithContext( String message, String context )
    {
        super( message );
        m_context = context;
    }

    /** What is wrong with the geometry. */
    public String getOracleErrorMessage()
    {
        return getMessage();
    }

    /** Where in the input the fault was found, such as a text or byte offset. */
    public String getContext()
    {
        return m_context;
    }

    public String toString()
    {
        return getOracleErrorMessage() + " " + getContext();
    }
}
