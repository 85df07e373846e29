package oracle.spatial.util;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 *  The root <code>Adapter</code> class to use for conversions between <code>BLOB</code>s and
 *  <code>CLOB</code>s with <code>STRUCT</code> objects.  WKB and WKT functionality is Oracle-
 *  specific and is only available to Java stored procedures working inside the database, 
 *  directly with <code>STRUCTS</code>.  The functionality should not be used for JDBC 
 *  applications that do not have <code>OracleConnection</code> objects.
 */
public class Adapters
{
    /** The <code>OracleConnection</code> object, set during initialization, and used
    in creating the <code>BLOB</code> and <code>CLOB</code> objects. */
    protected static final OracleConnection m_conn;    
    
    /**
     * The default connection URL only resolves inside a database session, as in a Java stored
     * procedure. Elsewhere the SQLException is swallowed and m_conn stays null, which the
     * STRUCT-to-LOB methods reject explicitly.
     */
    static
    {
        OracleConnection conn = null;

        try
        {
            conn = (OracleConnection) DriverManager.getConnection ("jdbc:default:connection:");
        }
        catch( SQLException e )
        {
        }

        // Assigned once, after the lookup, so the final field is set whether or not the connection
        // was obtained.
        m_conn    = conn;
    }
    
    /** An internal reference to the WKB adapter. */
    protected static final WKB      m_wkbAdapter = new WKB();
    
    /** An internal reference to the WKT adapter. */
    protected static final WKT      m_wktAdapter = new WKT();
    
    /**
     *  Converts a <code>BLOB</code> object to a <code>STRUCT</code> object, via an array of
     *  bytes.
     * @param wkb The Oracle <code>BLOB</code> object
     * @throws SQLException If a database error occurs
     * @return A <code>STRUCT</code> instance that represents a <code>JGeometry</code> object
     */
    public static STRUCT wkbToSTRUCT( BLOB wkb )
    throws SQLException
    {
        // The public wrappers turn GeometryExceptionWithContext into an unchecked exception
        // carrying only its string form. The validate methods call the internal versions directly
        // so they can keep the Oracle message and context.
        try
        {
            return wkbToSTRUCT2( wkb );
        }
        catch( GeometryExceptionWithContext e )
        {
            throw new RuntimeException( e.toString() );
        }        
    }

    /** An internal version of <code>wkbToSTRUCT()</code> that throws the
     *  <code>GeometryExceptionWithContext</code> instance. */
    protected static STRUCT wkbToSTRUCT2( BLOB wkb ) throws SQLException, GeometryExceptionWithContext
    {
        wkb.open( BLOB.MODE_READONLY );
        // LOB offsets are 1-based. The whole content is read into one array, whose size is bounded
        // by the int cast of the length.
        byte[] bytes = wkb.getBytes( 1, (int) wkb.length() );
        wkb.close();
        
        return m_wkbAdapter.toSTRUCT( bytes, m_conn );
    }

    /**
     *  Converts a <code>CLOB</code> object to a <code>STRUCT</code> object, via a string.
     * @param wkt The Oracle <code>CLOB</code> object
     * @throws SQLException If a database error occurs
     * @return A <code>STRUCT</code> instance that represents a <code>JGeometry</code> object
     */
    public static STRUCT wktToSTRUCT( CLOB wkt )
    throws SQLException
    {
        try
        {
            return wktToSTRUCT2( wkt );
        }
        catch( GeometryExceptionWithContext e )
        {
            throw new RuntimeException( e.toString() );
        }        
    }

    /** An internal version of <code>wktToSTRUCT()</code> that throws the
     *  <code>GeometryExceptionWithContext</code> instance. */
    protected static STRUCT wktToSTRUCT2( CLOB wkt ) throws SQLException, GeometryExceptionWithContext
    {
        wkt.open( CLOB.MODE_READONLY );
        // String.getBytes() encodes with the platform default charset.
        byte[] bytes = wkt.getSubString( 1, (int) wkt.length() ).getBytes();
        wkt.close();
        
        return m_wktAdapter.toSTRUCT( bytes, m_conn );
    }

    /**
     *  Converts a <code>String</code> object to a <code>STRUCT</code> object, via a string.
     * @param wkt The <code>String</code> object
     * @throws SQLException If a database error occurs
     * @return A <code>STRUCT</code> instance that represents a <code>JGeometry</code> object
     */
    public static STRUCT wktToSTRUCT( String wkt )
    throws SQLException
    {
        try
        {
            return wktToSTRUCT2( wkt );
        }
        catch( GeometryExceptionWithContext e )
        {
            throw new RuntimeException( e.toString() );
        }        
    }
    
    /** An internal version of <code>wktToSTRUCT()</code> that throws the
     *  <code>GeometryExceptionWithContext</code> instance. */
    protected static STRUCT wktToSTRUCT2( String wkt ) throws SQLException, GeometryExceptionWithContext
    {
        // Encoded with the platform default charset. A null string throws NullPointerException,
        // which validateWkt(String) reports as "FALSE".
        byte[] bytes = wkt.getBytes();
        return m_wktAdapter.toSTRUCT( bytes, m_conn );
    }

    /**
     * Converts a <code>STRUCT</code> object to a <code>BLOB</code> object.  Since the conversion to a WKB
     *  representation is only available from Java stored procedures, this method is only effective 
     *  when used from the server side within a Java stored procedure.
     * @param geom The <code>STRUCT</code> object
     * @throws SQLException If a database error occurs
     * @return A <code>BLOB</code> with the WKB representation of the object 
     */
    public static BLOB structToWkb( STRUCT geom )
    throws SQLException
    {
        try
        {
            return structToWkb2( geom );
        }
        catch( GeometryExceptionWithContext e )
        {
            throw new RuntimeException( e.toString() );
        }
    }

    /** An internal version of <code>structToWkb()</code> that throws the
     *  <code>GeometryExceptionWithContext</code> instance. */
    protected static BLOB structToWkb2( STRUCT geom ) throws SQLException, GeometryExceptionWithContext
    {
        // A null STRUCT maps to a null BLOB without needing a connection.
        if(geom == null)
        {
          return null;
        }
        else
        {
          if(m_conn == null)
              throw new RuntimeException("conn is null.");
          
          try
          {
              byte[] bytes = m_wkbAdapter.fromSTRUCT( geom );
              // The temporary BLOB is returned closed but never freed here, so ownership passes to
              // the caller.
              BLOB wkb = BLOB.createTemporary( m_conn, true, 10 );
              wkb.open( BLOB.MODE_READWRITE );
              OutputStream os = wkb.getBinaryOutputStream();
            
              // The stream is flushed and closed before the LOB itself is closed, so every byte is
              // written when the LOB is returned.
              os.write( bytes );
              os.flush();
              os.close();

              wkb.close();

              return wkb;
          }
          catch( IOException e )
          {
              throw new RuntimeException( e.toString() );
          }          
        }        
    }

    /**
     * Converts a <code>STRUCT</code> object to a <code>CLOB</code> object.  Since the conversion to a WKT
     *  representation is only available from Java stored procedures, this method is only effective 
     *  when used from the server side within a Java stored procedure.
     * @param geom The <code>STRUCT</code> object
     * @throws SQLException If a database error occurs
     * @return A <code>CLOB</code> with the WKT representation of the object 
     */
    public static CLOB structToWkt( STRUCT geom )
    throws SQLException
    {
        try
        {
            return structToWkt2( geom );
        }
        catch( GeometryExceptionWithContext e )
        {
            throw new RuntimeException( e.toString() );
        }
    }

    /** An internal version of <code>structToWkt()</code> that throws the
     *  <code>GeometryExceptionWithContext</code> instance. */
    protected static CLOB structToWkt2( STRUCT geom ) throws SQLException, GeometryExceptionWithContext
    {
        // A null STRUCT maps to a null CLOB without needing a connection.
        if(geom == null)
        {
            return null;
        }
        else
        {
            if(m_conn == null)
                throw new RuntimeException("conn is null.");
          
            try
            {
                byte[] bytes = m_wktAdapter.fromSTRUCT( geom );
                // As with the BLOB, the temporary CLOB is never freed here and belongs to the
                // caller.
                CLOB wkt = CLOB.createTemporary( m_conn, true, 10 );
                wkt.open( CLOB.MODE_READWRITE );
                // The WKT bytes are written through the ASCII stream, one byte per character.
                OutputStream os = wkt.getAsciiOutputStream();
            
                os.write( bytes );
                os.flush();
                os.close();

                wkt.close();

                return wkt;
            }
            catch( IOException e )
            {
                throw new RuntimeException( e.toString() );
            }
        }        
    }

    /**
     *  Determines whether the WKT data is valid or not.
     * @param wkt The geometry to check
     * @return A string describing the problem, or "TRUE" if there isn't one
     */
    public static String validateWkt(CLOB wkt)
    {
      // Three outcomes. "TRUE" means the text parsed. A geometry error gives its Oracle message
      // followed by its context. Any other exception, such as a database error or a null CLOB,
      // gives "FALSE".
      try
      {
        wktToSTRUCT2(wkt);
        return "TRUE";
      }
      catch(GeometryExceptionWithContext e)
      {
        return e.getOracleErrorMessage() + " " + e.getContext();
      }
      catch(Exception e)
      {
        return "FALSE";
      }
    }
    
    /**
     *  Determines whether the WKT data is valid or not.
     * @param wkt The geometry to check
     * @return A string describing the problem, or "TRUE" if there isn't one
     */
    public static String validateWkt(String wkt)
    {
      // Same three outcomes as the CLOB version. A null string gives "FALSE".
      try
      {
        wktToSTRUCT2(wkt);
        return "TRUE";
      }
      catch(GeometryExceptionWithContext e)
      {
        return e.getOracleErrorMessage() + " " + e.getContext();
      }
      catch(Exception e)
      {
        return "FALSE";
      }
    }
    
    /**
     *  Determines whether the WKB data is valid or not.
     * @param wkb The geometry to check
     * @return A string describing the problem, or "TRUE" if there isn't one
     */
    public static String validateWkb(BLOB wkb)
    {
      // Same three outcomes as validateWkt. A null BLOB or a database error gives "FALSE".
      try
      {
        wkbToSTRUCT2(wkb);
        return "TRUE";
      }
      catch(GeometryExceptionWithContext e)
      {
        return e.getOracleErrorMessage() + " " + e.getContext();
      }
      catch(Exception e)
      {
        return "FALSE";
      }
    }
    
}
