// Stand-in for the database driver's STRUCT, written from its callers; the real driver is not
// part of this project. It carries the attributes of a database object, such as a geometry's.
package oracle.sql;

public class STRUCT
{
    private final Object[] attributes;

    /**
     * The real STRUCT is also built from a type descriptor and a connection.
     */
    public STRUCT( Object[] attributes )
    {
        this.attributes = attributes;
    }

    public Object[] getAttributes()
    {
        return attributes;
    }
}
