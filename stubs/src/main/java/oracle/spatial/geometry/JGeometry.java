// Stand-in for the geometry library's JGeometry, written from its callers in oracle.spatial.util;
// the real library is not part of this project. It holds the database's geometry model: gtype
// (dimensions * 1000 + 1 point, 2 line, 3 polygon, 4 collection, 5 multipoint, 6 multiline,
// 7 multipolygon), SRID, a point for point-form geometries, element-info triples (1-based
// ordinate offset, element type, interpretation) and ordinates.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public class JGeometry
{
    private final int gtype;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    private JGeometry( int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates )
    {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** A two-dimensional point in point form. */
    public JGeometry( double x, double y, int srid )
    {
        this( 2001, srid, new double[] { x, y }, null, null );
    }

    /** A three-dimensional point in point form. */
    public JGeometry( double x, double y, double z, int srid )
    {
        this( 3001, srid, new double[] { x, y, z }, null, null );
    }

    /** A rectangle polygon given by its lower-left and upper-right corners. */
    public JGeometry( double minX, double minY, double maxX, double maxY, int srid )
    {
        this( 2003, srid, null, new int[] { 1, 1003, 3 }, new double[] { minX, minY, maxX, maxY } );
    }

    public JGeometry( int gtype, int srid, int[] elemInfo, double[] ordinates )
    {
        this( gtype, srid, null, elemInfo, ordinates );
    }

    public static JGeometry createPoint( double[] coords, int dims, int srid )
    {
        return new JGeometry( dims * 1000 + 1, srid, coords.clone(), null, null );
    }

    public static JGeometry createLinearLineString( double[] coords, int dims, int srid )
    {
        return new JGeometry( dims * 1000 + 2, srid, new int[] { 1, 2, 1 }, coords );
    }

    /** The first ring is the outer one, the others are its holes. */
    public static JGeometry createLinearPolygon( Object[] rings, int dims, int srid )
    {
        return fromParts( dims * 1000 + 3, srid, rings, 2003, 1 );
    }

    public static JGeometry createLinearMultiLineString( Object[] lines, int dims, int srid )
    {
        return fromParts( dims * 1000 + 6, srid, lines, 2, 1 );
    }

    /** One point cluster of all the points. */
    public static JGeometry createMultiPoint( Object[] points, int dims, int srid )
    {
        JGeometry cluster = fromParts( dims * 1000 + 5, srid, points, 1, 1 );
        return new JGeometry( cluster.gtype, srid, new int[] { 1, 1, points.length }, cluster.ordinates );
    }

    /**
     * Each part, an array of ordinates or a JGeometry, becomes one element of the given type and
     * interpretation; only a polygon's first part is the outer ring, 1003.
     */
    private static JGeometry fromParts( int gtype, int srid, Object[] parts, int etype, int interp )
    {
        double[][] coords = new double[parts.length][];
        int total = 0;
        for( int i = 0; i < parts.length; i++ )
        {
            JGeometry g = parts[i] instanceof JGeometry ? (JGeometry) parts[i] : null;
            coords[i] = g == null ? (double[]) parts[i]
                                  : g.point != null ? g.point : g.ordinates;
            total += coords[i].length;
        }
        int[] info = new int[parts.length * 3];
        double[] ords = new double[total];
        int ofs = 0;
        for( int i = 0; i < parts.length; i++ )
        {
            info[i * 3] = ofs + 1;
            info[i * 3 + 1] = ( i == 0 && etype == 2003 ) ? 1003 : etype;
            info[i * 3 + 2] = interp;
            System.arraycopy( coords[i], 0, ords, ofs, coords[i].length );
            ofs += coords[i].length;
        }
        return new JGeometry( gtype, srid, info, ords );
    }

    /** The point of a point-form geometry, else null. */
    public double[] getPoint()
    {
        return point;
    }

    public int[] getElemInfo()
    {
        return elemInfo;
    }

    public double[] getOrdinatesArray()
    {
        return ordinates;
    }

    public int getDimensions()
    {
        return gtype / 1000;
    }

    /** The geometry type, the last two digits of gtype. */
    public int getType()
    {
        return gtype % 100;
    }

    public int getSRID()
    {
        return srid;
    }

    public int getNumPoints()
    {
        return point != null ? 1 : ordinates.length / getDimensions();
    }

    /** The geometry as the database object it is stored as. */
    public static STRUCT store( JGeometry geom, Connection conn ) throws SQLException
    {
        // The connection is ignored and the attributes go into a plain array, unlike the real
        // store, which builds an SDO_GEOMETRY object through the connection's type information.
        return new STRUCT( new Object[] { geom.gtype, geom.srid, geom.point, geom.elemInfo, geom.ordinates } );
    }

    /** The geometry that a database geometry object holds. */
    public static JGeometry load( STRUCT struct ) throws SQLException
    {
        Object[] a = struct.getAttributes();
        // Reads only the attribute order that store above writes.
        return new JGeometry( (Integer) a[0], (Integer) a[1], (double[]) a[2], (int[]) a[3], (double[]) a[4] );
    }
}
