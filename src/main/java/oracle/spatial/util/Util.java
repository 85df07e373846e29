/*
 * Static helpers with no state of their own. Coordinate text is parsed into flat arrays of
 * doubles, which getShape and mbr read as interleaved x,y pairs to build an AWT path and its
 * bounding rectangle. readFile loads a whole file into one byte array, chunk by chunk. connect
 * builds a JDBC URL through getConnStr, retries with the thin URL if the first attempt fails, and
 * returns the connection with autocommit off; the version helpers read that connection's metadata.
 */
package oracle.spatial.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class Util {

    public static double[] convert(String str) {
        int i = 0;
        // Half the string length plus one is an upper bound on the count: n numbers need at least
        // n characters plus n-1 separators, so "1,2" (length 3) gets room for 2 values.
        double[] coords = new double[str.length()/2 + 1];

        StreamTokenizer st = new StreamTokenizer(new StringReader(str.trim()));
        // Commas and semicolons act as whitespace, so "1,2;3 4" yields four numbers.
        st.whitespaceChars(',', ',');
        st.whitespaceChars(';', ';');

        try {
            // Reading stops at the first token that is not a number, end of input included, so
            // values after a word are dropped.
            while(st.nextToken() == StreamTokenizer.TT_NUMBER)
                coords[i++] = st.nval;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            st =  null;
        }

        // An empty or non-numeric string gives null rather than an empty array.
        if (i == 0) return null;

        // Copies into an exactly sized array so callers can treat its length as the ordinate
        // count.
        double[] r = new double[i];
        for (int j = 0; j < i; j ++)
            r[j] = coords[j];

        coords = null;
        return r;
    }

    public static ArrayList splitBy(String query, String delim) {
        StringTokenizer st = new StringTokenizer(query, delim);
        ArrayList res = new ArrayList();

        while (st.hasMoreTokens()) {
            res.add(st.nextToken());
        }
        return res;
    }

    /**
     * Reads ps as x0,y0,x1,y1,...; an odd trailing value is ignored and at least two entries are
     * needed. Values are narrowed to float, and the even-odd rule makes overlapping enclosed areas
     * unfilled.
     */
    public static Shape getShape(double[] ps, boolean isClosed) {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.moveTo((float) ps[0], (float) ps[1]);
        for (int i = 1; i < ps.length/2; i ++) {
            gp.lineTo((float) ps[i*2], (float) ps[i*2+1]);
        }
        if (isClosed) gp.closePath();
        return gp;
    }

    /**
     * Starts from the first point and widens with each later one; for 1,5,3,2 the result has x 1,
     * y 2, width 2, height 3.
     */
    public static Rectangle2D.Double mbr(double[] ps) {
        double minx = ps[0], maxx = ps[0], miny = ps[1], maxy = ps[1];
        for (int i = 1; i < ps.length/2; i ++) {
            if (minx > ps[i*2]) minx = ps[i*2];
            if (maxx < ps[i*2]) maxx = ps[i*2];
            if (miny > ps[i*2+1]) miny = ps[i*2+1];
            if (maxy < ps[i*2+1]) maxy = ps[i*2+1];
        }
        return new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
    }

    public static byte[] readFile(String fileName) throws IOException {
        final int LENGTH = 2048;
        Vector v = new Vector(32);
        byte[] b = new byte[LENGTH];
        int r, temp = 0, cnt = 0, i = 0;
        byte[] res = null;

        FileInputStream fis = new FileInputStream(fileName);

        // Each full 2048-byte read is kept and a fresh buffer allocated; the loop ends at the
        // first read returning a different count, which is left in r as the tail length.
        while ((r = fis.read(b)) == LENGTH) {
            v.addElement(b);
            b = new byte[LENGTH]; // increment buffer
            cnt++;
        }

        fis.close();
        // A read of -1 with no full chunk before it means the file was empty, which returns null
        // rather than an empty array.
        if (r <= 0) {
            if (cnt == 0) return null;
            // file length is a multiple of the buffer size
            r = 0;
        }

        // For a 5000-byte file two chunks are stored and r is 904, giving 2*2048+904 bytes.
        res = new byte[cnt * LENGTH + r];

        while (i < v.size()) {
            System.arraycopy(v.elementAt(i), 0,
                             res, temp, LENGTH);
            i++;
            temp += LENGTH;
        }
        // copy last read array
        System.arraycopy(b, 0, res, temp, r);

        return res;
    }

    // connection
    public static Connection connect(String host, String sid,
                                     String port, String user,
                                     String password,
                                     String driver, int prefetch) {
        String jdbcString = getConnStr(driver, host, port, sid);
        Connection conn = null;
        // A prefetch of zero or less becomes 32 rows.
        if (prefetch <= 0) prefetch = 32; // default setting

        try {
            // The Oracle driver is registered only when DriverManager has no drivers at all.
            if (!(DriverManager.getDrivers().hasMoreElements())) {
                DriverManager.registerDriver (new OracleDriver());
            }
            conn = DriverManager.getConnection(jdbcString, user, password);
            ((OracleConnection) conn).setDefaultRowPrefetch(prefetch);
        } catch (SQLException sqle) {    // fall back to the thin driver
            // Any SQLException retries once with the thin URL built from the same host, port and
            // sid; a second failure returns null.
            sqle.printStackTrace(System.err);
            System.err.println("[Util] connecting to database using jdbc thin driver...");
            jdbcString = getConnStr("thin", host, port, sid);
            try {
                if (!(DriverManager.getDrivers().hasMoreElements())) {
                    DriverManager.registerDriver (new OracleDriver());
                }
                conn = DriverManager.getConnection(jdbcString, user, password);
                ((OracleConnection) conn).setDefaultRowPrefetch(prefetch);
            } catch (SQLException sqle1) {
                sqle1.printStackTrace();
                return null;
            }
        } catch (Error err) {
            // A thrown Error, not only an SQLException, takes the same thin-driver retry.
            err.printStackTrace(System.err);
            System.err.println("[Util] connecting to database using jdbc thin driver...");
            jdbcString = getConnStr("thin", host, port, sid);
            try {
                if (!(DriverManager.getDrivers().hasMoreElements())) {
                    DriverManager.registerDriver (new OracleDriver());
                }
                conn = DriverManager.getConnection(jdbcString, user, password);
                ((OracleConnection) conn).setDefaultRowPrefetch(prefetch);
            } catch (SQLException sqle1) {
                sqle1.printStackTrace();
                return null;
            }
        }

        try {
            // Callers must commit their own work; a failure to switch autocommit off is ignored
            // and the connection is still returned.
            conn.setAutoCommit(false);
        } catch (SQLException sqle) {}

        return conn;
    }

    // get the jdbc driver version
    public static String getJDBCDriverVersion(Connection conn) {
        DatabaseMetaData dmd = null;
        try {
            // Returns null when the metadata cannot be read; getDBVersion below works the same
            // way.
            dmd = conn.getMetaData();
            return dmd.getDriverVersion();
        } catch (SQLException sqle) {
            sqle.printStackTrace(System.err);
            return null;
        }
    }

    // get the oracle database version
    public static String getDBVersion(Connection conn) {
        DatabaseMetaData dmd = null;
        try {
            dmd = conn.getMetaData();
            return dmd.getDatabaseProductVersion();
        } catch (SQLException sqle) {
            sqle.printStackTrace(System.err);
            return null;
        }
    }

    // helper to determine if db is older than 9i
    public static boolean isPre9i(Connection conn) {
        String v = Util.getDBVersion(conn);
        // The check matches on the version banner text. Any banner naming none of these versions
        // counts as not older, and so does a version that could not be read.
        if (v == null) return false;
        if (v.indexOf("Oracle8i") >= 0) return true;
        if (v.indexOf("Oracle9i") >= 0) return false;
        if (v.indexOf("Oracle7") >= 0) return true;
        return false;
    }

    // true if passed srid indicates a geodetic (lat/long) datum
    public static boolean isGeodetic(int srid) {
        // Any SRID from 1 through 32767 counts as geodetic; zero, negatives and 32768 or more do
        // not.
        return((srid > 0) && (srid < 32768));
    }

    // helper routine to generate proper jdbc connection string
    public static String getConnStr(String driver, String host, String port, String sid) {
        // A missing or empty host, port or sid, or a null driver, yields the bare local OCI URL
        // whatever driver was asked for.
        if ((host == null) || (host.length() == 0) ||
                  (port == null) || (port.length() == 0) ||
                  (sid == null) || (sid.length() == 0) ||
                  (driver == null)) { // use local database with defaults
            return "jdbc:oracle:oci8:@";
        }
        else if (driver.equalsIgnoreCase("default")) {
            return "jdbc:oracle:oci8:@";
        }
        else if (driver.equalsIgnoreCase("thin")) {
            // Host h, port 1521 and sid orcl give jdbc:oracle:thin:@h:1521:orcl.
            return("jdbc:oracle:thin:@" + host + ":" + port + ":" + sid);
        }
        else if (driver.equalsIgnoreCase("oci8") || driver.equalsIgnoreCase("oci")) {
            // For OCI the host, port and sid go into an inline connect descriptor instead of the
            // host:port:sid form.
            return ("jdbc:oracle:oci8:@" +
                    "(DESCRIPTION = " +
                    "(ADDRESS_LIST = " +
                    "(ADDRESS = (PROTOCOL = TCP)" +
                    "(HOST = " + host + ")" +
                    "(PORT = " + port + ")))" +
                    "(CONNECT_DATA = " +
                    "(SID = " + sid + ")))"
                    );
        }
        else if (driver.equalsIgnoreCase("kprb")){
            // Driver names other than default, thin, oci8 and oci, kprb included, get null.
            return null;
        }
        else {
            return null;
        }
    } /* getConnStr */

    /**
     * Uses the component's current size, so it should be sized before centering; one larger than
     * the default screen gets a negative origin.
     */
    public static void center(Component c) {
    Dimension screenSize =
      Toolkit.getDefaultToolkit().getScreenSize();
    Dimension windowSize = c.getSize();
    c.setLocation((screenSize.width - windowSize.width) / 2,
  		      (screenSize.height - windowSize.height) / 2);
    }

    static void which(String text) {
    }
}
