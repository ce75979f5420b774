/*
 * QuotaUsageDataExporter calls addQuotaUsage once per matching dated batch, then calls write once
 * at the end.
 */
package com.jalretia.admin.quotausage;

import java.io.IOException;
import java.util.Date;

public interface QuotaToFileExporter {

  void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException;

  void write() throws IOException;

}
