/*
 * Wraps another exporter and narrows each batch of usage data before passing it on. For USERS it
 * keeps only the user entries whose name equals the filter, and for DOMAINS only the domain whose
 * key equals it. An empty filter forwards the batch unchanged. For any other data type nothing is
 * forwarded, while write is always delegated.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UsageDataType;
import com.jalretia.admin.UserQuotaUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotaExporterFilteredBy implements QuotaToFileExporter {

  public QuotaExporterFilteredBy(
    UsageDataType dataType,
    String filterBy,
    QuotaToFileExporter quotaToFileExporter
  ) {
    mDataType = dataType;
    mFilterBy = filterBy;
    mQuotaToFileExporter = quotaToFileExporter;
  }

  @Override
  public void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException {
    if (mDataType.equals(UsageDataType.DOMAINS)) {
      addDomainsQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    } else if (mDataType.equals(UsageDataType.USERS)) {
      addUsersQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    }
  }

  @Override
  public void write()  throws IOException {
    mQuotaToFileExporter.write();
  }

  private void addUsersQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException
  {
    List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;
    // The match is an exact, case-sensitive comparison with the user name, so a filter of "a@b"
    // keeps only that account. The empty string turns filtering off instead of matching nothing.
    if (mFilterBy.isEmpty()) {
      mQuotaToFileExporter.addQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    } else {
      List<UserQuotaUsage> filteredUserQuotaUsage = new ArrayList<UserQuotaUsage>();
      for (UserQuotaUsage userQuotaUsage: quotaUsersUsage) {
        if (userQuotaUsage.getName().equals(mFilterBy)) {
          filteredUserQuotaUsage.add(userQuotaUsage);
        }
      }
      // The filtered batch carries an empty domain map, so the wrapped exporter receives user rows
      // only. With no match it still gets called, with an empty list and the same
      // headersAlreadyPrinted flag.
      QuotaUsageData filteredQuotaUsage = new QuotaUsageData(
        filteredUserQuotaUsage,
        new HashMap<String, DomainData>()
      );
      mQuotaToFileExporter.addQuotaUsage(date, filteredQuotaUsage, headersAlreadyPrinted);
    }
  }

  private void addDomainsQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException
  {
    Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;
    if (mFilterBy.isEmpty()) {
      mQuotaToFileExporter.addQuotaUsage(date, quotaUsage, headersAlreadyPrinted);
    } else {
      Map<String, DomainData> filterdDomainsUsage = new HashMap<String, DomainData>();
      // Comparing every key for equality yields at most one entry: the domain named exactly like
      // the filter.
      for (String domainName: quotaDomainsUsage.keySet()) {
        if (domainName.equals(mFilterBy)) {
          filterdDomainsUsage.put(domainName, quotaDomainsUsage.get(domainName));
        }
      }
      // Mirrors the users branch: an empty user list and only the matched domain are passed on.
      QuotaUsageData filteredQuotaUsage = new QuotaUsageData(
        new ArrayList<UserQuotaUsage>(),
        filterdDomainsUsage
      );
      mQuotaToFileExporter.addQuotaUsage(date, filteredQuotaUsage, headersAlreadyPrinted);
    }
  }

  private UsageDataType mDataType;
  private final String mFilterBy;
  private final QuotaToFileExporter mQuotaToFileExporter;

  /**
   * Two wrappers are equal when they have the same data type, the same filter text and equal
   * wrapped exporters.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;

    QuotaExporterFilteredBy that = (QuotaExporterFilteredBy) o;

    if (mDataType != that.mDataType) return false;
    if (mFilterBy != null ? !mFilterBy.equals(that.mFilterBy) : that.mFilterBy != null) return false;
    if (mQuotaToFileExporter != null ? !mQuotaToFileExporter.equals(that.mQuotaToFileExporter) : that.mQuotaToFileExporter != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields with the usual multiplier 31, counting null as 0, so equal
    // objects get equal hashes.
    int result = mDataType != null ? mDataType.hashCode() : 0;
    result = 31 * result + (mFilterBy != null ? mFilterBy.hashCode() : 0);
    result = 31 * result + (mQuotaToFileExporter != null ? mQuotaToFileExporter.hashCode() : 0);
    return result;
  }
}
