/*
 * Checks the requested dimension and the record type, then hands a byte-array shape record, with
 * the dimension and SRID, to ShapefileReaderJGeom.getGeometry; a null record yields null.
 */
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

/**
 *  Converts shapefile geometry records, given as byte arrays, to <code>JGeometry</code> objects.
 *  Only two-dimensional data is supported.
 */
public class AdapterShapefileJGeom {

    public JGeometry importGeometry( Object shapeRecord, int dim, int srid )
    {
        if( shapeRecord == null )
            return null;
        
        // This check sits outside the try block, so its specific message reaches the caller
        // unchanged.
        if( dim!=2 )
            throw new RuntimeException(dim+"-Dimension data not currently supported.");
            
        try
        {
            if( shapeRecord instanceof byte[] )
            {
                return ShapefileReaderJGeom.getGeometry( (byte[])shapeRecord, dim, srid );
            }
            else
                throw new RuntimeException("Geometry Imput Type Not Supported");

        }
        catch( Exception e )
        {
            // Every exception raised inside the try, including the unsupported-type one above,
            // surfaces only as "Invalid Geometry".
            throw new RuntimeException("Invalid Geometry");
        }

    }

}
