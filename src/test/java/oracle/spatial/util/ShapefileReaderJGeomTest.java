/*
 * Builds shapefiles byte by byte and checks how ShapefileReaderJGeom and AdapterShapefileJGeom
 * turn their records into JGeometry objects. poly, le and the inline buffers make little-endian
 * record content, and write wraps that content in the big-endian file and record headers of a .shp
 * and a .shx in a temporary folder. Every byte array handed to getGeometry or importGeometry has
 * its content at offset 8, behind an 8-byte record header, which is what getGeometryBytes returns.
 * The later tests cover ring orientation, error messages, signedArea2 and swapBytes.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShapefileReaderJGeomTest {

  @TempDir Path dir;

  /** Content of an arc (3) or polygon (5) record; the reader skips the bounding box. */
  static byte[] poly(int type, double[]... parts) {
    // Layout: type at 0, a 32-byte box left as zeros, part and point counts at 36 and 40, one
    // start index per part, then x,y pairs; one part of 3 points takes 4+32+8+4+48 = 96 bytes.
    int nPoints = 0;
    for (double[] p : parts) nPoints += p.length / 2;
    ByteBuffer b = le(4 + 32 + 8 + 4 * parts.length + 16 * nPoints).putInt(type).position(36);
    b.putInt(parts.length).putInt(nPoints);
    // Starts count points, not ordinates: parts {0,0,1,1} and {5,5,6,6,7,5} give starts 0 and 2,
    // since the update adds the finished part's point count before i moves on.
    for (int i = 0, start = 0; i < parts.length; start += parts[i++].length / 2) b.putInt(start);
    for (double[] p : parts) for (double d : p) b.putDouble(d);
    return b.array();
  }

  /**
   * The shapefile format stores record content and the header's version and type fields
   * little-endian, while ByteBuffer defaults to big-endian.
   */
  static ByteBuffer le(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Writes NAME.shp and NAME.shx holding the records; returns NAME. */
  String write(byte[]... contents) throws Exception {
    ByteArrayOutputStream shp = new ByteArrayOutputStream(), shx = new ByteArrayOutputStream();
    // Shapefile lengths and offsets are counted in 16-bit words, hence the halving below; the .shp
    // is the 100-byte header plus, per record, an 8-byte header and its content.
    int shpLen = 100;
    for (byte[] c : contents) shpLen += 8 + c.length;
    shp.write(header(shpLen, 5));
    // The header always declares type 5 even though the records mix types; the first test still
    // expects all six records to be read.
    shx.write(header(100 + 8 * contents.length, 5));
    int ofs = 100;
    for (int i = 0; i < contents.length; i++) {
      // Index entry, big-endian: the record's offset and content length in words, e.g. the 4-byte
      // null record first gives 50 and 2, so the next one starts at 112 bytes, offset 56.
      shx.write(ByteBuffer.allocate(8).putInt(ofs / 2).putInt(contents[i].length / 2).array());
      // Record numbers start at 1.
      shp.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(contents[i].length / 2).array());
      shp.write(contents[i]);
      ofs += 8 + contents[i].length;
    }
    // Returned without an extension, so callers can open it with or without ".shp".
    String name = dir.resolve("test").toString();
    Files.write(Path.of(name + ".shp"), shp.toByteArray());
    Files.write(Path.of(name + ".shx"), shx.toByteArray());
    return name;
  }

  static byte[] header(int bytes, int type) {
    // File code and file length (in words) sit big-endian at 0 and 24; the order switch comes
    // after them, so only version and type at 28 and 32 are little-endian.
    ByteBuffer b = ByteBuffer.allocate(100).putInt(9994).putInt(24, bytes / 2);
    b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
    return b.array();
  }

  /**
   * Closed rings: the square runs clockwise with area 100, the hole counter-clockwise with area 4.
   */
  static final double[] CW_SQUARE = {0, 0, 0, 10, 10, 10, 10, 0, 0, 0};
  static final double[] CCW_HOLE = {2, 2, 4, 2, 4, 4, 2, 4, 2, 2};

  @Test
  void readsEveryRecordTypeFromFiles() throws Exception {
    byte[] multipoint = le(4 + 32 + 4 + 32).putInt(8).position(36).putInt(2)
        .putDouble(1).putDouble(2).putDouble(3).putDouble(4).array();
    // Records in order: null shape, point, one-part arc, two-part arc, polygon with a hole,
    // multipoint.
    String name = write(le(4).putInt(0).array(),
        le(20).putInt(1).putDouble(5.5).putDouble(-7).array(),
        poly(3, new double[] {0, 0, 1, 1, 2, 0}),
        poly(3, new double[] {0, 0, 1, 1}, new double[] {5, 5, 6, 6, 7, 5}),
        poly(5, CW_SQUARE, CCW_HOLE),
        multipoint);

    for (String opened : new String[] {name, name + ".shp"}) {
      ShapefileReaderJGeom reader = new ShapefileReaderJGeom(opened, 2);
      assertEquals(6, reader.numRecords());
      JGeometry[] g = new JGeometry[6];
      for (int i = 0; i < 6; i++)
        g[i] = ShapefileReaderJGeom.getGeometry(reader.getGeometryBytes(i, 2), 2, 8307);
      reader.closeShapefile();

      assertNull(g[0]);
      assertArrayEquals(new double[] {5.5, -7}, g[1].getPoint());
      assertEquals(8307, g[1].getSRID());
      assertEquals(2002, g[2].getDimensions() * 1000 + g[2].getType());
      assertArrayEquals(new double[] {0, 0, 1, 1, 2, 0}, g[2].getOrdinatesArray());
      assertEquals(6, g[3].getType());
      // The second part starts at ordinate 5 because the first part's 2 points take 4 ordinates.
      assertArrayEquals(new int[] {1, 2, 1, 5, 2, 1}, g[3].getElemInfo());
      assertArrayEquals(new double[] {0, 0, 1, 1, 5, 5, 6, 6, 7, 5}, g[3].getOrdinatesArray());
      // the clockwise outer ring and the counter-clockwise hole are both reversed
      assertEquals(3, g[4].getType());
      // The outer ring (1003) has 5 points, 10 ordinates, so the hole (2003) starts at ordinate
      // 11.
      assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1}, g[4].getElemInfo());
      // Reversed, the square reads 0,0 10,0 10,10 0,10 0,0.
      assertArrayEquals(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2},
          g[4].getOrdinatesArray());
      assertEquals(5, g[5].getType());
      assertArrayEquals(new double[] {1, 2, 3, 4}, g[5].getOrdinatesArray());
    }
  }

  @Test
  void ringsAlreadyOrientedAreKept() throws Exception {
    // The counter-clockwise ring comes first, so it is the outer ring, and the clockwise square is
    // the hole; both already have the orientation the first test produces, so neither is reversed.
    byte[] rec = ByteBuffer.allocate(8 + poly(5, CCW_HOLE, CW_SQUARE).length).position(8)
        .put(poly(5, CCW_HOLE, CW_SQUARE)).array();
    JGeometry g = ShapefileReaderJGeom.getGeometry(rec, 2, 0);
    double[] ords = g.getOrdinatesArray();
    assertArrayEquals(CCW_HOLE, java.util.Arrays.copyOfRange(ords, 0, 10));
    assertArrayEquals(CW_SQUARE, java.util.Arrays.copyOfRange(ords, 10, 20));
  }

  @Test
  void importGeometryConvertsAndReportsErrors() {
    AdapterShapefileJGeom adapter = new AdapterShapefileJGeom();
    // Point content at offset 8: type 1, x 3, y 4, 8+4+16 = 28 bytes.
    byte[] point = le(28).position(8).putInt(1).putDouble(3).putDouble(4).array();
    JGeometry g = adapter.importGeometry(point, 2, 4326);
    assertArrayEquals(new double[] {3, 4}, g.getPoint());
    assertEquals(4326, g.getSRID());
    assertNull(adapter.importGeometry(null, 2, 0));

    assertEquals("3-Dimension data not currently supported.",
        assertThrows(RuntimeException.class, () -> adapter.importGeometry(point, 3, 0)).getMessage());
    // Input that is not a byte array, and below an unknown shape type, both give the same generic
    // message, while getGeometry itself reports the type.
    assertEquals("Invalid Geometry",
        assertThrows(RuntimeException.class, () -> adapter.importGeometry("POINT", 2, 0)).getMessage());
    byte[] unknown = le(12).position(8).putInt(31).array();
    assertEquals("Invalid Geometry",
        assertThrows(RuntimeException.class, () -> adapter.importGeometry(unknown, 2, 0)).getMessage());
  }

  @Test
  void badRecordsThrow() {
    byte[] unknown = le(12).position(8).putInt(31).array();
    assertEquals("Type not recognized: 31 / 12",
        assertThrows(Exception.class, () -> ShapefileReaderJGeom.getGeometry(unknown, 2, 0)).getMessage());
    // a multipoint claiming 1000 points, and an arc claiming more parts than the record holds
    byte[] multipoint = le(8 + 4 + 32 + 4 + 16).position(8).putInt(8).position(44).putInt(1000).array();
    byte[] arc = ByteBuffer.allocate(8 + poly(3, new double[] {0, 0, 1, 1}).length).position(8)
        .put(poly(3, new double[] {0, 0, 1, 1})).order(ByteOrder.LITTLE_ENDIAN).putInt(44, 99).array();
    for (byte[] rec : new byte[][] {multipoint, arc})
      assertTrue(assertThrows(Exception.class, () -> ShapefileReaderJGeom.getGeometry(rec, 2, 0))
          .getMessage().startsWith("Invalid count in shape record"));
  }

  @Test
  void signedAreaAndSwapBytes() {
    // Twice the signed area by the shoelace sum: for the square the terms 0, -100, -100, 0 give
    // -200, negative for clockwise; the hole gives +8.
    assertEquals(-200, ShapefileReaderJGeom.signedArea2(JGeometry.createLinearLineString(CW_SQUARE, 2, 0)));
    assertEquals(8, ShapefileReaderJGeom.signedArea2(JGeometry.createLinearLineString(CCW_HOLE, 2, 0)));
    byte[] b = {1, 2, 3, 4, 5};
    // Reverses the three bytes at indices 1 to 3 and leaves the rest untouched.
    ShapefileReaderJGeom.swapBytes(b, 1, 3);
    assertArrayEquals(new byte[] {1, 4, 3, 2, 5}, b);
  }
}
