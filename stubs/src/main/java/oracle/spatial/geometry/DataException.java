// Stand-in for the geometry library's DataException, written from its callers in
// oracle.spatial.util; the real library is not part of this project.
package oracle.spatial.geometry;

/** A geometry that the input does not describe. */
public class DataException extends Exception
{
    public DataException( String message )
    {
        super( message );
    }
}
