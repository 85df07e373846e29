/*
 * Reads WKB with one ByteBuffer whose order is reset at every geometry's order byte, so nested
 * members may mix orders, and builds JGeometry objects through the recursive read. Multipolygons
 * and collections are joined by collect into one geometry with concatenated element info. Writing
 * goes the other way: members groups the geometry's elements into point, cluster, line or polygon
 * groups, and write emits each group big-endian through a DataOutputStream. Errors carry the byte
 * offset where the fault began.
 */
package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.driver.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 *  Converts between geometry <code>STRUCT</code>s and the OGC well-known binary form: a byte-order
 *  byte (0 big-endian, 1 little-endian), a type (1 point, 2 line string, 3 polygon, 4 multipoint,
 *  5 multi-line string, 6 multipolygon, 7 geometry collection; 1000 more when three-dimensional),
 *  then counts and doubles. Both byte orders are read; big-endian is written.
 */
public class WKB
{
    /**
     * These are WKB type numbers. JGeometry numbers its multi types differently: 5 is a
     * multipoint, 6 a multi-line string, 7 a multipolygon and 4 a collection, and write maps them
     * onto these.
     */
    protected static final int POINT = 1, LINESTRING = 2, POLYGON = 3, MULTIPOINT = 4,
        MULTILINESTRING = 5, MULTIPOLYGON = 6, GEOMETRYCOLLECTION = 7;

    /** Reads the WKB bytes into a geometry and stores it as a geometry <code>STRUCT</code>. */
    public STRUCT toSTRUCT( byte[] wkb, OracleConnection conn )
    throws SQLException, GeometryExceptionWithContext
    {
        ByteBuffer in = ByteBuffer.wrap( wkb );
        JGeometry geom;
        // read never checks the buffer's end itself, so running out of bytes anywhere surfaces as
        // a BufferUnderflowException. It is caught here so that the offset can be reported.
        try
        {
            geom = read( in );
        }
        catch( BufferUnderflowException e )
        {
            // A failed relative get does not advance the position, so the offset is where the
            // short read began. For example, a 2-point line string cut from 41 to 40 bytes fails
            // at byte 33, because its last double needs bytes 33 to 40.
            throw error( "WKB ends inside the geometry", in.position() );
        }
        // The whole array must be exactly one geometry, so trailing bytes are rejected even when
        // they are zeros.
        if( in.hasRemaining() )
            throw error( "Bytes after the end of the geometry", in.position() );
        return JGeometry.store( geom, conn );
    }

    /** Writes the geometry of a <code>STRUCT</code> as WKB. */
    public byte[] fromSTRUCT( STRUCT struct )
    throws SQLException, GeometryExceptionWithContext
    {
        JGeometry geom = JGeometry.load( struct );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            write( new DataOutputStream( bytes ), geom );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return bytes.toByteArray();
    }

    private static GeometryExceptionWithContext error( String message, int offset )
    {
        return new GeometryExceptionWithContext( message, "at byte " + offset );
    }

    private static JGeometry read( ByteBuffer in ) throws GeometryExceptionWithContext
    {
        // Keeps the start, so that an error points at the order byte, or one byte later at the
        // type field.
        int at = in.position();
        byte order = in.get();
        if( order != 0 && order != 1 )
            throw error( "Invalid byte order " + order, at );
        // The order holds for this geometry's fields. Each member read by recursion resets it from
        // its own order byte.
        in.order( order == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );
        int type = in.getInt();
        // Any type above 1000 counts as 3D, so 1002 is a 3D line string. Exactly 1000 stays 2D and
        // reaches default as an unknown type, and so does 2001, because 2001 - 1000 = 1001.
        int dims = type > 1000 ? 3 : 2;
        switch( type > 1000 ? type - 1000 : type )
        {
            case POINT:
                double[] p = coordinates( in, 1, dims );
                // The last argument of each constructor is the SRID, so every geometry read here
                // has SRID 0.
                return dims == 3 ? new JGeometry( p[0], p[1], p[2], 0 ) : new JGeometry( p[0], p[1], 0 );
            case LINESTRING:
                // A line string of n points takes n*dims doubles; for example, three 2D points
                // read 6 doubles.
                return JGeometry.createLinearLineString( coordinates( in, count( in ), dims ), dims, 0 );
            case POLYGON:
                // A polygon is a count of rings, each ring a count of points. The rings go to
                // createLinearPolygon in the order they were read.
                double[][] rings = new double[count( in )][];
                for( int i = 0; i < rings.length; i++ )
                    rings[i] = coordinates( in, count( in ), dims );
                return JGeometry.createLinearPolygon( rings, dims, 0 );
            case MULTIPOINT:
                // Members are full WKB geometries, so each point of a multipoint carries its own
                // order byte and type.
                return JGeometry.createMultiPoint( members( in ), dims, 0 );
            case MULTILINESTRING:
                return JGeometry.createLinearMultiLineString( members( in ), dims, 0 );
            case MULTIPOLYGON:
                // Multipolygons and collections are joined by collect rather than built by a
                // factory. The gtype is dims*1000 plus 7 or 4, for example 2007 for a 2D
                // multipolygon.
                return collect( members( in ), dims * 1000 + 7 );
            case GEOMETRYCOLLECTION:
                return collect( members( in ), dims * 1000 + 4 );
            default:
                throw error( "Unknown WKB geometry type " + type, at + 1 );
        }
    }

    /** A count, which can be no larger than the bytes that are left. */
    private static int count( ByteBuffer in ) throws GeometryExceptionWithContext
    {
        // The bound is loose, since each item needs more than one byte. It still stops a huge
        // count from allocating a huge array before any data is read. A bad count is reported at
        // the offset of its own four bytes.
        int n = in.getInt();
        if( n < 0 || n > in.remaining() )
            throw error( "Invalid count " + n, in.position() - 4 );
        return n;
    }

    private static double[] coordinates( ByteBuffer in, int n, int dims )
    {
        // Reads x, y and possibly z for each point in turn. n is trusted here, so a buffer that is
        // too short ends in a BufferUnderflowException for toSTRUCT to report.
        double[] ordinates = new double[n * dims];
        for( int i = 0; i < ordinates.length; i++ )
            ordinates[i] = in.getDouble();
        return ordinates;
    }

    private static JGeometry[] members( ByteBuffer in ) throws GeometryExceptionWithContext
    {
        JGeometry[] members = new JGeometry[count( in )];
        for( int i = 0; i < members.length; i++ )
            members[i] = read( in );
        return members;
    }

    /** One geometry of all the members' elements, their ordinate offsets shifted. */
    private static JGeometry collect( JGeometry[] members, int gtype )
    {
        int[] info = new int[0];
        double[] ordinates = new double[0];
        for( JGeometry member : members )
        {
            // A point built from coordinates keeps them in the point array and has no element
            // info, so it is turned into one point element {1,1,1}.
            boolean pointForm = member.getPoint() != null;
            int[] memberInfo = pointForm ? new int[] { 1, 1, 1 } : member.getElemInfo();
            double[] memberOrdinates = pointForm ? member.getPoint() : member.getOrdinatesArray();
            int i0 = info.length, o0 = ordinates.length;
            info = Arrays.copyOf( info, i0 + memberInfo.length );
            for( int i = 0; i < memberInfo.length; i++ )
                info[i0 + i] = memberInfo[i] + ( i % 3 == 0 ? o0 : 0 );
            ordinates = Arrays.copyOf( ordinates, o0 + memberOrdinates.length );
            System.arraycopy( memberOrdinates, 0, ordinates, o0, memberOrdinates.length );
        }
        return new JGeometry( gtype, 0, info, ordinates );
    }

    private static void write( DataOutputStream out, JGeometry geom )
    throws IOException, GeometryExceptionWithContext
    {
        int dims = geom.getDimensions();
        // A point-form geometry is written as a point whatever its type, before members is
        // consulted.
        if( geom.getPoint() != null )
        {
            header( out, POINT, dims );
            writeDoubles( out, geom.getPoint() );
            return;
        }
        // members runs for every other type, so an element with no WKB form throws here before the
        // type is checked.
        List<double[][]> members = members( geom );
        int type = geom.getType();
        // Point, line and polygon types write their first member.
        if( type >= 1 && type <= 3 )
            writeMember( out, members.get( 0 ), dims );
        else if( type == 5 )
            writeMultiPoint( out, geom.getOrdinatesArray(), dims );
        else if( type == 4 || type == 6 || type == 7 )
        {
            // Each member is then written with its own header, so a collection can hold points,
            // clusters, lines and polygons.
            header( out, type == 4 ? GEOMETRYCOLLECTION : type == 6 ? MULTILINESTRING : MULTIPOLYGON, dims );
            out.writeInt( members.size() );
            for( double[][] member : members )
                writeMember( out, member, dims );
        }
        else
            throw new GeometryExceptionWithContext( "Geometry type " + type + " has no WKT or WKB form",
                                                    "in the geometry's type" );
    }

    /**
     * The geometry's elements grouped into the members that WKB writes: a point, a point cluster, a
     * line, or an outer ring with the inner rings that follow it. Each member is its element type
     * and interpretation, then the ordinates of each of its elements; a rectangle is made a closed
     * ring.
     */
    private static List<double[][]> members( JGeometry geom ) throws GeometryExceptionWithContext
    {
        int[] info = geom.getElemInfo();
        double[] ordinates = geom.getOrdinatesArray();
        int dims = geom.getDimensions();
        List<double[][]> members = new ArrayList<>();
        for( int e = 0; e < info.length / 3; e++ )
        {
            int etype = info[e * 3 + 1], interp = info[e * 3 + 2];
            // Element info is a run of triples: a 1-based offset, an element type and an
            // interpretation. An element's ordinates run to the next element's offset, or to the
            // array's end. For example, {1,1003,1,11,2003,1} with 20 ordinates splits them into
            // [0,10) and [10,20).
            int start = info[e * 3] - 1;
            int end = ( e + 1 < info.length / 3 ) ? info[e * 3 + 3] - 1 : ordinates.length;
            double[] coords = Arrays.copyOfRange( ordinates, start, end );
            boolean ring = etype == 1003 || etype == 2003;
            // 1003 is an outer ring and 2003 an inner one. Interpretation 3 gives two corners,
            // which are expanded to a closed 5-point ring.
            if( ring && interp == 3 )
                coords = rectangleRing( coords, dims, etype == 2003 );
            else if( !( etype == 1 || ( interp == 1 && ( etype == 2 || ring ) ) ) )
                throw new GeometryExceptionWithContext( "Element type " + etype + " with interpretation "
                    + interp + " has no WKT or WKB form", "at element " + ( e + 1 ) );
            // An inner ring joins the preceding member only when that member opened with an outer
            // ring, as its first row {etype, interp} tells. An inner ring with nothing to join
            // becomes a member of its own.
            if( etype == 2003 && !members.isEmpty() && members.get( members.size() - 1 )[0][0] == 1003 )
            {
                // Arrays have a fixed size, so the polygon is removed, copied one row longer and
                // added back at the end, which keeps the members in order.
                double[][] polygon = members.remove( members.size() - 1 );
                polygon = Arrays.copyOf( polygon, polygon.length + 1 );
                polygon[polygon.length - 1] = coords;
                members.add( polygon );
            }
            else
                members.add( new double[][] { { etype, interp }, coords } );
        }
        return members;
    }

    /** The closed ring of a rectangle given by two corners, counter-clockwise unless inner. */
    private static double[] rectangleRing( double[] corners, int dims, boolean inner )
    {
        // Corners {2,1,5,4} give (2 1, 5 1, 5 4, 2 4, 2 1); for an inner ring xs and ys swap
        // roles, giving (2 1, 2 4, 5 4, 5 1, 2 1).
        int[] xs = { 0, dims, dims, 0, 0 }, ys = { 0, 0, dims, dims, 0 };
        double[] ring = new double[5 * dims];
        for( int i = 0; i < 5; i++ )
        {
            // Copying the whole first corner first fills a third ordinate from the first corner; x
            // and y are then overwritten.
            System.arraycopy( corners, 0, ring, i * dims, dims );
            ring[i * dims] = corners[( inner ? ys : xs )[i]];
            ring[i * dims + 1] = corners[( inner ? xs : ys )[i] + 1];
        }
        return ring;
    }

    private static void writeMember( DataOutputStream out, double[][] member, int dims ) throws IOException
    {
        // Row 0 holds the element type and interpretation as doubles. Every later row is an
        // ordinate array, one per ring for a polygon.
        int etype = (int) member[0][0];
        // Interpretation 1 is a single point; a larger one is a point cluster, which is written as
        // a multipoint.
        if( etype == 1 && member[0][1] == 1 )
        {
            header( out, POINT, dims );
            writeDoubles( out, member[1] );
        }
        else if( etype == 1 )
            writeMultiPoint( out, member[1], dims );
        else if( etype == 2 )
        {
            header( out, LINESTRING, dims );
            writePoints( out, member[1], dims );
        }
        else
        {
            header( out, POLYGON, dims );
            // The ring count is the number of rows after the header row, so an outer ring with one
            // hole gives 2.
            out.writeInt( member.length - 1 );
            for( int i = 1; i < member.length; i++ )
                writePoints( out, member[i], dims );
        }
    }

    private static void writeMultiPoint( DataOutputStream out, double[] coords, int dims ) throws IOException
    {
        header( out, MULTIPOINT, dims );
        // For example, {1,2,3,4} in 2D gives the count 2 and then two full points, each with its
        // own order byte and type.
        out.writeInt( coords.length / dims );
        for( int i = 0; i < coords.length; i += dims )
        {
            header( out, POINT, dims );
            writeDoubles( out, Arrays.copyOfRange( coords, i, i + dims ) );
        }
    }

    private static void header( DataOutputStream out, int type, int dims ) throws IOException
    {
        // The order byte is always 0, matching the big-endian bytes that DataOutputStream writes.
        out.writeByte( 0 );
        out.writeInt( dims == 3 ? type + 1000 : type );
    }

    private static void writePoints( DataOutputStream out, double[] coords, int dims ) throws IOException
    {
        out.writeInt( coords.length / dims );
        writeDoubles( out, coords );
    }

    private static void writeDoubles( DataOutputStream out, double[] values ) throws IOException
    {
        for( double v : values )
            out.writeDouble( v );
    }
}
