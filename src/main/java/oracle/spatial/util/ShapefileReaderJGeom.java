package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.spatial.geometry.JGeometry;

/**
 * ShapefileReaderJGeom returns a (java) JGeometry from an arcview shapefile.
 *
 * @see oracle.spatial.geometry.JGeometry
 */
public class ShapefileReaderJGeom {
  /** The arcview Shapetype field for null shape object */
  public static final int AV_NULL 	 = 0;
  /** The arcview Shapetype field for single point object */
  public static final int AV_POINT 	 = 1;
  /** The arcview Shapetype field for arc object */
  public static final int AV_ARC 	 = 3;
  /** The arcview Shapetype field for polygon object */
  public static final int AV_POLYGON 	 = 5;
  /** The arcview Shapetype field for multi-point object */
  public static final int AV_MULTIPOINT  = 8;

  protected int 	nRecords;	// number of geom records in main file

  protected int		type = AV_NULL;	// shape type (from main file hdr)


  protected byte 	recBuffer[];
  protected double  partBuffer[];
  protected int     bufferLen;
  protected int     partBufferLen;
  protected int     cnt;

  protected String 		namePrefix;	// prefix for name of shape files

  protected ShapefileHdr 	mainFileHdr;	// main file header
  protected ShapefileHdr 	idxFileHdr;	// index file header

  protected RandomAccessFile  mainFIS; // main file input stream
  protected RandomAccessFile  idxFIS;	// index file input stream

 /**
  * obtain proper shape type (and underlying JGeometry) of the shape
  * object which is represented by the byte array passed to this routine.
  *
  * The JGeometry will have the specified SRID and number of dimensions.
  *
  * NOTE: this routine expects arcview geometry in the format described in
  * the Arcview Technical Description. In particular, note that coordinate
  * values appear as little-endian values.
  *
  * @param bytes the byte array representing the arcview geometry object.
  * @param nDims the desired number of dimensions
  * @param srid  the SRID of the resulting geometry
  *
  * @return JGeometry object
  */
  public static JGeometry getGeometry( byte[] bytes, int nDims, int srid )
						 throws Exception {
    // A record starts with an 8-byte header, so the shape type sits at byte 8 and the shape
    // content begins at byte 12. This matches the buffer that getGeometryBytes returns, which
    // keeps that header.
    return( getGeometry( bytes, makeIntLittleEndian( bytes, 8 ), 12,
      		         nDims, srid) );
  }

 /**
  * obtain JGeometry for the given shape type
  * from the byte array passed to this routine.
  * @return JGeometry object
  */
  protected static JGeometry getGeometry( byte[] bytes, int stype,
					  int byteOfs, int nDims, int srid )
						throws Exception {
    // A null shape yields null rather than an empty geometry, so callers must check the result. An
    // unknown type throws, and the message carries the buffer length.
    switch( stype ) {
      case AV_NULL:
	return( null );
      case AV_POINT:
	return( makePoint( bytes, byteOfs, nDims, srid ) );
      case AV_ARC:
      case AV_POLYGON:
	return( makePoly( bytes, stype, byteOfs, nDims, srid ) );
      case AV_MULTIPOINT:
	return( makeMPoint( bytes, byteOfs, nDims, srid ) );
      default:
	throw new Exception( "Type not recognized: " +
		stype + " / " + bytes.length );
    }
  }

 /**
  * create single point representation from bytes
  * @param ofs offset into byte array
  */
  protected static JGeometry makePoint( byte bytes[], int ofs, int nDims,
					int srid ) throws IOException {
    // Only X and Y are read, 16 bytes from ofs, whatever nDims is.
    double p[] = new double[2];
    p[0] = makeDoubleLittleEndian( bytes, ofs );
    ofs += 8;
    p[1] = makeDoubleLittleEndian( bytes, ofs );
    ofs += 8;

    return( JGeometry.createPoint( p, nDims, srid ) );
  }

 /**
  * create multi-point representation from bytes
  * @param ofs offset into byte array
  */
  protected static JGeometry makeMPoint( byte bytes[], int ofs, int nDims,
					 int srid ) throws IOException {
    JGeometry pGeoms[];

    // Past the 32-byte bounding box come a 4-byte point count and then 16 bytes per point.
    ofs += 32; // skip the mbr
    int nPoints = makeIntLittleEndian( bytes, ofs );
    // The count is checked against the bytes left before any array is sized from it. A negative or
    // oversized count throws instead of allocating.
    checkCount( nPoints, 16, bytes, ofs + 4 );
    pGeoms = new JGeometry[nPoints];
    ofs += 4;

    for( int i = 0; i < nPoints; ++i ) {
      double p[] = new double[2];
      p[0] = makeDoubleLittleEndian( bytes, ofs );
		ofs += 8;
      p[1] = makeDoubleLittleEndian( bytes, ofs );
		ofs += 8;
      pGeoms[i] = JGeometry.createPoint( p, nDims, srid );
      }

    return( JGeometry.createMultiPoint( pGeoms, nDims, srid ) );
  }

 /**
  * returns twice the signed area of a 2-D ring
  *
  * negative --> clockwise
  * positive --> counter-clockwise
  * NOTE: this method ignores the Z (or M) dimension in the polygon
  */
  public static double signedArea2( JGeometry polygon ) {
    double area = 0.0;
    double coords[] = polygon.getOrdinatesArray();
    int nDims = polygon.getDimensions();
    int nPoints = polygon.getNumPoints();
    double x0, y0, x1, y1;

    // The loop adds no closing edge from the last point back to the first. The sum is twice the
    // area only when the last point repeats the first. Example: (0,0),(1,0),(1,1),(0,1),(0,0)
    // gives 0+1+1+0 = 2, which is positive, so counter-clockwise.
    for ( int i=0; i<(nPoints-1); ++i) {
      x0 = coords[(i*nDims)];
      y0 = coords[(i*nDims)+1];
      x1 = coords[((i+1)*nDims)];
      y1 = coords[((i+1)*nDims)+1];
      area += x0*y1 - y0*x1;
    }
    return area;
  }

 /**
  * create polygon representation from bytes
  * @param ofs offset into byte array
  * @param type the arcview type, AV_ARC or AV_POLYGON
  */
  protected static JGeometry makePoly( byte bytes[], int type, int ofs,
				       int nDims, int srid )
					throws IOException {
    // Layout after the box: part count, point count, then one 4-byte start index per part, then
    // the coordinates.
    ofs += 32; // skip the mbr
    int nPolys = makeIntLittleEndian( bytes, ofs );
    ofs += 4;
    // This checks that nPolys 4-byte part indices fit after the point-count field, which starts at
    // ofs + 4.
    checkCount( nPolys, 4, bytes, ofs + 4 );

    // read in all the parts
    int parts[] = new int[nPolys+1];
    int nPoints = makeIntLittleEndian( bytes, ofs );
    ofs += 4;

    // The total point count is stored as a sentinel end index, so part i spans parts[i] to
    // parts[i+1], the last part included.
    parts[nPolys] = nPoints;
    for( int i = 0; i < nPolys; ++i ) {
      parts[i] = makeIntLittleEndian( bytes, ofs );
      ofs += 4;
    }

    double coords[];
    if (type == AV_POLYGON) {
	JGeometry polys[] = new JGeometry[nPolys];

	for( int i = 0; i < nPolys; ++i ) {
	  // The difference is taken in long so that corrupt indices cannot wrap. A decreasing index
	  // gives a negative count, which is rejected.
	  nPoints = checkCount( (long) parts[(i+1)] - parts[(i)], 8L * nDims, bytes, ofs );
	  coords = new double[(nPoints * nDims)];
	  for( int j = 0; j < (nPoints * nDims); ++j ) {
	    coords[j] = makeDoubleLittleEndian( bytes, ofs );
		  ofs += 8;
	  }
	  polys[i] = JGeometry.createLinearLineString( coords, nDims, srid );
	}

	// outer ring counter-clockwise, inner rings clockwise
	double finalCoords[][] = new double[polys.length][];
	// The first ring is made counter-clockwise and every later ring clockwise. A ring is reversed
	// only when its signed area has the wrong sign, and a zero area is left as is.
	for (int i = 0; i < polys.length; i++)  {
	    finalCoords[i] = polys[i].getOrdinatesArray();
	    if (i == 0 && signedArea2(polys[0]) < 0.0) {
		int l = polys[0].getOrdinatesArray().length;
		double[] tmp1 = new double[l];
		// This reverses point order two values at a time. With l = 8, tmp1[0..1] takes the last
		// point from finalCoords[i][6..7].
		for (int j = 0; j < l; j += 2) {
		    tmp1[j] = finalCoords[0][l - (j+2)];
		    tmp1[j+1] = finalCoords[0][l - (j+1)];
		}
		finalCoords[0] = tmp1;
	    }
	    else if ( i > 0 && signedArea2(polys[i]) > 0.0) {
		int l = polys[i].getOrdinatesArray().length;
		double[] tmp1 = new double[l];
		for (int j = 0; j < l; j += 2) {
		    tmp1[j] = finalCoords[i][l - (j+2)];
		    tmp1[j+1] = finalCoords[i][l - (j+1)];
		}
		finalCoords[i] = tmp1;
	    }

	}

	return( JGeometry.createLinearPolygon(finalCoords, nDims, srid ));


    }
    // for linestrings
    else {
      // A single part becomes a plain line string; several parts become a multi-line string.
      if (nPolys == 1) { // LineString
	nPoints = checkCount( (long) parts[1] - parts[0], 8L * nDims, bytes, ofs );
	coords = new double[nPoints * nDims];
	for( int i = 0; i < (nPoints * nDims); ++i ) {
	  coords[i] = makeDoubleLittleEndian( bytes, ofs );
	  ofs += 8;
	}
	return( JGeometry.createLinearLineString( coords, nDims, srid ) );
      }
      else { // MultiLineString
	  JGeometry polys[] = new JGeometry[nPolys];

	  for( int i = 0; i < nPolys; ++i ) {
		nPoints = checkCount( (long) parts[(i+1)] - parts[(i)], 8L * nDims, bytes, ofs );
		coords = new double[(nPoints * nDims)];
		for( int j = 0; j < (nPoints * nDims); ++j ) {
	  		coords[j] = makeDoubleLittleEndian( bytes, ofs );
		  	ofs += 8;
		}
		polys[i] = JGeometry.createLinearLineString( coords, nDims, srid );
	  }

	  return( JGeometry.createLinearMultiLineString( polys, nDims, srid));
      }
    }
  }

 /**
  * verify that count items of unitSize bytes fit into the byte array
  * starting at ofs
  */
  private static int checkCount( long count, long unitSize, byte[] bytes,
				 int ofs ) throws IOException {
    // The product is computed in long so that it cannot overflow. Any count that passes is at most
    // bytes.length, so the cast to int is exact.
    if( count < 0 || count * unitSize > (long) bytes.length - ofs )
      throw new IOException( "Invalid count in shape record: " + count );
    return( (int) count );
  }

 /**
  * swap bytes of the desired input field
  * byte order will be reversed for the specified field
  * @param bytes the byte array
  * @param ofs the offset into the byte arrray
  */
  public static void swapBytes( byte[] bytes, int ofs, int len ) {
    byte tmp;

    // When len is odd, the middle byte stays in place.
    for( int i = 0; i < (len/2); ++i ) {
      tmp = bytes[(ofs + i)];
      bytes[(ofs + i)] = bytes[(ofs + len - 1 - i)];
      bytes[(ofs + len - 1 - i)] = tmp;
    }
  }

 /**
  * make an int representation from the passed in bytes
  * @param bytes the big endian byte array
  * @param offset the offset into the byte arrray
  */
  protected static int makeIntBigEndian( byte[] bytes, int offset ) {
    return( ( (bytes[offset+0] << 24) & 0xff000000 ) |
            ( (bytes[offset+1] << 16) & 0x00ff0000 ) |
            ( (bytes[offset+2] <<  8) & 0x0000ff00 ) |
            ( (bytes[offset+3]      ) & 0x000000ff )
    );
  }

 /**
  * make an int representation from the passed in bytes
  * @param bytes the little endian byte array
  * @param offset the offset into the byte array
  */
  protected static int makeIntLittleEndian( byte[] bytes, int offset ) {
    // Each byte is sign-extended when promoted to int, and the masks drop those extra bits. Bytes
    // 0xFF,0,0,0 give 255, not -1.
    return( ( (bytes[offset+3] << 24) & 0xff000000 ) |
            ( (bytes[offset+2] << 16) & 0x00ff0000 ) |
            ( (bytes[offset+1] <<  8) & 0x0000ff00 ) |
            ( (bytes[offset+0]      ) & 0x000000ff )
    );
  }

 /**
  * make a double representation from the passed in bytes
  * @param bytes the big endian byte array
  * @param offset the offset into the byte array
  */
  protected static double makeDoubleBigEndian( byte[] bytes, int offset ) {
    // assemble the 64 bits of the double, then reinterpret them
    long l =
        ( ((long) bytes[offset+0] << 56) & 0xff00000000000000L ) |
        ( ((long) bytes[offset+1] << 48) & 0x00ff000000000000L ) |
        ( ((long) bytes[offset+2] << 40) & 0x0000ff0000000000L ) |
        ( ((long) bytes[offset+3] << 32) & 0x000000ff00000000L ) |
        ( ((long) bytes[offset+4] << 24) & 0x00000000ff000000L ) |
        ( ((long) bytes[offset+5] << 16) & 0x0000000000ff0000L ) |
        ( ((long) bytes[offset+6] <<  8) & 0x000000000000ff00L ) |
        ( ((long) bytes[offset+7]      ) & 0x00000000000000ffL );
    // The bits are reinterpreted as an IEEE 754 double, not converted numerically.
    return( Double.longBitsToDouble( l ) );
  }

 /**
  * make a double representation from the passed in bytes
  * @param bytes the little endian byte array
  * @param offset the offset into the byte array
  */
  protected static double makeDoubleLittleEndian( byte[] bytes, int offset ) {
    // assemble the 64 bits of the double, then reinterpret them
    long l =
        ( ((long) bytes[offset+7] << 56) & 0xff00000000000000L ) |
        ( ((long) bytes[offset+6] << 48) & 0x00ff000000000000L ) |
        ( ((long) bytes[offset+5] << 40) & 0x0000ff0000000000L ) |
        ( ((long) bytes[offset+4] << 32) & 0x000000ff00000000L ) |
        ( ((long) bytes[offset+3] << 24) & 0x00000000ff000000L ) |
        ( ((long) bytes[offset+2] << 16) & 0x0000000000ff0000L ) |
        ( ((long) bytes[offset+1] <<  8) & 0x000000000000ff00L ) |
        ( ((long) bytes[offset+0]      ) & 0x00000000000000ffL );
    return( Double.longBitsToDouble( l ) );
  }

 /**
  * constructor; opens the shapefile with the specified name
  */
  public ShapefileReaderJGeom(String fileName, int wordSize) throws IOException {

    // these are set in openShapefile
    nRecords =  0;
    idxFIS = null;
    mainFIS = null;
    namePrefix = null;

    // initialize buffers
    bufferLen 	  = 512;
    // The buffer must hold at least the 100-byte file headers read in openShapefile.
    recBuffer 	  = new byte[bufferLen];

    	// With bufferLen 512 this gives 65.
    	partBufferLen = (bufferLen/8) + 1;
	partBuffer = new double[partBufferLen * wordSize];

    mainFileHdr = new ShapefileHdr();
    idxFileHdr =  new ShapefileHdr();

    cnt = 0;

    openShapefile( fileName, wordSize );
  }

  /**
   * open the shapefile with the specified name
   */
  protected void openShapefile( String name, int wordSize) throws IOException {
    namePrefix = new String( name );
    String mainName;
    String idxName;

    // The match is case-sensitive. A name without ".shp" gets the suffix appended, and the .shx
    // name is always derived from the .shp name.
    if( name.lastIndexOf(".shp") < 0 ) {
      mainName = new String( name + ".shp" );
      namePrefix = new String( name );
    }
    else { // name contains .shp
      mainName = new String( name );
      namePrefix = new String(name.substring( 0, name.lastIndexOf(".shp") ));
    }
    idxName = new String( mainName.substring( 0, mainName.lastIndexOf(".shp")) + ".shx" );

    mainFIS = new RandomAccessFile( mainName, "r" );

    // read in the main file header
    mainFIS.read( recBuffer, 0, 100 );
    mainFileHdr.fromBuffer( recBuffer );

    try {
      idxFIS = new RandomAccessFile( idxName, "r" );
    } catch( IOException e ) {
      mainFIS.close();
      throw e;
    }

    // read in the index file header
    idxFIS.read( recBuffer, 0, 100 );
    idxFileHdr.fromBuffer( recBuffer );

    type = mainFileHdr.shapeType;
    // The index header is 100 bytes and each entry is 8 bytes. With wordSize 2 and fileLength 54,
    // (108 - 100) / 8 gives 1 record.
    nRecords = ((idxFileHdr.fileLength * wordSize) - 100) / 8;
  }

 /**
  * close shapefile
  */
  public void closeShapefile() throws IOException
  {
    if( mainFIS != null ) mainFIS.close();
    if( idxFIS != null ) idxFIS.close();
  }

  // return byte array with the corresponding geometry form
  // the mainfile
  public byte[] getGeometryBytes(int recordId, int wordSize) throws IOException {
     IndexRecord ir = new IndexRecord();
     if( !mainRecordOffset( recordId, ir , wordSize) )
       throw new IOException( "No index record " + recordId );

     int ofs = ir.offset;  // for reading (start of Geometry bytes)
     // The bounds are checked in long, and against the real file length, before the buffer is
     // allocated. A negative offset or length from a bad index entry throws here.
     if( ofs < 0 || ir.contentLen < 0 ||
         (long) ir.contentLen + 8 > mainFIS.length() - ofs )
       throw new IOException( "Invalid record length: " + ir.contentLen );
     // The length includes the 8-byte record header, which getGeometry expects at the front.
     int len = ir.contentLen + 8; // account for the two-word record header
     byte[] retBuffer = new byte[len];

     // get the bytes from the main file
     mainFIS.seek(ofs);
     mainFIS.read( retBuffer, 0, len );

     return(retBuffer);
  }

 /**
  * return byte offset of requested index file record
  */
  protected long idxRecordOffset( int idxNum ) {
    // 100 - size of shapefile header
    // 4   - sizeof( idx.offset )
    // 4   - sizeof( idx.contentLen )
    return( (100) + (idxNum * (4+4)) );
  }

 /**
  * obtain the mainRecordOffset and content length for the specified main file record
  */
  protected boolean mainRecordOffset( int id, IndexRecord ir, int wordSize ) {
    try {
      idxFIS.seek( idxRecordOffset( id ) );
    } catch ( IOException i ) {
      System.err.println( "Error: " + i );
      return( false );
    }

    // read in the index file record
    try {
      // RandomAccessFile.readInt reads big-endian, unlike the little-endian coordinates. The
      // stored value is in words, so it is scaled to bytes here.
      ir.offset = idxFIS.readInt() * wordSize;
    }
    catch ( IOException i ) {
	  System.err.println("Error: " + i );
	  return( false );
    }
    try {
      ir.contentLen = (idxFIS.readInt() * wordSize);
    }
    catch ( IOException i ) {
	  System.err.println("Error: " + i );
	  return( false );
    }
    return( true );
  }


  public int numRecords() {
    return( nRecords );
  }

}
