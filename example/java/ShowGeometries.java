/*
 * Prints every geometry of one input file as WKT, one line each. main chooses the reader by file
 * name: a GML file is parsed as XML and its root element becomes one geometry, while a shapefile
 * is read record by record. Every geometry then goes through print, which stores it as a STRUCT
 * over the connection and turns that into text with Adapters.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.AdapterShapefileJGeom;
import oracle.spatial.util.Adapters;
import oracle.spatial.util.GML;
import oracle.spatial.util.ShapefileReaderJGeom;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;

/**
 * Prints each geometry of a shapefile (.shp, its .shx beside it) or of a GML file as WKT.
 * Usage: ShowGeometries FILE
 */
public class ShowGeometries
{
    public static void main( String[] args ) throws Exception
    {
        Connection conn = DriverManager.getConnection( "jdbc:default:connection:" );
        // Only the .gml suffix selects GML; every other name is opened as a shapefile.
        if( args[0].endsWith( ".gml" ) )
        {
            DOMParser parser = new DOMParser();
            parser.parse( new File( args[0] ).toURI().toString() );
            print( GML.fromNodeToGeometry( parser.getDocument().getDocumentElement() ), conn );
            return;
        }
        ShapefileReaderJGeom shapefile = new ShapefileReaderJGeom( args[0], 2 );
        AdapterShapefileJGeom adapter = new AdapterShapefileJGeom();
        for( int i = 0; i < shapefile.numRecords(); i++ )
            print( adapter.importGeometry( shapefile.getGeometryBytes( i, 2 ), 2, 0 ), conn );
        shapefile.closeShapefile();
    }

    private static void print( JGeometry geom, Connection conn ) throws Exception
    {
        if( geom == null )
        {
            System.out.println( "(null shape)" );
            return;
        }
        CLOB wkt = Adapters.structToWkt( JGeometry.store( geom, conn ) );
        // CLOB positions start at 1, and the length is cast to int for getSubString.
        System.out.println( wkt.getSubString( 1, (int) wkt.length() ) );
    }
}
