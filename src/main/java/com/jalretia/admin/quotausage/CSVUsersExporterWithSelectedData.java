/*
 * Pivots user quota usage into a table with one row per user and one column per distinct date,
 * where each cell holds a single chosen field. addQuotaUsage records the date as a column once,
 * points mCurrentColumn at it, and stores each user's selected value at that index in the user's
 * row, keyed by the user's name field. Nothing is formatted until write, which builds the header
 * from the collected dates and the rows from the map, then sends both as UTF-8. Row order follows
 * HashMap iteration.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Users CSV exporter with ordered date and selected user field
 */
public class CSVUsersExporterWithSelectedData implements QuotaToFileExporter {

  private final StringBuffer                      mDataStringBuffer;
  private final StringBuffer                      mHeadersStringBuffer;
  /**
   * Distinct dates in first-seen order; a position in this list is the column number shared by
   * every row.
   */
  private final ArrayList<Date>                   mDatesHeader;
  /**
   * Maps each user's name value to that user's cells, indexed by column.
   */
  private final Map<Object, ArrayList<Object>>    mLinesValues;
  private       OutputStream                      mOutputStream;
  private       QuotaField                        mUserField;
  /**
   * Column of the date being added, set by addQuotaUsage before the rows are filled.
   */
  private       int                               mCurrentColumn;

  public CSVUsersExporterWithSelectedData(OutputStream outputStream, QuotaField userField) {
    mOutputStream = outputStream;
    mUserField = userField;
    mDataStringBuffer = new StringBuffer();
    mHeadersStringBuffer = new StringBuffer();
    mDatesHeader = new ArrayList<Date>();
    mLinesValues = new HashMap<Object, ArrayList<Object>>();
  }

  @Override
  public void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException {
    addDateOnHeader(date);
    // A repeated date is not added again, so it maps back to its existing column and its values
    // overwrite the earlier ones. For example, dates A, B, A give columns 0, 1, 0.
    mCurrentColumn = mDatesHeader.indexOf(date);
    addLinesValues(quotaUsage);
  }

  @Override
  public void write() throws IOException {
    // The header depends on every date collected, so it is built here rather than per call.
    // Because the buffers are not cleared, a second write appends the header and rows again and
    // sends them doubled.
    printHeaders();
    mOutputStream.write(mHeadersStringBuffer.toString().getBytes("UTF-8"));
    printValues();
    mOutputStream.write(mDataStringBuffer.toString().getBytes("UTF-8"));
  }

  /**
   * If the user already exists, add the selected value to its list,
   * else create a new list holding the value
   */
  private void addLinesValues(QuotaUsageData quotaUsageData) {
    List<UserQuotaUsage> quotaUsersUsage = quotaUsageData.quotaUsageList;
    for (UserQuotaUsage quotaUsages : quotaUsersUsage) {
      JSONObject jsonQuotaUsage = quotaUsages.toJSON();
      // The row key is the user's name field, so a user seen on an earlier date reuses the same
      // list.
      if(mLinesValues.keySet().contains(jsonQuotaUsage.get(UserQuotaUsage.FIELD_NAME))) {
        setValueAtColumn(mLinesValues.get(jsonQuotaUsage.get(UserQuotaUsage.FIELD_NAME)), jsonQuotaUsage.get(mUserField.getFieldName()));
      } else {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        // A new user first seen at a later date gets leading empty cells from setValueAtColumn.
        setValueAtColumn(arrayList, jsonQuotaUsage.get(mUserField.getFieldName()));
        mLinesValues.put(jsonQuotaUsage.get(UserQuotaUsage.FIELD_NAME),arrayList);
      }
    }
  }

  /**
   * Stores the value under the current date column, leaving empty cells for missing dates
   */
  private void setValueAtColumn(ArrayList<Object> values, Object value) {
    // Pads with nulls up to the current column so that the set call stays in range. For example, a
    // user first seen at column 2 gets [null, null, value].
    while (values.size() <= mCurrentColumn) {
      values.add(null);
    }
    values.set(mCurrentColumn, value);
  }

  private void addDateOnHeader(Date date) {
    if (!mDatesHeader.contains(date)) {
      mDatesHeader.add(date);
    }
  }

  /**
   * Prints the header line: the name column followed by one column per date
   */
  @SuppressWarnings( {"unchecked", "UnusedDeclaration"} )
  private boolean printHeaders() {
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    // The "name" column heads the user names that printValues writes first on each line.
    mHeadersStringBuffer.append("name").append(';');
    for (Date date : mDatesHeader) {
      mHeadersStringBuffer.append(dateFormat.format(date)).append(';');
    }
    mHeadersStringBuffer.append("\n");
    return true;
  }

  /**
   * Prints one line per user with all the collected values
   */
  private void printValues() throws IOException {
    for (Object userName : mLinesValues.keySet()) {
      mDataStringBuffer.append(userName).append(';');
      ArrayList<Object> values = mLinesValues.get(userName);
      for (int i = 0; i < mDatesHeader.size(); i++) {
        // Rows shorter than the date list, for users missing from later dates, get empty cells;
        // stored nulls are printed empty as well.
        Object value = i < values.size() ? values.get(i) : null;
        mDataStringBuffer.append(value == null ? "" : value).append(';');
      }
      mDataStringBuffer.append("\n");
    }
  }

  @SuppressWarnings( "SimplifiableIfStatement" )
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    // Equality compares the textual form of the buffers, dates and rows, plus the field name and
    // the stream's class.
    CSVUsersExporterWithSelectedData that = (CSVUsersExporterWithSelectedData) o;

    if (mDataStringBuffer != null ? !mDataStringBuffer.toString().equals(that.mDataStringBuffer.toString()) :
        that.mDataStringBuffer != null) return false;
    if (mDatesHeader != null ? !mDatesHeader.toString().equals(that.mDatesHeader.toString()) :
        that.mDatesHeader != null) return false;
    if (mHeadersStringBuffer != null ? !mHeadersStringBuffer.toString().equals(that.mHeadersStringBuffer.toString()) :
        that.mHeadersStringBuffer != null) return false;
    if (mLinesValues != null ? !mLinesValues.toString().equals(that.mLinesValues.toString()) :
        that.mLinesValues != null) return false;
    if (mOutputStream != null ? !mOutputStream.getClass().equals(that.mOutputStream.getClass()) :
        that.mOutputStream != null) return false;
    if (mUserField != null ? !mUserField.getFieldName().equals(that.mUserField.getFieldName()) :
        that.mUserField != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = mDataStringBuffer != null ? mDataStringBuffer.hashCode() : 0;
    result = 31 * result + (mHeadersStringBuffer != null ? mHeadersStringBuffer.hashCode() : 0);
    result = 31 * result + (mDatesHeader != null ? mDatesHeader.hashCode() : 0);
    result = 31 * result + (mLinesValues != null ? mLinesValues.hashCode() : 0);
    result = 31 * result + (mOutputStream != null ? mOutputStream.hashCode() : 0);
    result = 31 * result + (mUserField != null ? mUserField.hashCode() : 0);
    return result;
  }
}
