// Stand-in for the database driver's internal connection type, written from its callers; the real
// driver is not part of this project. OracleDriver's connections implement it.
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
}
