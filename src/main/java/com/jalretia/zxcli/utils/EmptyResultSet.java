/*
 * Stands in for a JDBC result set with no rows and no columns. Every cursor move reports failure
 * and leaves nothing current. Every column getter therefore throws the shared no-current-row
 * error, and every row-changing method throws a not-supported error built by readOnly. The only
 * state is a closed flag and the two fetch hints. The hints are stored and read back but change
 * nothing else, and only isClosed() reads the closed flag.
 */
package com.jalretia.zxcli.utils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only result set with no rows and no columns, returned where a query has nothing to read.
 * next() is always false, so no row is ever current: every column getter throws, and every update
 * method throws SQLFeatureNotSupportedException.
 */
public class EmptyResultSet implements ResultSet
{
  /**
   * Set by close() and read only by isClosed(). Getters and cursor methods behave the same after
   * closing, and close() may be called any number of times.
   */
  private boolean mClosed         = false;
  /**
   * Starts at FETCH_FORWARD and then holds whatever setFetchDirection last stored, with no check
   * of the value.
   */
  private int     mFetchDirection = FETCH_FORWARD;
  /**
   * 0 is the JDBC value for letting the driver choose. Any later value from setFetchSize is stored
   * as given, negatives included.
   */
  private int     mFetchSize      = 0;

  /**
   * Needs no arguments because nothing is read. Each instance keeps its own closed flag and fetch
   * hints.
   */
  public EmptyResultSet()
  {
  }

  /**
   * Builds a new exception on each call rather than sharing one, so each exception's stack trace
   * points at the getter that raised it.
   */
  private static SQLException noCurrentRow()
  {
    return new SQLException("No current row: the result set is empty");
  }

  /**
   * Returns SQLFeatureNotSupportedException, a subclass of SQLException, so callers can catch
   * either. The method name is prefixed, so readOnly("updateInt") gives "updateInt: the result set
   * is read-only".
   */
  private static SQLException readOnly(String method)
  {
    return new SQLFeatureNotSupportedException(method + ": the result set is read-only");
  }

/**
 * With no rows, every positioning call fails: absolute answers false for any row number, including
 * 1, -1 and 0.
 */
@Override
  public boolean absolute(int row) throws SQLException { return false; }

  /**
   * There is nothing to move past, so this and beforeFirst are no-ops. They do not throw,
   * consistent with the scroll-insensitive type reported below.
   */
  @Override
  public void afterLast() throws SQLException { }

  @Override
  public void beforeFirst() throws SQLException { }

  /**
   * Even cancelling is refused through readOnly, although no update can ever be pending.
   */
  @Override
  public void cancelRowUpdates() throws SQLException { throw readOnly("cancelRowUpdates"); }

  /**
   * No warnings are ever recorded, so clearing has nothing to do and getWarnings stays null.
   */
  @Override
  public void clearWarnings() throws SQLException { }

  /**
   * Only sets the flag. No resources are held, so there is nothing to release.
   */
  @Override
  public void close() throws SQLException { mClosed = true; }

  @Override
  public void deleteRow() throws SQLException { throw readOnly("deleteRow"); }

  /**
   * Every label fails because there are no columns. The label is put into the message as given.
   */
  @Override
  public int findColumn(String columnLabel) throws SQLException { throw new SQLException("Column " + columnLabel + " not found: the result set has no columns"); }

  /**
   * first, last and the other positioning checks all answer false, because no row exists to land
   * on.
   */
  @Override
  public boolean first() throws SQLException { return false; }

  /**
   * Every column getter throws before looking at its label or index. An unknown column and a
   * valid-looking one fail alike, with the no-current-row message rather than a column error.
   */
  @Override
  public Array getArray(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Array getArray(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * The deprecated scale overload must still be implemented for the interface, and it throws like
   * the rest.
   */
  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw noCurrentRow(); }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw noCurrentRow(); }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Primitive getters throw rather than return false or zero, so the empty set is never mistaken
   * for a row of SQL NULLs.
   */
  @Override
  public boolean getBoolean(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public byte getByte(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public byte getByte(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Clob getClob(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Clob getClob(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Reports CONCUR_READ_ONLY, which matches the update methods that all throw.
   */
  @Override
  public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }

  /**
   * Throws directly with just the method name, not through readOnly, because naming a cursor is
   * not a write.
   */
  @Override
  public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException("getCursorName"); }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Date getDate(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Date getDate(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public double getDouble(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public double getDouble(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Returns the stored hint: FETCH_FORWARD until setFetchDirection changes it.
   */
  @Override
  public int getFetchDirection() throws SQLException { return mFetchDirection; }

  @Override
  public int getFetchSize() throws SQLException { return mFetchSize; }

  @Override
  public float getFloat(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public float getFloat(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * A fixed answer. No cursor ever holds a row, so holdability has nothing to act on.
   */
  @Override
  public int getHoldability() throws SQLException { return HOLD_CURSORS_OVER_COMMIT; }

  @Override
  public int getInt(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public int getInt(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public long getLong(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public long getLong(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Throws rather than return zero-column metadata. Code that reads column counts before next()
   * must catch SQLException here.
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getMetaData"); }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public String getNString(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public String getNString(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * The requested type is never used, because the call fails before any conversion.
   */
  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw noCurrentRow(); }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw noCurrentRow(); }

  @Override
  public Object getObject(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw noCurrentRow(); }

  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw noCurrentRow(); }

  @Override
  public Object getObject(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Ref getRef(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Ref getRef(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * 0 is the JDBC answer when there is no current row, which is always the case here.
   */
  @Override
  public int getRow() throws SQLException { return 0; }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public short getShort(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public short getShort(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Returns null because no statement produced this set. A chained getStatement().getConnection()
   * therefore throws NullPointerException.
   */
  @Override
  public Statement getStatement() throws SQLException { return null; }

  @Override
  public String getString(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public String getString(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Time getTime(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Time getTime(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw noCurrentRow(); }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Reports scroll-insensitive, so callers may try absolute, last or previous; each simply answers
   * false.
   */
  @Override
  public int getType() throws SQLException { return TYPE_SCROLL_INSENSITIVE; }

  @Override
  public URL getURL(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public URL getURL(int columnIndex) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw noCurrentRow(); }

  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw noCurrentRow(); }

  /**
   * Always null, since no warning is ever added.
   */
  @Override
  public SQLWarning getWarnings() throws SQLException { return null; }

  @Override
  public void insertRow() throws SQLException { throw readOnly("insertRow"); }

  /**
   * false, as is isBeforeFirst below. JDBC gives both as false for a set with no rows.
   */
  @Override
  public boolean isAfterLast() throws SQLException { return false; }

  /**
   * A false here alongside a set that is still unread is the usual sign callers test for emptiness
   * before calling next().
   */
  @Override
  public boolean isBeforeFirst() throws SQLException { return false; }

  /**
   * Reflects only whether close() was called. Nothing else in the class consults it.
   */
  @Override
  public boolean isClosed() throws SQLException { return mClosed; }

  @Override
  public boolean isFirst() throws SQLException { return false; }

  @Override
  public boolean isLast() throws SQLException { return false; }

  /**
   * Wraps nothing, so it answers only for types this object itself is: true for ResultSet.class,
   * false for java.sql.Statement.class. A null iface throws NullPointerException from isInstance.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

  @Override
  public boolean last() throws SQLException { return false; }

  /**
   * Moving to or from the insert row is refused through readOnly, so the insert row can never be
   * reached.
   */
  @Override
  public void moveToCurrentRow() throws SQLException { throw readOnly("moveToCurrentRow"); }

  @Override
  public void moveToInsertRow() throws SQLException { throw readOnly("moveToInsertRow"); }

  /**
   * Always false, so a while (rs.next()) loop over this set runs zero times.
   */
  @Override
  public boolean next() throws SQLException { return false; }

  /**
   * Moving backwards fails too, for the same reason as next.
   */
  @Override
  public boolean previous() throws SQLException { return false; }

  @Override
  public void refreshRow() throws SQLException { throw readOnly("refreshRow"); }

  /**
   * Answers false for any offset, including 0, because there is no current row to stay on.
   */
  @Override
  public boolean relative(int rows) throws SQLException { return false; }

  /**
   * With no row ever current, none of these row-status checks can be true.
   */
  @Override
  public boolean rowDeleted() throws SQLException { return false; }

  @Override
  public boolean rowInserted() throws SQLException { return false; }

  @Override
  public boolean rowUpdated() throws SQLException { return false; }

  /**
   * Stored only for getFetchDirection to return. No fetching happens, so the value never has an
   * effect.
   */
  @Override
  public void setFetchDirection(int direction) throws SQLException { mFetchDirection = direction; }

  /**
   * Likewise stored for getFetchSize and otherwise unused.
   */
  @Override
  public void setFetchSize(int rows) throws SQLException { mFetchSize = rows; }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Unwraps only to types this object is: unwrap(ResultSet.class) returns this, cast, while
    // unwrap(java.sql.Connection.class) reaches the SQLException below.
    if (iface.isInstance(this))
    {
      return iface.cast(this);
    }
    // Thrown for any type this object is not, because there is no inner object to unwrap to.
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  /**
   * Every update overload throws through readOnly with its own method name before using any
   * argument, so null values, bad indexes and bad lengths all produce the same error.
   */
  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException { throw readOnly("updateArray"); }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException { throw readOnly("updateArray"); }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw readOnly("updateAsciiStream"); }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw readOnly("updateBigDecimal"); }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw readOnly("updateBigDecimal"); }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw readOnly("updateBinaryStream"); }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly("updateBinaryStream"); }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw readOnly("updateBinaryStream"); }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly("updateBinaryStream"); }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly("updateBinaryStream"); }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw readOnly("updateBinaryStream"); }

  /**
   * Blob updates are refused in all three forms, stream, stream-with-length and Blob, with one
   * shared message.
   */
  @Override
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException { throw readOnly("updateBlob"); }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw readOnly("updateBoolean"); }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw readOnly("updateBoolean"); }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException { throw readOnly("updateByte"); }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException { throw readOnly("updateByte"); }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw readOnly("updateBytes"); }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw readOnly("updateBytes"); }

  /**
   * Character-stream updates share the single name "updateCharacterStream" in their message,
   * whatever the overload.
   */
  @Override
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly("updateCharacterStream"); }

  @Override
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw readOnly("updateClob"); }

  @Override
  public void updateClob(String columnLabel, Reader x) throws SQLException { throw readOnly("updateClob"); }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException { throw readOnly("updateClob"); }

  @Override
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly("updateClob"); }

  @Override
  public void updateClob(int columnIndex, Reader x) throws SQLException { throw readOnly("updateClob"); }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException { throw readOnly("updateClob"); }

  /**
   * Date and time updates are refused the same way as every other write.
   */
  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException { throw readOnly("updateDate"); }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException { throw readOnly("updateDate"); }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException { throw readOnly("updateDouble"); }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException { throw readOnly("updateDouble"); }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException { throw readOnly("updateFloat"); }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException { throw readOnly("updateFloat"); }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException { throw readOnly("updateInt"); }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException { throw readOnly("updateInt"); }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException { throw readOnly("updateLong"); }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException { throw readOnly("updateLong"); }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw readOnly("updateNCharacterStream"); }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw readOnly("updateNCharacterStream"); }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly("updateNCharacterStream"); }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly("updateNCharacterStream"); }

  @Override
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNClob(String columnLabel, Reader x) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNClob(int columnIndex, Reader x) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException { throw readOnly("updateNClob"); }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException { throw readOnly("updateNString"); }

  @Override
  public void updateNString(int columnIndex, String x) throws SQLException { throw readOnly("updateNString"); }

  @Override
  public void updateNull(String columnLabel) throws SQLException { throw readOnly("updateNull"); }

  @Override
  public void updateNull(int columnIndex) throws SQLException { throw readOnly("updateNull"); }

  /**
   * length here is the scale-or-length argument of updateObject, unused like every argument in
   * these methods.
   */
  @Override
  public void updateObject(String columnLabel, Object x, int length) throws SQLException { throw readOnly("updateObject"); }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException { throw readOnly("updateObject"); }

  @Override
  public void updateObject(int columnIndex, Object x, int length) throws SQLException { throw readOnly("updateObject"); }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException { throw readOnly("updateObject"); }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException { throw readOnly("updateRef"); }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException { throw readOnly("updateRef"); }

  /**
   * Nothing can ever be pending, and writing a row is refused like any update.
   */
  @Override
  public void updateRow() throws SQLException { throw readOnly("updateRow"); }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException { throw readOnly("updateRowId"); }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException { throw readOnly("updateRowId"); }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw readOnly("updateSQLXML"); }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw readOnly("updateSQLXML"); }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException { throw readOnly("updateShort"); }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException { throw readOnly("updateShort"); }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException { throw readOnly("updateString"); }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException { throw readOnly("updateString"); }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException { throw readOnly("updateTime"); }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException { throw readOnly("updateTime"); }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw readOnly("updateTimestamp"); }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw readOnly("updateTimestamp"); }

  /**
   * No getter ever succeeds, so no read can have seen SQL NULL and this stays false.
   */
  @Override
  public boolean wasNull() throws SQLException { return false; }
}
