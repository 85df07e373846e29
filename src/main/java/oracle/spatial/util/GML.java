/*
 * Turns GML geometry elements from a DOM tree into JGeometry objects. fromNodeToGeometry strips
 * any namespace prefix, upper-cases the element name and dispatches to one builder per type.
 * Builders find child elements with getFirst/getAll, which match a path of local names
 * case-insensitively one child level at a time. Ordinates come either from a coordinates text
 * block or from coord elements. The SRID is parsed from the srsName attribute and defaults to 0.
 * Collection and multipolygon builders concatenate element-info triplets and ordinate arrays
 * themselves and shift the triplets' start offsets as they go.
 */
package oracle.spatial.util;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GML {
  public GML() {
  }

  /**
   * Uses the first direct child named coordinates, or else coord, ignoring any prefix. gmlNode
   * must have one of them, because getNodeName is called on the result without a null check.
   */
  private static final double[] getOrdinatesFromNode(Node gmlNode)
  {
    Node ordinatesnode;
    String nodename;

    ordinatesnode = getFirst(gmlNode,
                             new String[]
                             {"coordinates"});

    if (ordinatesnode == null)
    {
      ordinatesnode = getFirst(gmlNode,
                               new String[]
                               {"coord"});
    }
    nodename = ordinatesnode.getNodeName();

    if (normalize(nodename).equalsIgnoreCase("coordinates"))
    {
      // Tuple boundaries are lost here: "1,2 3,4" becomes {1, 2, 3, 4}, so callers get the
      // dimension from guessDimensionality.
      return parseCoordinates(ordinatesnode.getFirstChild().getNodeValue(),
                              ", \n\t\r\f");
    }
    else
    if (normalize(nodename).equalsIgnoreCase("coord"))
    {
      // Reads all children of gmlNode, not only the first coord, and treats each one as a coord
      // element whose children each hold one ordinate.
      return parseCoordinates(gmlNode.getChildNodes());
    }
    else
    {
      return new double[0];
    }
  }

  /**
   * The width of the flat array comes from the first coord's child count, and coord i, ordinate j
   * lands at i * width + j. For example, two coords with X and Y give length 4, and the second Y
   * goes to index 3. Any cast or parse failure inside the loop returns an empty array instead of
   * throwing.
   */
  private static final double[] parseCoordinates(NodeList coordsnodes)
  {
    double retval[];
    int i, j, index;
    int tokenspercoord;
    int numcoords;

    numcoords = coordsnodes.getLength();
    tokenspercoord = ((XMLElement) coordsnodes.item(0)).getChildNodes().
        getLength();
    retval = new double[tokenspercoord * numcoords];

    try
    {
      for (i = 0; i < coordsnodes.getLength(); i++)
      {
        NodeList tokens = ( (XMLElement) coordsnodes.item(i)).getChildNodes();
        for (j = 0; j < tokens.getLength(); j++)
        {
          retval[i * tokenspercoord + j] =
              Double.parseDouble( ( (XMLElement) tokens.item(j)).getFirstChild().
                                 getNodeValue().trim());
        }
      }
    }
    catch (Exception e)
    {
      return new double[0];
    }
    return retval;

  }

  /**
   * Splits with addCoords, which treats commas as spaces, so a token that is not numeric throws
   * NumberFormatException from parseDouble.
   */
  private static final double[] parseCoordinates(String coordsstring,
                                                 String delims)
  {
    Vector v = new Vector();
    double retval[];

    addCoords(v, coordsstring);
    retval = new double[v.size()];

    int i;
    for (i = 0; i < retval.length; i++)
    {
      retval[i] = Double.parseDouble( (String) v.get(i));
    }

    return retval;
  }

  /**
   * Any srsName that is not a plain integer, such as a URN, is caught and leaves the SRID at 0.
   */
  private static final int getSRIDFromNode(Node gmlNode)
  {
    String sridstring = ((XMLElement)gmlNode).getAttribute("srsName");
    int retval = 0;

    try
    {
      retval = Integer.parseInt(sridstring);
    }
    catch (Exception e)
    {
    }
    return retval;
  }

  /**
   * Finds the coordinate source the same way getOrdinatesFromNode does, then counts ordinates per
   * tuple. For coordinates text this is the number of commas in the first tuple plus one, so
   * "1,2,3 4,5,6" gives 3. For coord it is the child count of the first coord.
   */
  private static final int guessDimensionality(Node gmlNode)
  {
    Node ordinatesnode;
    String nodename;

    ordinatesnode = getFirst(gmlNode,
                             new String[]
                             {"coordinates"});

    if (ordinatesnode == null)
    {
      ordinatesnode = getFirst(gmlNode,
                               new String[]
                               {"coord"});
    }
    nodename = normalize(ordinatesnode.getNodeName());

    if (normalize(nodename).equalsIgnoreCase("coordinates"))
    {
      String lead2dcoord;
      String coordsstring = ordinatesnode.getFirstChild().getNodeValue().
          trim();
      // Only a space character ends the first tuple, so a tab or newline between tuples would pull
      // later tuples into the count.
      int firstspace = coordsstring.indexOf(" ");
      if (firstspace == -1)
      {
        firstspace = coordsstring.length();
      }
      lead2dcoord = coordsstring.substring(0, firstspace);
      int i, count = 0;
      for (i = 0; i < lead2dcoord.length(); i++)
      {
        if (lead2dcoord.charAt(i) == ',')
        {
          count++;
        }
      }
      return count + 1;
    }

    else if (normalize(nodename).equalsIgnoreCase("coord"))
    {
      return ordinatesnode.getChildNodes().getLength();
    }
    else
    {
      return 0;
    }
  }

  /**
   * A node with no children gives null. Two ordinates give a 2D point and three give a 3D point;
   * any other count returns null.
   */
  public static JGeometry fromNodeToPoint(Node gmlNode)
  {
    if (gmlNode.getFirstChild() == null)
    {
      return null;
    }

    int SRID = getSRIDFromNode(gmlNode);
    double[] points;

    points = getOrdinatesFromNode(gmlNode);

    if (points.length == 2)
    {
      return new JGeometry(points[0], points[1], SRID);
    }
    else if (points.length == 3)
    {
      return new JGeometry(points[0], points[1], points[2], SRID);
    }
    return null;
  }

  /**
   * Expects at least four ordinates from two corners in either order. min/max reorder them, so
   * corners (5,1) and (2,4) give the rectangle from (2,1) to (5,4). Only the first two ordinates
   * of each corner are used, which assumes 2D input.
   */
  public static final JGeometry fromNodeToEnvelope(Node gmlNode)
  {
    int SRID = getSRIDFromNode(gmlNode);
    double[] points;

    points = getOrdinatesFromNode(gmlNode);

    return new JGeometry(Math.min(points[0], points[2]),
                               Math.min(points[1], points[3]),
                               Math.max(points[0], points[2]),
                               Math.max(points[1], points[3]), SRID);
  }

  /**
   * The dimension is guessed from the first tuple and applied to the whole flat ordinate array.
   */
  public static JGeometry fromNodeToLineString(Node gmlNode)
  {
    int SRID = getSRIDFromNode(gmlNode);
    int dim = guessDimensionality(gmlNode);

    double[] ordinates;

    ordinates = getOrdinatesFromNode(gmlNode);

    return JGeometry.createLinearLineString(ordinates, dim, SRID);
  }

  /**
   * The exterior ring goes first in the array and each inner ring follows in document order, which
   * is the ring order createLinearPolygon receives. The dimension comes only from the first outer
   * ring.
   */
  public static JGeometry fromNodeToPolygon(Node gmlNode)
  {
    int SRID = getSRIDFromNode(gmlNode);
    int dim = guessDimensionality(getFirst(gmlNode,
                                           new String[]
                                           {"outerBoundaryIS", "LinearRing"}));

    Vector inners = getAll(gmlNode,
                           new String[]
                           {"innerBoundaryIS", "LinearRing"});
    Object[] ordinatesarrays = new Object[inners.size() + 1];
    ordinatesarrays[0] = getOrdinatesFromNode(getFirst(gmlNode, new String[]
                                           {"outerBoundaryIS", "LinearRing"}));
    int i;
    for (i = 0; i < inners.size(); i++)
    {
      ordinatesarrays[i + 1] = getOrdinatesFromNode( (Node) inners.get(i));
    }

    return JGeometry.createLinearPolygon(ordinatesarrays, dim, SRID);

  }

  /**
   * Every LineString under any lineStringMember becomes one element, and the dimension is taken
   * from the first one only.
   */
  public static JGeometry fromNodeToMultiLineString(Node gmlNode)
  {
    int SRID = getSRIDFromNode(gmlNode);
    int dim = guessDimensionality(getFirst(gmlNode,
                                           new String[]
                                           {"lineStringMember", "LineString"}));
    Vector linestrings = getAll(gmlNode, new String[]
                                {"lineStringMember", "LineString"});

    Object[] ordinatesarrays = new Object[ linestrings.size()];
    for (int i = 0; i < linestrings.size(); i++)
    {
      ordinatesarrays[i] = getOrdinatesFromNode( (Node) linestrings.get(i));
    }

    return JGeometry.createLinearMultiLineString(ordinatesarrays, dim, SRID);

  }

  /**
   * Same pattern as the multi-line builder, but each pointMember/Point supplies one point's
   * ordinates.
   */
  public static JGeometry fromNodeToMultiPoint(Node gmlNode)
  {
    int SRID = getSRIDFromNode(gmlNode);
    int dim = guessDimensionality(getFirst(gmlNode,
                                           new String[]
                                           {"pointMember", "Point"}));
    Vector points = getAll(gmlNode, new String[]
                           {"pointMember", "Point"});

    Object[] ordinatesarrays = new Object[ points.size()];
    for (int i = 0; i < points.size(); i++)
    {
      ordinatesarrays[i] = getOrdinatesFromNode( (Node) points.get(i));
    }

    return JGeometry.createMultiPoint(ordinatesarrays, dim, SRID);

  }

  /**
   * Returns the corresponding JGeometry object for a GML node.
   * @param gmlNode Valid GML subnode.  No error checking is done here; be sure
   *  you pass an appropriate Geometry subnode from GML.
   * @throws DataException If the subnode does not appear to be a
   *  known GML geometry type.
   * @return JGeometry object from an XML subnode.
   * @category Geometry Conversion from XML
   *
   **/
  public static JGeometry fromNodeToGeometry(Node gmlNode) throws
      DataException
  {
    // Stripping the prefix before upper-casing means "gml:Point", "Point" and "point" all dispatch
    // to fromNodeToPoint.
    String basenodename = normalize(gmlNode.getNodeName()).toUpperCase();
    if (basenodename.equals("POINT"))
    {
      return fromNodeToPoint(gmlNode);
    }
    else if (basenodename.equals("LINESTRING"))
    {
      return fromNodeToLineString(gmlNode);
    }
    else if (basenodename.equals("POLYGON"))
    {
      return fromNodeToPolygon(gmlNode);
    }
    else if (basenodename.equals("MULTIPOINT"))
    {
      return fromNodeToMultiPoint(gmlNode);
    }
    else if (basenodename.equals("MULTILINESTRING"))
    {
      return fromNodeToMultiLineString(gmlNode);
    }
    else if (basenodename.equals("BOX"))
    {
      return fromNodeToEnvelope(gmlNode);
    }
    else if (basenodename.equals("LINEARRING"))
    {
      return fromNodeToLinearRing(gmlNode);
    }
    else if (basenodename.equals("MULTIPOLYGON"))
    {
      return fromNodeToMultiPolygon(gmlNode);
    }
    else if (basenodename.equals("MULTIGEOMETRY"))
    {
      return fromNodeToGeometryCollection(gmlNode);
    }
    else
    {
      throw new DataException("GML Geometry type " +
                              gmlNode.getNodeName() + " not suppoted.");
    }
  }

  /**
   * Holds the same names that fromNodeToGeometry dispatches on. The collection builder uses it to
   * find the first geometry child inside each geometryMember.
   */
  protected final static Set gmlTypes = new HashSet(9);
  static
  {
    gmlTypes.add("POINT");
    gmlTypes.add("LINESTRING");
    gmlTypes.add("POLYGON");
    gmlTypes.add("MULTIPOINT");
    gmlTypes.add("MULTILINESTRING");
    gmlTypes.add("BOX");
    gmlTypes.add("LINEARRING");
    gmlTypes.add("MULTIPOLYGON");
    gmlTypes.add("MULTIGEOMETRY");
  }

  /**
   * Generates a <code>JGeometry</code> object from a subnode of gml, i.e.
   * a node which is of type GML MultiGeometry.
   *
   * Absolutely no error checking is done.
   * @param gmlNode The subnode of the document containing the MultiGeometry
   *   (or Geometry Collection in Oracle)
   * @return Equivalent <code>JGeometry</code> object
   * @category GML to Geometry extraction functions
   */
  public static JGeometry fromNodeToGeometryCollection(Node gmlNode) throws
      DataException
  {
    // Works in two passes. The first converts each member and totals the element-info and ordinate
    // lengths so the arrays can be sized exactly. The second copies the data and shifts each
    // triplet's start offset by the number of ordinates already written.
    Vector geoms = new Vector();
    int destptr = 0, destforcount = 0;

    Vector members = getAll(gmlNode, new String[]
                            {"geometryMember"});

    for (int i = 0; i < members.size(); i++)
    {
      Node memberwrapper, gmlConst;
      memberwrapper = (Node) members.get(i);
      gmlConst = null;

      // skip child nodes until the first known GML geometry type
      for (gmlConst = memberwrapper.getFirstChild();
           gmlConst != null &&
           !gmlTypes.contains(normalize(gmlConst.getNodeName().
                                        toUpperCase())); gmlConst =
           gmlConst.getNextSibling())
      {
      }

      // A member with no recognised geometry child is skipped and adds nothing to either array.
      if (gmlConst != null)
      {
        JGeometry singleGeom = fromNodeToGeometry(gmlConst);
        geoms.add(singleGeom);

        // A point stored in the point field has no element info of its own, so a 3-int triplet is
        // reserved for it.
        if (singleGeom.getPoint() != null)
        {
          destforcount += 3;
          destptr += singleGeom.getPoint().length;
        }
        else
        {
          destforcount += singleGeom.getElemInfo().length;
          destptr += singleGeom.getOrdinatesArray().length;
        }

      }

    }
    int retSRID = getSRIDFromNode(gmlNode);
    int[] resultantelinfo = new int[destforcount];
    double[] resultantcoords = new double[destptr];
    destptr = 0;
    destforcount = 0;
    for (int i = 0; i < geoms.size(); i++)
    {
      JGeometry output = (JGeometry) geoms.get(i);
      int[] currentelinfo = output.getElemInfo();
      double[] currentcoords = output.getOrdinatesArray();

      if (output.getPoint() != null)
      {
        // Start offsets are 1-based, so a point whose ordinates begin at index destptr gets the
        // triplet (destptr+1, 1, 1).
        resultantelinfo[destforcount + 0] = destptr + 1;
        resultantelinfo[destforcount + 1] = 1;
        resultantelinfo[destforcount + 2] = 1;

        destforcount += 3;
        for (int j = 0; j < output.getPoint().length; j++)
        {
          resultantcoords[destptr +
              j] = output.getPoint()[j];
        }
        destptr += output.getPoint().length;
      }
      else
      {

        for (int j = 0; j < currentelinfo.length; j += 3)
        {
          // Example: a point (1,2) followed by a line with element info {1,2,1} and 4 ordinates
          // gives element info {1,1,1, 3,2,1} and 6 ordinates.
          resultantelinfo[destforcount + j + 0] = currentelinfo[j + 0] +
              destptr;
          resultantelinfo[destforcount + j + 1] = currentelinfo[j + 1];
          resultantelinfo[destforcount + j + 2] = currentelinfo[j + 2];
        }
        destforcount += currentelinfo.length;

        for (int j = 0; j < currentcoords.length; j++)
        {
          resultantcoords[destptr +
              j] = currentcoords[j];
        }
        destptr += currentcoords.length;
      }
    }

    // Gtype 2004 declares a 2D collection whatever the dimension of the members.
    return new JGeometry(2004, retSRID, resultantelinfo, resultantcoords);
  }

  /**
   * Generates a <code>JGeometry</code> object from a subnode of gml, i.e.
   * a node which is of type GML LinearRing.
   *
   * Absolutely no error checking is done.
   * @param gmlNode The subnode of the document containing the LinearRing, most likely
   *   a subnode of an inner or outer boundary of a Polygon.
   * @return Equivalent <code>JGeometry</code> object
   *
   **/
  public static JGeometry fromNodeToLinearRing(Node gmlNode)
  {
    // Only the first coordinates child is read, and coord children are not handled here.
    Node coordsnode;
    coordsnode = getFirst(gmlNode,
                          new String[]
                          {"coordinates"});
    Vector coords = new Vector();
    addCoords(coords, coordsnode.getFirstChild().getNodeValue());

    int retSRID = getSRIDFromNode(gmlNode);
    // The single triplet (1, 2, 1) describes one straight-segment line string starting at ordinate
    // 1, and gtype 2002 returns the ring as a line rather than as a polygon.
    int[] resultantelinfo = new int[]
        {1, 2, 1};
    double[] resultantcoords = new double[coords.size()];

    for (int i = 0; i < resultantcoords.length; i++)
    {
      resultantcoords[i] = Double.parseDouble( (String) coords.get(i));
    }

    return new JGeometry(2002, retSRID, resultantelinfo, resultantcoords);
  }

  /**
   * For each Polygon, its outer rings are written before its inner rings. Each ring adds a triplet
   * whose start offset is the ordinate count so far plus one, with etype 1003 for exterior and
   * 2003 for interior rings. For example, a 2D outer ring of 4 points starts at offset 1, and the
   * next ring starts at offset 9.
   */
  public static JGeometry fromNodeToMultiPolygon(Node gmlNode)
  {
    Vector polys = getAll(gmlNode, new String[]
                          {"polygonMember", "Polygon"});

    Vector elinfotokens = new Vector();
    Vector coords = new Vector();

    Node poly;
    Vector inners;
    Vector outers;

    for (int i = 0; i < polys.size(); i++)
    {
      poly = (Node) polys.get(i);

      // The path is spelled "innerBoundaryIs" here and "innerBoundaryIS" in fromNodeToPolygon.
      // Both work because getAll compares names case-insensitively.
      inners = getAll(poly, new String[]
                      {"innerBoundaryIs", "LinearRing", "coordinates"});
      outers = getAll(poly, new String[]
                      {"outerBoundaryIs", "LinearRing", "coordinates"});

      for (int j = 0; j < outers.size(); j++)
      {
        // Element info is collected as strings next to the ordinate tokens and converted to ints
        // only after all polygons are read.
        elinfotokens.add("" + (coords.size() + 1));
        elinfotokens.add("1003");
        elinfotokens.add("1");
        addCoords(coords, ( (Node) outers.get(j)).getFirstChild().
                  getNodeValue());
      }

      for (int j = 0; j < inners.size(); j++)
      {
        elinfotokens.add("" + (coords.size() + 1));
        elinfotokens.add("2003");
        elinfotokens.add("1");
        addCoords(coords, ( (Node) inners.get(j)).getFirstChild().getNodeValue());
      }
    }
    // need to convert these tokens to ints
    int retSRID = getSRIDFromNode(gmlNode);
    int[] resultantelinfo = new int[elinfotokens.size()];
    for (int i = 0; i < resultantelinfo.length; i++)
    {
      resultantelinfo[i] = Integer.parseInt( (String) elinfotokens.get(i));
    }
    double[] resultantcoords = new double[coords.size()];
    for (int i = 0; i < resultantcoords.length; i++)
    {
      resultantcoords[i] = Double.parseDouble( (String) coords.get(i));
    }

    // Gtype 2007 declares a 2D multipolygon.
    return new JGeometry(2007, retSRID, resultantelinfo, resultantcoords);

  }

  /**
   * Replaces commas with spaces and splits on whitespace, so "1,2 3,4" appends four String tokens.
   * Values are not parsed here.
   */
  protected static void addCoords(Vector v, String coords)
  {
    StringTokenizer st = new StringTokenizer(coords.replace(',', ' '));

    while (st.hasMoreElements())
    {
      v.add(st.nextElement());
    }
  }

  protected static Vector getAll(Node gmlNode, String[] key)
  {
    Vector retval = new Vector();
    getAll(gmlNode, key, 0, retval);
    return retval;
  }

  /**
   * At each level only direct children whose local name matches key[depth] are considered, and
   * matches are searched further for the next key. Every node that completes the path is collected
   * in document order, so an empty result means no full path exists.
   */
  protected static void getAll(Node gmlNode, String[] key, int depth,
                               Vector accum)
  {
    Node current;

    current = gmlNode.getFirstChild();
    while (current != null)
    {
      if (normalize(current.getNodeName()).equalsIgnoreCase(key[depth]))
      {
        if ( (depth + 1) == key.length)
        {
          accum.add(current);
        }
        else
        {
          getAll(current, key, depth + 1, accum);
        }
      }

      current = current.getNextSibling();
    }
  }

  protected static Node getFirst(Node gmlNode, String[] key)
  {
    return getFirst(gmlNode, key, 0);
  }

  /**
   * Searches depth-first and returns the first node that completes the path. If a matching
   * intermediate child has no full match beneath it, the search continues with its later siblings.
   */
  protected static Node getFirst(Node gmlNode, String[] key, int depth)
  {
    Node current, sublooper;

    current = gmlNode.getFirstChild();
    while (current != null)
    {
      if (normalize(current.getNodeName()).equalsIgnoreCase(key[depth]))
      {
        if ( (depth + 1) == key.length)
        {
          // match, end of search
          return current;
        }
        else
        {
          sublooper = getFirst(current, key, depth + 1);
          if (sublooper != null)
          {
            return sublooper;
          }
        }
      }

      current = current.getNextSibling();
    }
    return null;
  }

  /**
   * Drops everything up to and including the first colon, so "gml:coordinates" becomes
   * "coordinates". A name without a colon, or null, passes through unchanged.
   */
  protected static String normalize(String s)
  {
    if (s == null)
    {
      return null;
    }
    if (s.indexOf(":") >= 0)
    {
      s = s.substring(s.indexOf(":") + 1);
    }
    return s;
  }

}
