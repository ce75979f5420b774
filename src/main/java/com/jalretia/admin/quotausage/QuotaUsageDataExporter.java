/*
 * Streams dated batches from a data source into an exporter, keeping only the batches whose month
 * and year match the month the source selects. The source signals the end of data by throwing
 * EOFException, which triggers the single write. The source is closed in every case, including
 * when reading or writing fails.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.VfsError;

import java.io.EOFException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QuotaUsageDataExporter {
  private final QuotaUsageDataSource mDataSource;
  private final QuotaToFileExporter mFileExporter;

  public QuotaUsageDataExporter(QuotaUsageDataSource quotaUsageDataSource,
      QuotaToFileExporter quotaToFileExporter) {
    mDataSource = quotaUsageDataSource;
    mFileExporter = quotaToFileExporter;
  }

  public void exportData() throws VfsError, IOException {
    mDataSource.initialize();
    boolean headersAlreadyPrinted = false;
    try {
      while (true) {
        ZxPair<Date, QuotaUsageData> res = mDataSource.getNextQuotaUsageData();
        Date currentLineDate = res.first();
        QuotaUsageData quotaUsageData = res.second();
        // The flag becomes true only after the first batch actually handed to the exporter, so
        // skipped months never count as printed headers.
        if (isMonthAndYearEqualsWith(currentLineDate)) {
          mFileExporter.addQuotaUsage(currentLineDate, quotaUsageData, headersAlreadyPrinted);
          headersAlreadyPrinted = true;
        }
      }
    } catch (EOFException ex) {
      mFileExporter.write();
    } finally {
      mDataSource.close();
    }
  }

  private boolean isMonthAndYearEqualsWith(Date currentLineDate) {
    // Formatting both dates as "MM/yyyy" compares month and year only, so the first and the last
    // day of the same month both match. Both dates are formatted in the default time zone.
    DateFormat resourceDateFormat = new SimpleDateFormat("MM/yyyy");
    String selectedMonth = resourceDateFormat.format(mDataSource.getMonth());
    return selectedMonth.equals(resourceDateFormat.format(currentLineDate));
  }
}
