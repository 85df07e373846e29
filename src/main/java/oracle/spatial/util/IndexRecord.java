/*
 * A plain holder with no checks; readers in this package set its protected fields directly.
 */
package oracle.spatial.util;

/**
 * One record of a shapefile index (.shx): where its record starts in the main file and how long
 * its content is, both in bytes once ShapefileReaderJGeom has scaled them by the word size.
 */
public class IndexRecord {
  protected int offset;
  protected int contentLen;
}
