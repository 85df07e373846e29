/*
 * Checks how GML.fromNodeToGeometry turns GML elements into JGeometry objects: points with their
 * SRID, lines, polygons with holes, boxes, lone rings, multi-geometries and an unsupported
 * element. The input is parsed with the XML DOM parser, and each result is compared by gtype,
 * SRID, element info and ordinates.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class GMLTest {

  /** Parses the GML with the parser a caller uses, and converts its root element. */
  static JGeometry parse(String gml) throws Exception {
    DOMParser parser = new DOMParser();
    // Declares the gml prefix by adding xmlns to the root element at its first '>', so fixtures
    // can leave it out; unprefixed fixtures get the same declaration, unused.
    parser.parse(new InputSource(new StringReader(
        gml.replaceFirst(">", " xmlns:gml=\"http://www.opengis.net/gml\">"))));
    return GML.fromNodeToGeometry(parser.getDocument().getDocumentElement());
  }

  static void assertGeometry(JGeometry g, int gtype, int srid, int[] elemInfo, double[] ordinates) {
    // Builds the four-digit gtype as dimensions times 1000 plus the type, so 2 and 3 give 2003.
    assertEquals(gtype, g.getDimensions() * 1000 + g.getType());
    assertEquals(srid, g.getSRID());
    assertArrayEquals(elemInfo, g.getElemInfo());
    assertArrayEquals(ordinates, g.getOrdinatesArray());
  }

  static final String RING = "<gml:LinearRing><gml:coordinates>0,0 10,0 10,10 0,10 0,0</gml:coordinates></gml:LinearRing>";
  static final String HOLE = "<gml:LinearRing><gml:coordinates>2,2 2,4 4,4 4,2 2,2</gml:coordinates></gml:LinearRing>";
  static final String POLYGON = "<gml:Polygon><gml:outerBoundaryIs>" + RING + "</gml:outerBoundaryIs>"
      + "<gml:innerBoundaryIs>" + HOLE + "</gml:innerBoundaryIs></gml:Polygon>";
  /**
   * The outer ring's 10 ordinates come first, then the hole's, so the hole starts at offset 11 in
   * the element info.
   */
  static final double[] POLYGON_ORDINATES = {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2};

  @Test
  void pointsKeepTheirSrid() throws Exception {
    // An srsName of plain digits becomes the SRID.
    JGeometry p = parse("<gml:Point srsName=\"4326\"><gml:coordinates>1.5,2</gml:coordinates></gml:Point>");
    assertArrayEquals(new double[] {1.5, 2}, p.getPoint());
    assertEquals(4326, p.getSRID());
    // Unprefixed X, Y and Z coord children give a 3D point. An srsName of "EPSG:4326" leaves the
    // SRID at 0.
    p = parse("<Point srsName=\"EPSG:4326\"><coord><X>1</X><Y>2</Y><Z>3</Z></coord></Point>");
    assertArrayEquals(new double[] {1, 2, 3}, p.getPoint());
    assertEquals(3, p.getDimensions());
    assertEquals(0, p.getSRID());
  }

  @Test
  void linesPolygonsAndBoxes() throws Exception {
    assertGeometry(parse("<gml:LineString srsName=\"4326\"><gml:coordinates>0,0 1,1 2,0</gml:coordinates></gml:LineString>"),
        2002, 4326, new int[] {1, 2, 1}, new double[] {0, 0, 1, 1, 2, 0});
    // Separate X and Y children give the same layout as coordinates text, and with no srsName the
    // SRID is 0.
    assertGeometry(parse("<gml:LineString><gml:coord><gml:X>0</gml:X><gml:Y>1</gml:Y></gml:coord>"
        + "<gml:coord><gml:X>2</gml:X><gml:Y>3</gml:Y></gml:coord></gml:LineString>"),
        2002, 0, new int[] {1, 2, 1}, new double[] {0, 1, 2, 3});
    assertGeometry(parse(POLYGON.replaceFirst(">", " srsName=\"4326\">")),
        2003, 4326, new int[] {1, 1003, 1, 11, 2003, 1}, POLYGON_ORDINATES);
    // A Box keeps two corners as a rectangle of interpretation 3, min corner first: 5,1 2,4 come
    // out as 2,1 5,4.
    assertGeometry(parse("<gml:Box srsName=\"4326\"><gml:coordinates>5,1 2,4</gml:coordinates></gml:Box>"),
        2003, 4326, new int[] {1, 1003, 3}, new double[] {2, 1, 5, 4});
    // A LinearRing on its own becomes a plain line string (2002), not a polygon.
    assertGeometry(parse(RING.replaceFirst(">", " srsName=\"4326\">")),
        2002, 4326, new int[] {1, 2, 1}, new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0});
  }

  @Test
  void multiGeometries() throws Exception {
    // Two points become one cluster element {1,1,2} rather than two elements.
    assertGeometry(parse("<gml:MultiPoint srsName=\"4326\">"
        + "<gml:pointMember><gml:Point><gml:coordinates>1,2</gml:coordinates></gml:Point></gml:pointMember>"
        + "<gml:pointMember><gml:Point><gml:coordinates>3,4</gml:coordinates></gml:Point></gml:pointMember>"
        + "</gml:MultiPoint>"), 2005, 4326, new int[] {1, 1, 2}, new double[] {1, 2, 3, 4});
    assertGeometry(parse("<gml:MultiLineString srsName=\"4326\">"
        + "<gml:lineStringMember><gml:LineString><gml:coordinates>0,0 1,1</gml:coordinates></gml:LineString></gml:lineStringMember>"
        + "<gml:lineStringMember><gml:LineString><gml:coordinates>5,5 6,6 7,5</gml:coordinates></gml:LineString></gml:lineStringMember>"
        + "</gml:MultiLineString>"), 2006, 4326, new int[] {1, 2, 1, 5, 2, 1}, new double[] {0, 0, 1, 1, 5, 5, 6, 6, 7, 5});
    // Each polygon's offsets continue after the previous polygon's ordinates, so the second
    // polygon's ring starts at 21.
    assertGeometry(parse("<gml:MultiPolygon srsName=\"4326\"><gml:polygonMember>" + POLYGON + "</gml:polygonMember>"
        + "<gml:polygonMember><gml:Polygon><gml:outerBoundaryIs>" + HOLE + "</gml:outerBoundaryIs></gml:Polygon>"
        + "</gml:polygonMember></gml:MultiPolygon>"), 2007, 4326, new int[] {1, 1003, 1, 11, 2003, 1, 21, 1003, 1},
        new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2});
    // Whitespace between members is ignored. The point member becomes element {1,1,1} and shifts
    // the polygon's offsets to 3 and 13.
    assertGeometry(parse("<gml:MultiGeometry srsName=\"4326\">\n <gml:geometryMember>\n  "
        + "<gml:Point><gml:coordinates>7,8</gml:coordinates></gml:Point></gml:geometryMember>"
        + "<gml:geometryMember>" + POLYGON + "</gml:geometryMember></gml:MultiGeometry>"),
        2004, 4326, new int[] {1, 1, 1, 3, 1003, 1, 13, 2003, 1},
        new double[] {7, 8, 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2});
  }

  @Test
  void unknownElementThrows() {
    // An element with no conversion throws DataException instead of giving a null geometry.
    assertThrows(DataException.class, () -> parse("<gml:Curve><gml:coordinates>0,0 1,1</gml:coordinates></gml:Curve>"));
  }
}
