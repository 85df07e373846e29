/*
 * Parses text into WKB with a recursive-descent Parser and hands the bytes to WKB, which builds
 * the STRUCT. The reverse path asks WKB for bytes and walks them with write to produce the text.
 * WKB puts the type, with its 3D offset, before the body, so the parser writes each body to a
 * scratch buffer first and adds the header once the coordinates have shown their size. The
 * parser's dims is shared by the whole geometry: the first coordinate fixes it and every later one
 * must match.
 */
package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.STRUCT;

/**
 *  Converts between geometry <code>STRUCT</code>s and the OGC well-known text form: POINT,
 *  LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON and GEOMETRYCOLLECTION,
 *  keywords in any case, 2 or 3 numbers a coordinate. The text is carried to and from the
 *  geometry through its WKB form.
 */
public class WKT
{
    /**
     * Indexed by the WKB type once the 3D offset is dropped; index 0 has no name.
     */
    protected static final String[] NAMES = { null, "POINT", "LINESTRING", "POLYGON", "MULTIPOINT",
        "MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION" };

    protected final WKB m_wkb = new WKB();

    /** Reads the WKT text into a geometry and stores it as a geometry <code>STRUCT</code>. */
    public STRUCT toSTRUCT( byte[] wkt, OracleConnection conn )
    throws SQLException, GeometryExceptionWithContext
    {
        // new String(byte[]) decodes with the platform's default charset, and getBytes in
        // fromSTRUCT encodes the same way.
        return m_wkb.toSTRUCT( new Parser( new String( wkt ) ).parse(), conn );
    }

    /** Writes the geometry of a <code>STRUCT</code> as WKT text. */
    public byte[] fromSTRUCT( STRUCT struct )
    throws SQLException, GeometryExceptionWithContext
    {
        StringBuilder text = new StringBuilder();
        write( ByteBuffer.wrap( m_wkb.fromSTRUCT( struct ) ), text, true );
        return text.toString().getBytes();
    }

    /** Writes one WKB geometry as text, its keyword first when asked. */
    private static void write( ByteBuffer wkb, StringBuilder text, boolean keyword )
    {
        // Each geometry's own order byte is read, so members are handled too. Any value other than
        // 0 counts as little-endian.
        wkb.order( wkb.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );
        int type = wkb.getInt();
        int dims = type > 1000 ? 3 : 2;
        // Drops the 3D offset, so 1002 becomes 2.
        type = type % 1000;
        if( keyword )
            text.append( NAMES[type] ).append( ' ' );
        // A point has no count; its one coordinate sits in a single pair of parentheses, as in
        // POINT (1 2).
        int n = ( type == WKB.POINT ) ? 1 : wkb.getInt();
        text.append( '(' );
        for( int i = 0; i < n; i++ )
        {
            if( i > 0 )
                text.append( ", " );
            // For a line string n counts coordinates, and for a polygon it counts rings, each with
            // its own point count. For the multi types n counts members, each written by
            // recursion.
            if( type == WKB.POINT || type == WKB.LINESTRING )
                writeCoordinate( wkb, text, dims );
            else if( type == WKB.POLYGON )
            {
                int points = wkb.getInt();
                text.append( '(' );
                for( int j = 0; j < points; j++ )
                {
                    if( j > 0 )
                        text.append( ", " );
                    writeCoordinate( wkb, text, dims );
                }
                text.append( ')' );
            }
            else
                write( wkb, text, type == WKB.GEOMETRYCOLLECTION );
        }
        text.append( ')' );
    }

    private static void writeCoordinate( ByteBuffer wkb, StringBuilder text, int dims )
    {
        for( int i = 0; i < dims; i++ )
        {
            double d = wkb.getDouble();
            // Whole values print without a fraction, so 2.0 prints as 2 while 1.5 stays 1.5.
            // Values beyond the long range, and NaN, fail the test and use Double.toString.
            text.append( i > 0 ? " " : "" ).append( d == (long) d ? Long.toString( (long) d ) : Double.toString( d ) );
        }
    }

    /** Something a list is made of: reads it from the text and writes its WKB. */
    private interface Item
    {
        /**
         * Lets the grammar pass parse steps, mostly method references and lambdas, to member and
         * list.
         */
        void parse( DataOutputStream out ) throws GeometryExceptionWithContext, IOException;
    }

    /** Reads WKT text into big-endian WKB. */
    private static class Parser
    {
        private final String text;
        /**
         * Index of the next unread character; errors report pos + 1 as a 1-based position.
         */
        private int pos;
        /**
         * Stays 0 until the first coordinate is read, then holds 2 or 3 for the rest of the text,
         * members included.
         */
        private int dims;

        Parser( String text )
        {
            this.text = text;
        }

        byte[] parse() throws GeometryExceptionWithContext
        {
            ByteArrayOutputStream wkb = new ByteArrayOutputStream();
            try
            {
                geometry( new DataOutputStream( wkb ) );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
            // Trailing whitespace is allowed, but nothing else may follow; "POINT (1 2) x" fails
            // at character 13.
            skip();
            if( pos < text.length() )
                throw error( "Text after the end of the geometry" );
            return wkb.toByteArray();
        }

        private void geometry( DataOutputStream out ) throws GeometryExceptionWithContext, IOException
        {
            skip();
            int start = pos;
            // The keyword is the run of letters, so "POINT(1 2)" needs no space. Upper-casing lets
            // "Polygon" match as well.
            while( pos < text.length() && Character.isLetter( text.charAt( pos ) ) )
                pos++;
            String keyword = text.substring( start, pos ).toUpperCase();
            switch( keyword )
            {
                case "POINT": member( out, WKB.POINT, this::point ); break;
                case "LINESTRING": member( out, WKB.LINESTRING, this::line ); break;
                case "POLYGON": member( out, WKB.POLYGON, this::polygon ); break;
                case "MULTIPOINT":
                    // peek chooses between (1 2) and a bare 1 2 for each member, so "multipoint(1
                    // 2,3 4)" and "MULTIPOINT ((1 2), (3 4))" give the same bytes.
                    member( out, WKB.MULTIPOINT, o -> list( o, p -> member( p, WKB.POINT,
                        peek( '(' ) ? this::point : this::coordinate ) ) );
                    break;
                case "MULTILINESTRING":
                    member( out, WKB.MULTILINESTRING, o -> list( o, p -> member( p, WKB.LINESTRING, this::line ) ) );
                    break;
                case "MULTIPOLYGON":
                    member( out, WKB.MULTIPOLYGON, o -> list( o, p -> member( p, WKB.POLYGON, this::polygon ) ) );
                    break;
                case "GEOMETRYCOLLECTION":
                    // A collection's members are full geometries with their own keywords, parsed
                    // by recursion.
                    member( out, WKB.GEOMETRYCOLLECTION, o -> list( o, this::geometry ) );
                    break;
                default:
                    // pos returns to the keyword so that the error shows it, as in "CIRCLE (0 0,
                    // 1)" at character 1.
                    pos = start;
                    throw error( "Unknown geometry type '" + keyword + "'" );
            }
        }

        /** A geometry's header, then its body; the header follows the body's coordinates' count. */
        private void member( DataOutputStream out, int type, Item body )
        throws GeometryExceptionWithContext, IOException
        {
            // dims can still be 0 until the body's first coordinate has been read, so the body is
            // buffered. Only after that is it known whether the header type needs its 1000 offset.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.parse( new DataOutputStream( bytes ) );
            out.writeByte( 0 );
            out.writeInt( dims == 3 ? type + 1000 : type );
            bytes.writeTo( out );
        }

        /** '(' item {',' item} ')', written as the count of items and then the items. */
        private void list( DataOutputStream out, Item item ) throws GeometryExceptionWithContext, IOException
        {
            expect( '(' );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream items = new DataOutputStream( bytes );
            int n = 0;
            // A list holds at least one item, so "()" fails inside its first item; for a line that
            // is the error "A coordinate needs 2 or 3 numbers".
            do
            {
                item.parse( items );
                n++;
            }
            while( accept( ',' ) );
            expect( ')' );
            // The count is known only once the closing parenthesis has been read, which is why the
            // items were buffered.
            out.writeInt( n );
            bytes.writeTo( out );
        }

        private void point( DataOutputStream out ) throws GeometryExceptionWithContext, IOException
        {
            expect( '(' );
            coordinate( out );
            expect( ')' );
        }

        private void line( DataOutputStream out ) throws GeometryExceptionWithContext, IOException
        {
            // A line's body is a point count followed by coordinates, the same bytes a ring takes
            // inside a polygon; so a polygon is a list of lines.
            list( out, this::coordinate );
        }

        private void polygon( DataOutputStream out ) throws GeometryExceptionWithContext, IOException
        {
            list( out, this::line );
        }

        /** 2 or 3 numbers; every coordinate has as many as the first. */
        private void coordinate( DataOutputStream out ) throws GeometryExceptionWithContext, IOException
        {
            skip();
            int start = pos, n = 0;
            double[] values = new double[3];
            for( String number; ( number = number() ) != null; n++ )
            {
                // Checked before parsing, so values never gets a fourth slot written.
                if( n == 3 )
                    throw error( "A coordinate has more than 3 numbers" );
                try
                {
                    values[n] = Double.parseDouble( number );
                }
                catch( NumberFormatException e )
                {
                    // Steps back over the bad token, which number had already consumed.
                    pos -= number.length();
                    throw error( "Invalid number '" + number + "'" );
                }
            }
            // dims 0 means no coordinate has been read yet. "LINESTRING (0 0, 1 1 1)" fails at
            // character 18, where its second coordinate starts.
            if( n < 2 || ( dims != 0 && n != dims ) )
            {
                pos = start;
                throw error( n < 2 ? "A coordinate needs 2 or 3 numbers"
                                   : "A coordinate of " + n + " numbers among coordinates of " + dims );
            }
            // Only the first coordinate changes it, since every later one must already equal it.
            dims = n;
            for( int i = 0; i < n; i++ )
                out.writeDouble( values[i] );
        }

        /** The next number's text, or null where none follows. */
        private String number()
        {
            skip();
            int start = pos;
            // A token is any run of digits, signs, dots and e, so "1-2" is taken whole and then
            // rejected by parseDouble as an invalid number.
            while( pos < text.length() && "0123456789+-.eE".indexOf( text.charAt( pos ) ) >= 0 )
                pos++;
            return pos > start ? text.substring( start, pos ) : null;
        }

        private void skip()
        {
            while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) )
                pos++;
        }

        private boolean peek( char c )
        {
            // Whitespace is skipped before every punctuation test, so spacing never matters around
            // parentheses and commas.
            skip();
            return pos < text.length() && text.charAt( pos ) == c;
        }

        private boolean accept( char c )
        {
            if( !peek( c ) )
                return false;
            pos++;
            return true;
        }

        private void expect( char c ) throws GeometryExceptionWithContext
        {
            if( !accept( c ) )
                throw error( "'" + c + "' expected" );
        }

        private GeometryExceptionWithContext error( String message )
        {
            // The context shows at most 20 characters from pos, and nothing at the end of the
            // text. For example, "LINESTRING (0 0, 1 1  " gives character 23 and ''.
            return new GeometryExceptionWithContext( message, "at character " + ( pos + 1 ) + ": '"
                + text.substring( pos, Math.min( text.length(), pos + 20 ) ) + "'" );
        }
    }
}
