/*
 * Holds the two header fields the shapefile reader uses. Both stay zero until fromBuffer copies
 * them from a header buffer. The two fields use different byte orders, so each needs its own
 * helper.
 */
package oracle.spatial.util;

/**
 * The 100-byte header that starts both the main (.shp) and the index (.shx) file of a shapefile.
 */
public class ShapefileHdr {
  /** file length in 16-bit words, header included */
  protected int fileLength;
  /** shape type of every record in the file, one of ShapefileReaderJGeom's AV_ constants */
  protected int shapeType;

 /**
  * read the header fields from the first 100 bytes of a shapefile. The file length is
  * big-endian at byte 24, the shape type little-endian at byte 32.
  */
  public void fromBuffer( byte[] buffer ) {
    fileLength = ShapefileReaderJGeom.makeIntBigEndian( buffer, 24 );
    shapeType = ShapefileReaderJGeom.makeIntLittleEndian( buffer, 32 );
  }
}
