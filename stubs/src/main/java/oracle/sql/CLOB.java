// Stand-in for the database driver's CLOB, written from its callers; the real driver is not part
// of this project. A temporary character LOB of ASCII text held in memory; positions are 1-based.
package oracle.sql;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB
{
    public static final int MODE_READONLY = BLOB.MODE_READONLY;
    public static final int MODE_READWRITE = BLOB.MODE_READWRITE;

    private final BLOB bytes = new BLOB();

    public static CLOB createTemporary( Connection conn, boolean cache, int duration )
    {
        // Connection, cache and duration are ignored; the real driver allocates the temporary LOB
        // in the database.
        return new CLOB();
    }

    public void open( int mode ) throws SQLException
    {
        bytes.open( mode );
    }

    public void close() throws SQLException
    {
        bytes.close();
    }

    public long length() throws SQLException
    {
        return bytes.length();
    }

    public String getSubString( long pos, int length ) throws SQLException
    {
        return new String( bytes.getBytes( pos, length ), StandardCharsets.US_ASCII );
    }

    /** A stream that writes the text anew, one byte per character; the LOB must be open to write. */
    public OutputStream getAsciiOutputStream() throws SQLException
    {
        return bytes.getBinaryOutputStream();
    }
}
