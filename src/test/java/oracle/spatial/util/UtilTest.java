/*
 * Checks the static helpers of Util: turning text into numbers and lists, building an AWT shape
 * and bounding rectangle from flat x,y arrays, reading a whole file, opening JDBC connections and
 * building their URLs, reading database version banners, the geodetic SRID range and centering a
 * window. The connection test runs an H2 TCP server on a free port, which the stub OracleDriver
 * serves for thin URLs; the banner test fakes Connection and DatabaseMetaData with reflection
 * proxies so no database is needed.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

  @TempDir Path dir;

  static int freePort() throws Exception {
    // Port 0 makes the system pick an unused port; the socket closes on return so the server can
    // bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  void convertAndSplit() {
    // Commas, semicolons and spaces all separate numbers, and parsing stops at the first word that
    // is not a number, so the 5 after "x" is dropped.
    assertArrayEquals(new double[] {1, -2.5, 3, 4}, Util.convert(" 1,-2.5; 3 4 x 5"));
    assertNull(Util.convert("x 1 2"));
    // The empty field between the two commas is not kept.
    assertEquals(List.of("a", "b", "c"), Util.splitBy("a,,b,c", ","));
  }

  @Test
  void shapeAndMbr() {
    // Triangle (0,0), (4,1), (2,3); with true the path closes, giving move, two lines and a close.
    double[] ps = {0, 0, 4, 1, 2, 3};
    PathIterator it = Util.getShape(ps, true).getPathIterator(null);
    int[] segments = new int[4];
    for (int i = 0; i < 4; i++, it.next()) segments[i] = it.currentSegment(new double[6]);
    assertTrue(it.isDone());
    assertArrayEquals(new int[] {PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO, PathIterator.SEG_LINETO,
        PathIterator.SEG_CLOSE}, segments);
    // x spans 0 to 4 and y spans 0 to 3, so width 4 and height 3.
    assertEquals(new Rectangle2D.Double(0, 0, 4, 3), Util.mbr(ps));
  }

  @Test
  void readFileWholly() throws Exception {
    // An empty file gives null rather than an empty array.
    assertNull(Util.readFile(Files.createFile(dir.resolve("empty")).toString()));
    // Sizes below, at and above 4096 bytes; the last byte differs so a short or shifted read would
    // not match.
    for (int size : new int[] {100, 4096, 5000}) {
      byte[] data = new byte[size];
      Arrays.fill(data, (byte) 7);
      data[size - 1] = 9;
      Path f = Files.write(dir.resolve("f" + size), data);
      assertArrayEquals(data, Util.readFile(f.toString()));
    }
  }

  @Test
  void connectsThroughThinAndFallsBackFromOci() throws Exception {
    int port = freePort();
    // With -ifNotExists the server creates database ORCL under the temporary folder on first
    // connect.
    Server server = Server.createTcpServer("-tcpPort", "" + port, "-ifNotExists", "-baseDir", dir.toString()).start();
    try {
      // The stub driver refuses every oci8 URL, so a working connection for "oci8" shows that
      // connect falls back to thin.
      for (String driver : new String[] {"thin", "oci8"}) {
        Connection conn = Util.connect("localhost", "ORCL", "" + port, "scott", "tiger", driver, 0);
        assertFalse(conn.getAutoCommit());
        // DUAL is available because the stub driver opens H2 in Oracle mode.
        ResultSet rs = conn.createStatement().executeQuery("SELECT 6 * 7 FROM DUAL");
        rs.next();
        assertEquals(42, rs.getInt(1));
        assertEquals(Util.getJDBCDriverVersion(conn), Util.getDBVersion(conn));
        assertFalse(Util.isPre9i(conn));
        conn.close();
      }
    } finally {
      server.stop();
    }
    // Nothing listens on this port, so the connection fails and connect returns null instead of
    // throwing.
    assertNull(Util.connect("localhost", "ORCL", "" + freePort(), "scott", "tiger", "thin", 10));
  }

  @Test
  void connectionStrings() {
    // The driver name is matched regardless of case.
    assertEquals("jdbc:oracle:thin:@h:1521:ORCL", Util.getConnStr("THIN", "h", "1521", "ORCL"));
    assertEquals("jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = h)"
        + "(PORT = 1521)))(CONNECT_DATA = (SID = ORCL)))", Util.getConnStr("oci", "h", "1521", "ORCL"));
    // A "default" driver, or an empty host even with thin, yields the bare oci8 URL with no
    // descriptor.
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("default", "h", "1521", "ORCL"));
    assertEquals("jdbc:oracle:oci8:@", Util.getConnStr("thin", "", "1521", "ORCL"));
    // "kprb" and unknown driver names give no URL.
    assertNull(Util.getConnStr("kprb", "h", "1521", "ORCL"));
    assertNull(Util.getConnStr("other", "h", "1521", "ORCL"));
  }

  /** A connection whose database reports the version banner. */
  static Connection banner(String version) {
    // Every DatabaseMetaData call returns the banner and every Connection call returns that
    // metadata, so this only serves callers that ask the connection for metadata and read a string
    // from it.
    DatabaseMetaData meta = (DatabaseMetaData) Proxy.newProxyInstance(UtilTest.class.getClassLoader(),
        new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> version);
    return (Connection) Proxy.newProxyInstance(UtilTest.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (p, m, a) -> meta);
  }

  @Test
  void pre9iBanners() {
    assertTrue(Util.isPre9i(banner("Oracle8i Enterprise Edition Release 8.1.7.0.0")));
    assertTrue(Util.isPre9i(banner("Oracle7 Server Release 7.3.4.0.0")));
    assertFalse(Util.isPre9i(banner("Oracle9i Enterprise Edition Release 9.2.0.1.0")));
  }

  @Test
  void geodeticSrids() {
    // 1 to 32767 count as geodetic; 0 and 32768 are the boundaries just outside.
    assertFalse(Util.isGeodetic(0));
    assertTrue(Util.isGeodetic(1));
    assertTrue(Util.isGeodetic(32767));
    assertFalse(Util.isGeodetic(32768));
  }

  @Test
  void centersAWindow() {
    // Creating a Frame needs a display; in a headless JVM it throws HeadlessException.
    Frame frame = new Frame();
    frame.setSize(200, 100);
    Util.center(frame);
    java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Integer division: on a 1920x1080 screen the frame lands at x 860, y 490.
    assertEquals(new Rectangle((screen.width - 200) / 2, (screen.height - 100) / 2, 200, 100), frame.getBounds());
    frame.dispose();
  }
}
