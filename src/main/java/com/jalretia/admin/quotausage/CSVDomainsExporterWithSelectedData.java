/*
 * Builds a semicolon-separated table with one row per date and one column per domain, where each
 * cell holds a single chosen field from that domain's JSON data. Each addQuotaUsage call appends
 * one data row, and also builds the header row unless the caller says it is already printed. write
 * then sends the header text followed by the data text to the stream as UTF-8. Column order
 * follows each call's map iteration, so rows line up with the header only when every map iterates
 * the domains in the same order.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Domain CSV extractor with date order and selected domain data element
 */
public class CSVDomainsExporterWithSelectedData implements QuotaToFileExporter {

  /**
   * Data rows accumulate here across calls. They are kept apart from the header text so that write
   * can emit the header first, whatever the call order.
   */
  private StringBuffer     mDataStringBuffer;
  private StringBuffer     mHeadersStringBuffer;
  private OutputStream     mOutputStream;
  /**
   * Supplies the JSON key whose value fills every cell.
   */
  private QuotaField       mDomainsField;


  public CSVDomainsExporterWithSelectedData(OutputStream outputStream, QuotaField domainsField) {
    mOutputStream = outputStream;
    mDomainsField = domainsField;
    mDataStringBuffer = new StringBuffer();
    mHeadersStringBuffer = new StringBuffer();
  }

  @Override
  public void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
      throws IOException {
    Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;
    printHeaders(quotaDomainsUsage, headersAlreadyPrinted);
    printValues(quotaDomainsUsage, date);
  }


  @Override
  public void write() throws IOException {
    // Neither buffer is cleared, so a second write sends the same content again.
    mOutputStream.write(mHeadersStringBuffer.toString().getBytes("UTF-8"));
    mOutputStream.write(mDataStringBuffer.toString().getBytes("UTF-8"));
  }

  private void addDateInLineValue(Date date) {
    // Day/month/year form, matching the "date" header column.
    DateFormat dateFormat   = new SimpleDateFormat("dd/MM/yyyy");
    mDataStringBuffer.append(dateFormat.format(date)).append(';');
  }

  /**
   * Prints the header line (the date column followed by one column per domain),
   * unless it has already been printed.
   * @return always true
   */
  private boolean printHeaders(Map<String, DomainData> quotaDomainsUsage, boolean headersAlreadyPrinted) throws IOException {
    // When the flag is true nothing is appended, which is how a caller avoids repeating the header
    // across calls.
    if (headersAlreadyPrinted) {
      return true;
    }

    mHeadersStringBuffer.append("date").append(';');
    // Header columns take the key order of the first map seen; later calls do not revise it.
    for (String domainName : quotaDomainsUsage.keySet()) {
      mHeadersStringBuffer.append(domainName).append(';');
    }
    mHeadersStringBuffer.append("\n");
    return true;
  }

  private void printValues(Map<String, DomainData> quotaDomainsUsage, Date currentLineDate) throws IOException {
    addDateInLineValue(currentLineDate);
    for (String domainName : quotaDomainsUsage.keySet()) {
      // Each cell is the selected field's value read from the domain's JSON form.
      JSONObject jsonQuotaUsage = quotaDomainsUsage.get(domainName).toJSON();
      mDataStringBuffer.append(jsonQuotaUsage.get(mDomainsField.getFieldName())).append(';');
    }
    mDataStringBuffer.append("\n");
  }

  @SuppressWarnings( "SimplifiableIfStatement" )
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    // Two exporters are equal when their buffered text and selected field name match and their
    // streams are of the same class; stream identity is not compared.
    CSVDomainsExporterWithSelectedData that = (CSVDomainsExporterWithSelectedData) o;

    if (mDataStringBuffer != null ? !mDataStringBuffer.toString().equals(that.mDataStringBuffer.toString()) : that.mDataStringBuffer != null) return false;
    if (mDomainsField != null ? !mDomainsField.getFieldName().equals(that.mDomainsField.getFieldName()) : that.mDomainsField != null) return false;
    if (mHeadersStringBuffer != null ? !mHeadersStringBuffer.toString().equals(that.mHeadersStringBuffer.toString()) : that.mHeadersStringBuffer != null) return false;
    if (mOutputStream != null ? !mOutputStream.getClass().equals(that.mOutputStream.getClass())  : that.mOutputStream != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = mDataStringBuffer != null ? mDataStringBuffer.hashCode() : 0;
    result = 31 * result + (mHeadersStringBuffer != null ? mHeadersStringBuffer.hashCode() : 0);
    result = 31 * result + (mDomainsField != null ? mDomainsField.hashCode() : 0);
    result = 31 * result + (mOutputStream != null ? mOutputStream.hashCode() : 0);
    return result;
  }
}
