// Stand-in for the database driver's connection interface, written from its callers; the real
// driver is not part of this project.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
    /** How many rows a query fetches at a time, for statements made after the call. */
    void setDefaultRowPrefetch( int rows ) throws SQLException;
}
