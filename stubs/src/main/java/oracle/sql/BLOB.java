// Stand-in for the database driver's BLOB, written from its callers; the real driver is not part
// of this project. A temporary binary LOB held in memory; positions are 1-based.
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB
{
    public static final int MODE_READONLY = 0;
    public static final int MODE_READWRITE = 1;

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private int mode = -1;

    public static BLOB createTemporary( Connection conn, boolean cache, int duration )
    {
        // Connection, cache and duration are ignored; the real driver allocates the temporary LOB
        // in the database session.
        return new BLOB();
    }

    public void open( int mode ) throws SQLException
    {
        this.mode = mode;
    }

    public void close() throws SQLException
    {
        mode = -1;
    }

    public long length() throws SQLException
    {
        return content.size();
    }

    public byte[] getBytes( long pos, int length ) throws SQLException
    {
        return Arrays.copyOfRange( content.toByteArray(), (int) pos - 1, (int) pos - 1 + length );
    }

    /** A stream that writes the LOB anew from its first byte; the LOB must be open to write. */
    public OutputStream getBinaryOutputStream() throws SQLException
    {
        if( mode != MODE_READWRITE )
            throw new SQLException( "LOB is not open for writing" );
        content.reset();
        return content;
    }
}
