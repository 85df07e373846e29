// Stand-in for the database driver, written from its callers; the real driver and database are
// not part of this project, and H2 does the database's work. jdbc:oracle:thin:@HOST:PORT:SID
// reaches H2's TCP server at HOST:PORT (started with org.h2.tools.Server -tcp -tcpPort PORT
// -ifNotExists), database SID; jdbc:default:connection:, the session a Java stored procedure runs
// in, is an in-memory H2 database. No other URL is accepted, oci8 included, as on a machine
// without the native client.
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    private static final String THIN = "jdbc:oracle:thin:@";
    private static final String DEFAULT = "jdbc:default:connection:";

    /** Found through META-INF/services, a driver registers itself when its class is loaded. */
    static
    {
        try
        {
            DriverManager.registerDriver( new OracleDriver() );
        }
        catch( SQLException e )
        {
            throw new ExceptionInInitializerError( e );
        }
    }

    public Connection connect( String url, Properties info ) throws SQLException
    {
        String h2url;
        if( DEFAULT.equals( url ) )
            h2url = "jdbc:h2:mem:;MODE=Oracle";
        else if( url != null && url.startsWith( THIN ) )
        {
            String[] hostPortSid = url.substring( THIN.length() ).split( ":" );
            h2url = "jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/./" + hostPortSid[2]
                    + ";MODE=Oracle";
        }
        else
            return null;
        return wrap( new org.h2.Driver().connect( h2url, info ) );
    }

    /** The H2 connection as an oracle.jdbc.driver.OracleConnection that forwards every call to it. */
    private static Connection wrap( Connection h2 )
    {
        int[] prefetch = { 0 };
        return (Connection) Proxy.newProxyInstance(
            OracleDriver.class.getClassLoader(),
            new Class<?>[] { oracle.jdbc.driver.OracleConnection.class },
            ( proxy, method, args ) -> {
                if( method.getName().equals( "setDefaultRowPrefetch" ) )
                {
                    // Only recorded here and applied as the fetch size of Statements the
                    // connection returns afterwards, unlike the real driver, which prefetches rows
                    // itself.
                    prefetch[0] = (Integer) args[0];
                    return null;
                }
                try
                {
                    Object result = method.invoke( h2, args );
                    if( result instanceof Statement && prefetch[0] > 0 )
                        ( (Statement) result ).setFetchSize( prefetch[0] );
                    return result;
                }
                catch( InvocationTargetException e )
                {
                    throw e.getCause();
                }
            } );
    }

    public boolean acceptsURL( String url )
    {
        return url != null && ( url.equals( DEFAULT ) || url.startsWith( THIN ) );
    }

    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
    {
        // Always empty here; a real driver describes the connection properties it accepts.
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        // Fixed at 1.0 in this stub; the real driver reports its own release.
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
