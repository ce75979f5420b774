/*
 * Writes each user's quota usage as one semicolon-separated line per date, using every field of
 * the user's JSON form. The first user's key set supplies the header line, prefixed with "date",
 * unless the caller passes true. Values are written in the JSON object's iteration order, so lines
 * line up with the header only while each user's JSON has the same keys in the same order. write
 * sends the accumulated buffer as UTF-8.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CSVUsersQuotaToFileExporter implements QuotaToFileExporter {
  private final OutputStream mOutputStream;
  private final StringBuffer mStringBuffer;

  public CSVUsersQuotaToFileExporter(OutputStream outputStream) {
    this.mOutputStream = outputStream;
    this.mStringBuffer = new StringBuffer();
  }

  @Override
  public void addQuotaUsage( Date               date,
                             QuotaUsageData     quotaUsageData,
                             boolean            headersAlreadyPrinted)
    throws IOException {

    List<UserQuotaUsage> quotaUsersUsage = quotaUsageData.quotaUsageList;

    for (UserQuotaUsage quotaUsages : quotaUsersUsage) {
      JSONObject jsonQuotaUsage = quotaUsages.toJSON();
      // The returned true is carried forward, so only the first user in a call can print the
      // header. An empty list prints nothing, not even the header.
      headersAlreadyPrinted = printHeaders(jsonQuotaUsage.keySet(), headersAlreadyPrinted);
      printValues(date, jsonQuotaUsage.values());
    }
  }

  @Override
  public void write() throws IOException {
    mOutputStream.write(mStringBuffer.toString().getBytes("UTF-8"));
  }

  @SuppressWarnings( {"unchecked", "UnusedDeclaration"} )
  private boolean printHeaders(Set<String> headerList,
                               boolean     headerAlreadyPrinted)
    throws IOException {

    if (headerAlreadyPrinted) {
      return true;
    }

    // The leading "date" column matches the date that printValues writes first on each line.
    mStringBuffer.append("date").append(';');
    for (String header : headerList) {
      mStringBuffer.append(header).append(';');
    }
    mStringBuffer.append("\n");
    return true;
  }

  @SuppressWarnings( {"unchecked", "UnusedDeclaration"} )
  private void printValues(Date date,Collection<Object> objectList) throws IOException {

    DateFormat dateFormat   = new SimpleDateFormat("dd/MM/yyyy");

    // Day/month/year form, filling the "date" column, and each value that follows is written
    // through its toString.
    mStringBuffer.append(dateFormat.format(date)).append(';');
    for (Object obj : objectList) {
      mStringBuffer.append(obj.toString()).append(';');
    }
    mStringBuffer.append("\n");
  }

  @SuppressWarnings( "SimplifiableIfStatement" )
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    // Equality compares the buffered text and the stream's class, not the stream instance.
    CSVUsersQuotaToFileExporter that = (CSVUsersQuotaToFileExporter) o;

    if (mOutputStream != null ? !mOutputStream.getClass().equals(that.mOutputStream.getClass()) : that.mOutputStream != null) {
      return false;
    }
    if (mStringBuffer != null ? !mStringBuffer.toString().equals(that.mStringBuffer.toString()) : that.mStringBuffer != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
    result = 31 * result + (mStringBuffer != null ? mStringBuffer.hashCode() : 0);
    return result;
  }
}
