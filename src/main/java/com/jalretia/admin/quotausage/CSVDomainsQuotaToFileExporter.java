/*
 * Writes domain quota usage as semicolon-separated lines, one per domain for each date, into a
 * single buffer. For each domain, its JSON data is copied into a new object with an added "name"
 * entry. That object's key set gives the header line, preceded by "date", and its values give the
 * data line, both in the object's iteration order. write sends the whole buffer to the stream as
 * UTF-8.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class CSVDomainsQuotaToFileExporter implements QuotaToFileExporter {

  private final OutputStream mOutputStream;
  private final StringBuffer mStringBuffer;

  public CSVDomainsQuotaToFileExporter(OutputStream outputStream) {
    this.mOutputStream = outputStream;
    this.mStringBuffer = new StringBuffer();
  }

  @Override
  public void addQuotaUsage( Date               date,
                             QuotaUsageData     quotaUsageData,
                             boolean            headersAlreadyPrinted)
    throws IOException {

    Map<String, DomainData> quotaDomainsUsage = quotaUsageData.domainData;

    for (String domainName : quotaDomainsUsage.keySet()) {
      JSONObject jsonDomainData = new JSONObject();
      // The copy keeps the "name" entry out of the DomainData's own JSON and lets it join the keys
      // and values listed below.
      jsonDomainData.putAll(quotaDomainsUsage.get(domainName).toJSON());
      jsonDomainData.put("name", domainName);
      // The returned true is carried forward, so within one call only the first domain can emit
      // the header. A caller that passes false again on a later call gets another header line.
      headersAlreadyPrinted = printHeaders(jsonDomainData.keySet(), headersAlreadyPrinted);
      printValues(date, jsonDomainData.values());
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

    // Day/month/year form, so each line opens with the date under the "date" header.
    DateFormat dateFormat   = new SimpleDateFormat("dd/MM/yyyy");

    mStringBuffer.append(dateFormat.format(date)).append(';');
    for (Object obj : objectList) {
      // Values are written in the same iteration order as the keys that produced the header.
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
    CSVDomainsQuotaToFileExporter that = (CSVDomainsQuotaToFileExporter) o;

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
