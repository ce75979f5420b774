/*
 * Picks a concrete exporter from the output format (JSON or CSV), the data type (users or domains)
 * and an optional field name. When the field name resolves to a non-empty name, a single-field
 * exporter replaces the full one. The result is always wrapped in QuotaExporterFilteredBy, so
 * filtering behaves the same for every format.
 */
package com.jalretia.admin.quotausage;

import com.jalretia.admin.UsageDataType;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.utils.OutputType;

import java.io.OutputStream;

public class QuotaToFileExporterFactory {

  public QuotaToFileExporterFactory(
    OutputStream outputStream,
    OutputType outputType,
    String fieldWillBeExported,
    String filterBy,
    UsageDataType dataType
  ) {
    mOutputStream = outputStream;
    mOutputType = outputType;
    mFieldWillBeExported = fieldWillBeExported;
    mFilterBy = filterBy;
    mDataType = dataType;
  }


  public QuotaToFileExporter getExporter() throws ZxError {
    QuotaToFileExporter quotaToFileExporter;
    if (mOutputType.equals(OutputType.JSON)) {
      quotaToFileExporter = buildJSONExporter();
    } else if (mOutputType.equals(OutputType.CSV)) {
      quotaToFileExporter = buildCSVExporter();
    } else {
      // Any format other than JSON or CSV fails here with an unchecked exception, not with
      // ZxError.
      throw new RuntimeException("Invalid output type requested.");
    }
    // The wrapper is added even when filterBy is empty; in that case it passes batches through
    // unchanged.
    return new QuotaExporterFilteredBy(mDataType, mFilterBy, quotaToFileExporter);
  }

  private QuotaToFileExporter buildJSONExporter() throws ZxError {
    // The full users exporter is the default, so a data type that is neither USERS nor DOMAINS
    // ends up here, though the filter wrapper then forwards nothing to it.
    QuotaToFileExporter quotaToFileExporter = new JSONUsersQuotaToFileExporter(mOutputStream);
    if (mDataType.equals(UsageDataType.USERS)) {
      UsersQuotaField usersField = new UsersQuotaField(mFieldWillBeExported);
      // An empty field name means no single field was chosen, so the full users exporter is kept.
      if (!usersField.getFieldName().isEmpty()) {
        quotaToFileExporter = new JSONSingleUsersQuotaToFileExporter(mOutputStream, usersField);
      }
    } else if (mDataType.equals(UsageDataType.DOMAINS)) {
      // For domains the default is replaced straight away, and may be replaced again by the
      // single-field variant below.
      quotaToFileExporter = new JSONDomainsQuotaToFileExporter(mOutputStream);
      DomainsQuotaField domainsField = new DomainsQuotaField(mFieldWillBeExported);
      if (!domainsField.getFieldName().isEmpty()) {
        quotaToFileExporter = new JSONSingleDomainQuotaToFileExporter(mOutputStream, domainsField);
      }
    }
    return quotaToFileExporter;
  }

  private QuotaToFileExporter buildCSVExporter() throws ZxError {
    // Same selection as the JSON builder but with CSV classes: full output by default, and the
    // selected-data variants when the field name is non-empty.
    QuotaToFileExporter quotaToFileExporter = new CSVUsersQuotaToFileExporter(mOutputStream);
    if (mDataType.equals(UsageDataType.USERS)) {
      UsersQuotaField usersField = new UsersQuotaField(mFieldWillBeExported);
      if (!usersField.getFieldName().isEmpty()) {
        quotaToFileExporter = new CSVUsersExporterWithSelectedData(mOutputStream, usersField);
      }
    } else if (mDataType.equals(UsageDataType.DOMAINS)) {
      quotaToFileExporter = new CSVDomainsQuotaToFileExporter(mOutputStream);
      DomainsQuotaField domainsField = new DomainsQuotaField(mFieldWillBeExported);
      if (!domainsField.getFieldName().isEmpty()) {
        quotaToFileExporter = new CSVDomainsExporterWithSelectedData(mOutputStream, domainsField);
      }
    }
    return quotaToFileExporter;
  }

  private final OutputType mOutputType;
  private final OutputStream mOutputStream;
  private final String mFieldWillBeExported;

  private String mFilterBy;

  private UsageDataType mDataType;
}
