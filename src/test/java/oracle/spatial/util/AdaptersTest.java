/*
 * Runs the Adapters entry points end to end: text and binary round trips for every geometry type,
 * writing geometries of the kinds GML and shapefiles give, reading WKB of either byte order, and
 * the messages that validation and parsing report. The helpers convert LOBs to strings and byte
 * arrays and back, reading from position 1 because LOB offsets are 1-based.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import org.junit.jupiter.api.Test;

class AdaptersTest {

  static String text(CLOB clob) throws Exception {
    return clob.getSubString(1, (int) clob.length());
  }

  static byte[] bytes(BLOB blob) throws Exception {
    return blob.getBytes(1, (int) blob.length());
  }

  /**
   * Wraps raw bytes in a temporary BLOB, so the Adapters methods that take BLOBs can be fed
   * hand-built WKB.
   */
  static BLOB blob(byte[] bytes) throws Exception {
    BLOB blob = BLOB.createTemporary(null, true, 10);
    blob.open(BLOB.MODE_READWRITE);
    blob.getBinaryOutputStream().write(bytes);
    blob.close();
    return blob;
  }

  @Test
  void everyTypeGoesThroughWktAndWkb() throws Exception {
    // Each text is in exactly the form write produces: upper-case keywords, ", " between items and
    // whole numbers without a fraction. The chain of text, STRUCT, WKB, STRUCT and text must give
    // each one back unchanged.
    String[] wkts = {
      "POINT (1 2)",
      "POINT (1.5 2 -3)",
      "LINESTRING (0 0, 1 1, 2 0)",
      "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))",
      "MULTIPOINT ((1 2), (3 4))",
      "MULTILINESTRING ((0 0, 1 1), (5 5, 6 6, 7 5))",
      "MULTIPOLYGON (((0 0, 10 0, 10 10, 0 0)), ((20 20, 30 20, 30 30, 20 20), (22 22, 24 24, 24 22, 22 22)))",
      "GEOMETRYCOLLECTION (POINT (7 8), MULTIPOINT ((1 2), (3 4)), LINESTRING (0 0, 1 1), "
          + "POLYGON ((0 0, 10 0, 10 10, 0 0)))",
    };
    for (String wkt : wkts) {
      STRUCT fromText = Adapters.wktToSTRUCT(wkt);
      STRUCT fromBinary = Adapters.wkbToSTRUCT(Adapters.structToWkb(fromText));
      assertEquals(wkt, text(Adapters.structToWkt(fromBinary)));
    }
    // Bare multipoint members are accepted and come back parenthesised, and the CLOB overload
    // reads the written text back.
    CLOB clob = Adapters.structToWkt(Adapters.wktToSTRUCT("multipoint(1 2,3 4)"));
    assertEquals("MULTIPOINT ((1 2), (3 4))", text(Adapters.structToWkt(Adapters.wktToSTRUCT(clob))));
    JGeometry point3d = JGeometry.load(Adapters.wktToSTRUCT("POINT (1.5 2 -3)"));
    assertArrayEquals(new double[] {1.5, 2, -3}, point3d.getPoint());
    // A null STRUCT gives a null LOB rather than an exception.
    assertNull(Adapters.structToWkt(null));
    assertNull(Adapters.structToWkb(null));
  }

  @Test
  void geometriesOfGmlAndShapefilesAreWritten() throws Exception {
    // a rectangle (a GML Box) is written as a closed ring; a point-form point as a point
    STRUCT box = JGeometry.store(new JGeometry(2, 1, 5, 4, 0), null);
    // JGeometry(2, 1, 5, 4, 0) is the rectangle with corners (2,1) and (5,4), expanded by
    // rectangleRing from the first corner.
    assertEquals("POLYGON ((2 1, 5 1, 5 4, 2 4, 2 1))", text(Adapters.structToWkt(box)));
    STRUCT point = JGeometry.store(JGeometry.createPoint(new double[] {3, 4}, 2, 0), null);
    assertEquals("POINT (3 4)", text(Adapters.structToWkt(point)));
    STRUCT arc = JGeometry.store(new JGeometry(2002, 0, new int[] {1, 2, 2}, new double[] {0, 0, 1, 1, 2, 0}), null);
    // Element info {1, 2, 2} is a line of interpretation 2, which members rejects. The failure
    // reaches the caller as a RuntimeException carrying the toString text.
    RuntimeException e = assertThrows(RuntimeException.class, () -> Adapters.structToWkb(arc));
    assertEquals("Element type 2 with interpretation 2 has no WKT or WKB form at element 1", e.getMessage());
  }

  @Test
  void wkbOfEitherByteOrderIsRead() throws Exception {
    // 21 bytes hold the order byte, type 1 and two doubles; written back, they must match byte for
    // byte, since output is big-endian too.
    byte[] big = ByteBuffer.allocate(21).put((byte) 0).putInt(1).putDouble(1).putDouble(2).array();
    // 41 bytes: 1 order byte, 4 for the type, 4 for the count and 4 doubles of 8 bytes.
    byte[] little = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(2).putInt(2)
        .putDouble(1).putDouble(2).putDouble(3).putDouble(4).array();
    assertArrayEquals(big, bytes(Adapters.structToWkb(Adapters.wkbToSTRUCT(blob(big)))));
    assertEquals("LINESTRING (1 2, 3 4)", text(Adapters.structToWkt(Adapters.wkbToSTRUCT(blob(little)))));
  }

  @Test
  void validateReportsWhatAndWhere() throws Exception {
    assertEquals("TRUE", Adapters.validateWkt("Polygon ((0 0, 1 0, 1 1, 0 0))"));
    assertEquals("')' expected at character 23: ''", Adapters.validateWkt("LINESTRING (0 0, 1 1  "));
    assertEquals("Unknown geometry type 'CIRCLE' at character 1: 'CIRCLE (0 0, 1)'",
        Adapters.validateWkt("CIRCLE (0 0, 1)"));
    assertEquals("A coordinate of 3 numbers among coordinates of 2 at character 18: '1 1 1)'",
        Adapters.validateWkt("LINESTRING (0 0, 1 1 1)"));
    assertEquals("Text after the end of the geometry at character 13: 'x'", Adapters.validateWkt("POINT (1 2) x"));
    // Null input gives FALSE instead of an exception, for text and bytes alike.
    assertEquals("FALSE", Adapters.validateWkt((String) null));
    CLOB clob = Adapters.structToWkt(Adapters.wktToSTRUCT("POINT (1 2)"));
    assertEquals("TRUE", Adapters.validateWkt(clob));

    byte[] wkb = bytes(Adapters.structToWkb(Adapters.wktToSTRUCT("LINESTRING (0 0, 1 1)")));
    assertEquals("TRUE", Adapters.validateWkb(blob(wkb)));
    // Cutting the 41 bytes to 40 leaves the last double one byte short; that double starts at byte
    // 33.
    assertEquals("WKB ends inside the geometry at byte 33",
        Adapters.validateWkb(blob(java.util.Arrays.copyOf(wkb, 40))));
    // Byte 4 is the low byte of the big-endian type at bytes 1 to 4, so the type becomes 9 and the
    // error points at byte 1.
    wkb[4] = 9;
    assertEquals("Unknown WKB geometry type 9 at byte 1", Adapters.validateWkb(blob(wkb)));
    assertEquals("FALSE", Adapters.validateWkb(null));

    RuntimeException e = assertThrows(RuntimeException.class, () -> Adapters.wktToSTRUCT("POINT (1)"));
    // The coordinate starts at character 8 and has only one number.
    assertEquals("A coordinate needs 2 or 3 numbers at character 8: '1)'", e.getMessage());
  }
}
