/*
 * Presents a JDBC result set whose cursor the caller has already moved onto row 1 as if it were
 * still before that row, so code that starts with a next() loop still sees the first row. The
 * wrapper adds one piece of state, a flag. The flag is set at construction and cleared by the
 * first next(). That first next() answers true without touching the wrapped set. Every later
 * next(), and every other method, goes straight to the wrapped set. Callers must therefore wrap
 * only after a next() that returned true, and then read through the wrapper so the flag and the
 * wrapped cursor stay in step.
 */
package com.jalretia.utils;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * ResultSet whose cursor the caller has already moved onto the first row (to see whether there
 * is one). The first next() stays on that row and answers true; from then on every call goes to
 * the wrapped result set.
 */
@SuppressWarnings("deprecation")
public class ResultSetOneResultWrapper implements ResultSet
{
  /**
   * The wrapped result set, used for the life of the wrapper. Closing the wrapper closes it, and
   * every method except next() and isBeforeFirst() forwards to it unchanged.
   */
  private final ResultSet mResultSet;
  /**
   * True until the first next() on the wrapper. Only next() clears it and nothing sets it back, so
   * moving the wrapped cursor with beforeFirst(), first(), absolute() or similar leaves it as it
   * is.
   */
  private       boolean   mBeforeFirst;

  /**
   * Takes the set as given, with no null check. A null argument surfaces as a NullPointerException
   * on the first forwarded call, though the first next() still answers true because that call
   * never reads the field.
   */
  public ResultSetOneResultWrapper(ResultSet resultSet)
  {
    mResultSet = resultSet;
    // Starts in the before-first state even though the wrapped cursor already sits on row 1; the
    // first next() closes exactly that gap.
    mBeforeFirst = true;
  }

  @Override
  public boolean next() throws SQLException
  {
    // Example with a two-row set the caller advanced once. Call 1 returns true here and the
    // wrapped cursor stays on row 1. Call 2 forwards, moves to row 2 and returns true. Call 3
    // forwards and returns false. A while (next()) loop over the wrapper thus visits each row
    // once.
    if (mBeforeFirst)
    {
      // Cleared before returning so the shortcut fires only once. If it stayed set, every next()
      // would answer true without moving and a read loop would never end.
      mBeforeFirst = false;
      // Answers true without asking the wrapped set. If the caller's own next() had returned
      // false, this still reports a row, and the getter that follows fails inside the wrapped set.
      return true;
    }
    // From the second call on, the wrapper adds nothing: the result and any SQLException come from
    // the wrapped set.
    return mResultSet.next();
  }

  @Override
  public boolean isBeforeFirst() throws SQLException
  {
    // Reports the wrapper's view, not the wrapped cursor's. It is true before the first next()
    // although the wrapped set, asked directly, would say false because its cursor is on row 1.
    return mBeforeFirst;
  }

  @Override
  public boolean absolute(int row) throws SQLException
  {
    // Cursor moves other than next() go to the wrapped set and leave mBeforeFirst alone. After the
    // first next(), absolute(3) followed by next() lands on row 4 through the forwarding branch.
    return mResultSet.absolute(row);
  }

  @Override
  public void afterLast() throws SQLException
  {
    // Forwarded as is. On a forward-only wrapped set, JDBC has this and the other scrolling moves
    // throw, and that exception reaches the caller unchanged.
    mResultSet.afterLast();
  }

  @Override
  public void beforeFirst() throws SQLException
  {
    // Rewinds only the wrapped cursor. Once the flag is false after the first next(), a later
    // next() forwards and lands on row 1 again, so a second pass over the rows works through the
    // wrapper.
    mResultSet.beforeFirst();
  }

  @Override
  public void cancelRowUpdates() throws SQLException
  {
    // Row-editing calls act on whatever row the wrapped cursor is on. Right after wrapping, that
    // is already row 1.
    mResultSet.cancelRowUpdates();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    // Warnings live in the wrapped set. The wrapper keeps none of its own, so clearing here clears
    // them for both references.
    mResultSet.clearWarnings();
  }

  @Override
  public void close() throws SQLException
  {
    // Closes the wrapped set itself, so the original reference is closed too. mBeforeFirst is left
    // as it was.
    mResultSet.close();
  }

  @Override
  public void deleteRow() throws SQLException
  {
    // Deletes the row under the wrapped cursor. The flag is not touched.
    mResultSet.deleteRow();
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException
  {
    // Column lookup reads no row, so the cursor shortcut does not affect it.
    return mResultSet.findColumn(columnLabel);
  }

  @Override
  public boolean first() throws SQLException
  {
    // Moves the wrapped cursor to row 1 and returns its answer. If called after the first next(),
    // a following next() goes on to row 2.
    return mResultSet.first();
  }

  @Override
  public Array getArray(String columnLabel) throws SQLException
  {
    // Every column getter reads the row under the wrapped cursor. Because the caller advanced that
    // cursor before wrapping, they already return row 1 values before the wrapper's first next(),
    // while isBeforeFirst() still reports true.
    return mResultSet.getArray(columnLabel);
  }

  @Override
  public Array getArray(int columnIndex) throws SQLException
  {
    // An index is 1-based as in JDBC. It goes to the wrapped set unchanged, and so does any error
    // for an index out of range.
    return mResultSet.getArray(columnIndex);
  }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException
  {
    // Streams come from the wrapped set's current row. Under JDBC they stop being valid once that
    // cursor moves, which includes the wrapper's second next().
    return mResultSet.getAsciiStream(columnLabel);
  }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    return mResultSet.getAsciiStream(columnIndex);
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
  {
    // This scale overload is deprecated in JDBC, which is why the class suppresses deprecation
    // warnings. The scale goes to the wrapped set unchanged.
    return mResultSet.getBigDecimal(columnLabel, scale);
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException
  {
    // BigDecimal getters return null for SQL NULL, unlike the primitive getters further down.
    return mResultSet.getBigDecimal(columnLabel);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
  {
    return mResultSet.getBigDecimal(columnIndex, scale);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    return mResultSet.getBigDecimal(columnIndex);
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    // The returned stream belongs to the wrapped set. Read it fully before the next cursor move or
    // getter call on either reference.
    return mResultSet.getBinaryStream(columnLabel);
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    return mResultSet.getBinaryStream(columnIndex);
  }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException
  {
    return mResultSet.getBlob(columnLabel);
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException
  {
    return mResultSet.getBlob(columnIndex);
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException
  {
    // Primitive getters give false or zero for SQL NULL. Call wasNull() afterwards to tell the two
    // apart; it forwards too, so it reflects this same read.
    return mResultSet.getBoolean(columnLabel);
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException
  {
    return mResultSet.getBoolean(columnIndex);
  }

  @Override
  public byte getByte(String columnLabel) throws SQLException
  {
    return mResultSet.getByte(columnLabel);
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException
  {
    return mResultSet.getByte(columnIndex);
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException
  {
    // The byte array comes from the wrapped set's driver. The wrapper neither copies nor checks
    // it.
    return mResultSet.getBytes(columnLabel);
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException
  {
    return mResultSet.getBytes(columnIndex);
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException
  {
    // Readers, like streams, are tied to the wrapped set's current row and cursor.
    return mResultSet.getCharacterStream(columnLabel);
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    return mResultSet.getCharacterStream(columnIndex);
  }

  @Override
  public Clob getClob(String columnLabel) throws SQLException
  {
    // LOB handles are produced by the wrapped set. Their lifetime follows its driver, not the
    // wrapper.
    return mResultSet.getClob(columnLabel);
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException
  {
    return mResultSet.getClob(columnIndex);
  }

  @Override
  public int getConcurrency() throws SQLException
  {
    // Type, concurrency, holdability, fetch settings and cursor name are properties of the wrapped
    // set, and the wrapper reports them as the wrapped set has them.
    return mResultSet.getConcurrency();
  }

  @Override
  public String getCursorName() throws SQLException
  {
    return mResultSet.getCursorName();
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException
  {
    // The Calendar overloads pass the caller's calendar through, so time-zone handling stays with
    // the wrapped driver.
    return mResultSet.getDate(columnLabel, cal);
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException
  {
    return mResultSet.getDate(columnLabel);
  }

  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException
  {
    return mResultSet.getDate(columnIndex, cal);
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException
  {
    // Reads row 1 before the wrapper's first next(), like every other getter.
    return mResultSet.getDate(columnIndex);
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException
  {
    return mResultSet.getDouble(columnLabel);
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException
  {
    return mResultSet.getDouble(columnIndex);
  }

  @Override
  public int getFetchDirection() throws SQLException
  {
    // Reports the wrapped set's fetch direction. The wrapper keeps no copy of its own.
    return mResultSet.getFetchDirection();
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    return mResultSet.getFetchSize();
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException
  {
    return mResultSet.getFloat(columnLabel);
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException
  {
    return mResultSet.getFloat(columnIndex);
  }

  @Override
  public int getHoldability() throws SQLException
  {
    return mResultSet.getHoldability();
  }

  @Override
  public int getInt(String columnLabel) throws SQLException
  {
    // Both the label and index forms go to the wrapped set. Label matching, including case,
    // follows its driver.
    return mResultSet.getInt(columnLabel);
  }

  @Override
  public int getInt(int columnIndex) throws SQLException
  {
    return mResultSet.getInt(columnIndex);
  }

  @Override
  public long getLong(String columnLabel) throws SQLException
  {
    return mResultSet.getLong(columnLabel);
  }

  @Override
  public long getLong(int columnIndex) throws SQLException
  {
    return mResultSet.getLong(columnIndex);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Metadata comes from the wrapped set, so column names and counts can be read before calling
    // next() on the wrapper.
    return mResultSet.getMetaData();
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException
  {
    // The national-character getters forward like their plain counterparts.
    return mResultSet.getNCharacterStream(columnLabel);
  }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException
  {
    return mResultSet.getNCharacterStream(columnIndex);
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException
  {
    return mResultSet.getNClob(columnLabel);
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException
  {
    return mResultSet.getNClob(columnIndex);
  }

  @Override
  public String getNString(String columnLabel) throws SQLException
  {
    return mResultSet.getNString(columnLabel);
  }

  @Override
  public String getNString(int columnIndex) throws SQLException
  {
    return mResultSet.getNString(columnIndex);
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
  {
    // Conversion to the requested class is done entirely by the wrapped set's driver.
    return mResultSet.getObject(columnLabel, type);
  }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
  {
    // The type map goes through unchanged. The wrapper registers no mappings of its own.
    return mResultSet.getObject(columnLabel, map);
  }

  @Override
  public Object getObject(String columnLabel) throws SQLException
  {
    return mResultSet.getObject(columnLabel);
  }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
  {
    return mResultSet.getObject(columnIndex, type);
  }

  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
  {
    return mResultSet.getObject(columnIndex, map);
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException
  {
    // Returns whatever object type the wrapped driver chooses for the column.
    return mResultSet.getObject(columnIndex);
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException
  {
    return mResultSet.getRef(columnLabel);
  }

  @Override
  public Ref getRef(int columnIndex) throws SQLException
  {
    return mResultSet.getRef(columnIndex);
  }

  @Override
  public int getRow() throws SQLException
  {
    // Reports the wrapped cursor's row number. That is 1 even before the wrapper's first next(),
    // and still 1 right after it, because that next() does not move the wrapped cursor.
    return mResultSet.getRow();
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException
  {
    return mResultSet.getRowId(columnLabel);
  }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException
  {
    // Row ids and the other getters in this stretch forward without any check of the flag.
    return mResultSet.getRowId(columnIndex);
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException
  {
    return mResultSet.getSQLXML(columnLabel);
  }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException
  {
    return mResultSet.getSQLXML(columnIndex);
  }

  @Override
  public short getShort(String columnLabel) throws SQLException
  {
    return mResultSet.getShort(columnLabel);
  }

  @Override
  public short getShort(int columnIndex) throws SQLException
  {
    return mResultSet.getShort(columnIndex);
  }

  @Override
  public Statement getStatement() throws SQLException
  {
    // Returns the statement behind the wrapped set. Under JDBC, closing that statement also closes
    // the set behind this wrapper.
    return mResultSet.getStatement();
  }

  @Override
  public String getString(String columnLabel) throws SQLException
  {
    return mResultSet.getString(columnLabel);
  }

  @Override
  public String getString(int columnIndex) throws SQLException
  {
    // Like all getters, it fails in the wrapped set once that set's cursor is past the last row.
    return mResultSet.getString(columnIndex);
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException
  {
    return mResultSet.getTime(columnLabel, cal);
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException
  {
    return mResultSet.getTime(columnLabel);
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException
  {
    // Calendar handling is left to the wrapped driver, as with getDate.
    return mResultSet.getTime(columnIndex, cal);
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException
  {
    return mResultSet.getTime(columnIndex);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
  {
    return mResultSet.getTimestamp(columnLabel, cal);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException
  {
    return mResultSet.getTimestamp(columnLabel);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
  {
    return mResultSet.getTimestamp(columnIndex, cal);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    return mResultSet.getTimestamp(columnIndex);
  }

  @Override
  public int getType() throws SQLException
  {
    // The wrapper does not change the set's type: a forward-only wrapped set stays forward-only,
    // and the scrolling methods here behave exactly as on it.
    return mResultSet.getType();
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException
  {
    return mResultSet.getURL(columnLabel);
  }

  @Override
  public URL getURL(int columnIndex) throws SQLException
  {
    return mResultSet.getURL(columnIndex);
  }

  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException
  {
    // Deprecated in JDBC, like the scale form of getBigDecimal, and forwarded the same way.
    return mResultSet.getUnicodeStream(columnLabel);
  }

  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    return mResultSet.getUnicodeStream(columnIndex);
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    // Returns the wrapped set's warning chain, or whatever it returns when there are none.
    return mResultSet.getWarnings();
  }

  @Override
  public void insertRow() throws SQLException
  {
    // Inserting goes through the wrapped set's insert row. moveToInsertRow and moveToCurrentRow
    // also forward, so the flag plays no part in inserting.
    mResultSet.insertRow();
  }

  @Override
  public boolean isAfterLast() throws SQLException
  {
    // Unlike isBeforeFirst(), these position checks ask the wrapped cursor. Before the first
    // next(), isFirst() can therefore answer true while isBeforeFirst() also answers true.
    return mResultSet.isAfterLast();
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    // Reflects the wrapped set, so closing the original reference directly shows up here too.
    return mResultSet.isClosed();
  }

  @Override
  public boolean isFirst() throws SQLException
  {
    return mResultSet.isFirst();
  }

  @Override
  public boolean isLast() throws SQLException
  {
    return mResultSet.isLast();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    // Asked of the wrapped set, so the answer concerns the wrapped set's class and what it wraps,
    // not this wrapper.
    return mResultSet.isWrapperFor(iface);
  }

  @Override
  public boolean last() throws SQLException
  {
    // Moves the wrapped cursor to the last row. A following next() forwards and returns false.
    return mResultSet.last();
  }

  @Override
  public void moveToCurrentRow() throws SQLException
  {
    mResultSet.moveToCurrentRow();
  }

  @Override
  public void moveToInsertRow() throws SQLException
  {
    mResultSet.moveToInsertRow();
  }

  @Override
  public boolean previous() throws SQLException
  {
    // Moves the wrapped cursor back and leaves the flag alone. From row 2, previous() and then
    // next() return to row 2 through the forwarding branch.
    return mResultSet.previous();
  }

  @Override
  public void refreshRow() throws SQLException
  {
    // Rereads the current wrapped row, which before the first next() is row 1.
    mResultSet.refreshRow();
  }

  @Override
  public boolean relative(int rows) throws SQLException
  {
    // Passes any offset, negative or zero, to the wrapped set. relative(0) keeps the current row.
    return mResultSet.relative(rows);
  }

  @Override
  public boolean rowDeleted() throws SQLException
  {
    // These row-status checks report on the current row of the wrapped set.
    return mResultSet.rowDeleted();
  }

  @Override
  public boolean rowInserted() throws SQLException
  {
    return mResultSet.rowInserted();
  }

  @Override
  public boolean rowUpdated() throws SQLException
  {
    return mResultSet.rowUpdated();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException
  {
    // Fetch hints are stored only in the wrapped set, so getFetchDirection and getFetchSize read
    // back its values.
    mResultSet.setFetchDirection(direction);
  }

  @Override
  public void setFetchSize(int rows) throws SQLException
  {
    mResultSet.setFetchSize(rows);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Unwrapping returns what the wrapped set gives. A caller who unwraps and calls next() on the
    // result bypasses the first-next shortcut.
    return mResultSet.unwrap(iface);
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException
  {
    // Update methods change the wrapped set's current row in memory. Under JDBC they reach the
    // database only through updateRow() or insertRow(), both of which forward here.
    mResultSet.updateArray(columnLabel, x);
  }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException
  {
    mResultSet.updateArray(columnIndex, x);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    // The int and long length overloads each call their own counterpart on the wrapped set rather
    // than one calling the other.
    mResultSet.updateAsciiStream(columnLabel, x, length);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    mResultSet.updateAsciiStream(columnLabel, x, length);
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
  {
    // The forms without a length leave reading the stream to its end to the wrapped driver.
    mResultSet.updateAsciiStream(columnLabel, x);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    mResultSet.updateAsciiStream(columnIndex, x, length);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    mResultSet.updateAsciiStream(columnIndex, x, length);
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
  {
    mResultSet.updateAsciiStream(columnIndex, x);
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
  {
    mResultSet.updateBigDecimal(columnLabel, x);
  }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
  {
    mResultSet.updateBigDecimal(columnIndex, x);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    // Binary streams follow the same pattern as the ASCII ones: each overload maps to the same
    // signature on the wrapped set.
    mResultSet.updateBinaryStream(columnLabel, x, length);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    mResultSet.updateBinaryStream(columnLabel, x, length);
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
  {
    mResultSet.updateBinaryStream(columnLabel, x);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    mResultSet.updateBinaryStream(columnIndex, x, length);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    mResultSet.updateBinaryStream(columnIndex, x, length);
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
  {
    mResultSet.updateBinaryStream(columnIndex, x);
  }

  @Override
  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
  {
    // Blob updates accept a stream or a Blob. Both go to the wrapped set, which owns reading the
    // stream.
    mResultSet.updateBlob(columnLabel, inputStream, length);
  }

  @Override
  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
  {
    mResultSet.updateBlob(columnLabel, inputStream);
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException
  {
    mResultSet.updateBlob(columnLabel, x);
  }

  @Override
  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
  {
    mResultSet.updateBlob(columnIndex, inputStream, length);
  }

  @Override
  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
  {
    mResultSet.updateBlob(columnIndex, inputStream);
  }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException
  {
    mResultSet.updateBlob(columnIndex, x);
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException
  {
    // Each typed update writes to the row under the wrapped cursor, which before the wrapper's
    // first next() is row 1.
    mResultSet.updateBoolean(columnLabel, x);
  }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException
  {
    mResultSet.updateBoolean(columnIndex, x);
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException
  {
    mResultSet.updateByte(columnLabel, x);
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException
  {
    mResultSet.updateByte(columnIndex, x);
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException
  {
    mResultSet.updateBytes(columnLabel, x);
  }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException
  {
    mResultSet.updateBytes(columnIndex, x);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
  {
    // Character-stream updates forward with the Reader and length as given.
    mResultSet.updateCharacterStream(columnLabel, reader, length);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    mResultSet.updateCharacterStream(columnLabel, reader, length);
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    mResultSet.updateCharacterStream(columnLabel, reader);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
  {
    mResultSet.updateCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    mResultSet.updateCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    mResultSet.updateCharacterStream(columnIndex, x);
  }

  @Override
  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    // Clob updates, like Blob updates, come in Reader, Reader-with-length and Clob forms, all
    // forwarded.
    mResultSet.updateClob(columnLabel, reader, length);
  }

  @Override
  public void updateClob(String columnLabel, Reader reader) throws SQLException
  {
    mResultSet.updateClob(columnLabel, reader);
  }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException
  {
    mResultSet.updateClob(columnLabel, x);
  }

  @Override
  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    mResultSet.updateClob(columnIndex, reader, length);
  }

  @Override
  public void updateClob(int columnIndex, Reader reader) throws SQLException
  {
    mResultSet.updateClob(columnIndex, reader);
  }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException
  {
    mResultSet.updateClob(columnIndex, x);
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException
  {
    // Date and time updates carry no Calendar here, so zone handling is the wrapped driver's
    // default.
    mResultSet.updateDate(columnLabel, x);
  }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException
  {
    mResultSet.updateDate(columnIndex, x);
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException
  {
    mResultSet.updateDouble(columnLabel, x);
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException
  {
    mResultSet.updateDouble(columnIndex, x);
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException
  {
    mResultSet.updateFloat(columnLabel, x);
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException
  {
    mResultSet.updateFloat(columnIndex, x);
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException
  {
    mResultSet.updateInt(columnLabel, x);
  }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException
  {
    mResultSet.updateInt(columnIndex, x);
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException
  {
    mResultSet.updateLong(columnLabel, x);
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException
  {
    mResultSet.updateLong(columnIndex, x);
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    // The national-character update forms mirror their plain counterparts.
    mResultSet.updateNCharacterStream(columnLabel, reader, length);
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    mResultSet.updateNCharacterStream(columnLabel, reader);
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    mResultSet.updateNCharacterStream(columnIndex, x, length);
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    mResultSet.updateNCharacterStream(columnIndex, x);
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    mResultSet.updateNClob(columnLabel, reader, length);
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader) throws SQLException
  {
    mResultSet.updateNClob(columnLabel, reader);
  }

  @Override
  public void updateNClob(String columnLabel, NClob nClob) throws SQLException
  {
    mResultSet.updateNClob(columnLabel, nClob);
  }

  @Override
  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    mResultSet.updateNClob(columnIndex, reader, length);
  }

  @Override
  public void updateNClob(int columnIndex, Reader reader) throws SQLException
  {
    mResultSet.updateNClob(columnIndex, reader);
  }

  @Override
  public void updateNClob(int columnIndex, NClob nClob) throws SQLException
  {
    mResultSet.updateNClob(columnIndex, nClob);
  }

  @Override
  public void updateNString(String columnLabel, String nString) throws SQLException
  {
    mResultSet.updateNString(columnLabel, nString);
  }

  @Override
  public void updateNString(int columnIndex, String nString) throws SQLException
  {
    mResultSet.updateNString(columnIndex, nString);
  }

  @Override
  public void updateNull(String columnLabel) throws SQLException
  {
    // Sets the column to SQL NULL in the wrapped set's pending row.
    mResultSet.updateNull(columnLabel);
  }

  @Override
  public void updateNull(int columnIndex) throws SQLException
  {
    mResultSet.updateNull(columnIndex);
  }

  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
  {
    // scaleOrLength means digits after the decimal point for numeric values and length for streams
    // and readers, as JDBC defines it. It is passed through unchanged.
    mResultSet.updateObject(columnLabel, x, scaleOrLength);
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException
  {
    mResultSet.updateObject(columnLabel, x);
  }

  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
  {
    mResultSet.updateObject(columnIndex, x, scaleOrLength);
  }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException
  {
    mResultSet.updateObject(columnIndex, x);
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException
  {
    mResultSet.updateRef(columnLabel, x);
  }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException
  {
    mResultSet.updateRef(columnIndex, x);
  }

  @Override
  public void updateRow() throws SQLException
  {
    // Writes the pending changes of the current wrapped row. Before the wrapper's first next(),
    // that row is row 1.
    mResultSet.updateRow();
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException
  {
    mResultSet.updateRowId(columnLabel, x);
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException
  {
    mResultSet.updateRowId(columnIndex, x);
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
  {
    // SQLXML values are handed to the wrapped set as received.
    mResultSet.updateSQLXML(columnLabel, xmlObject);
  }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
  {
    mResultSet.updateSQLXML(columnIndex, xmlObject);
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException
  {
    mResultSet.updateShort(columnLabel, x);
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException
  {
    mResultSet.updateShort(columnIndex, x);
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException
  {
    // String updates forward unchanged, null included, and the wrapped driver decides how null is
    // stored.
    mResultSet.updateString(columnLabel, x);
  }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException
  {
    mResultSet.updateString(columnIndex, x);
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException
  {
    mResultSet.updateTime(columnLabel, x);
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException
  {
    mResultSet.updateTime(columnIndex, x);
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
  {
    mResultSet.updateTimestamp(columnLabel, x);
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
  {
    // The last update overload. No update method touches mBeforeFirst.
    mResultSet.updateTimestamp(columnIndex, x);
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    // Reports on the last column read from the wrapped set, whether that read went through the
    // wrapper or the original reference.
    return mResultSet.wasNull();
  }
}
