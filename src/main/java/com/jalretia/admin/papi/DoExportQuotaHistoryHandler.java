/*
 * Handles an admin API call that writes one month of quota usage data to a file on the server.
 * handle reads the request parameters and opens the output file. It then builds a production data
 * source for the month and a file exporter for the chosen format, field and name filter, and joins
 * them in a QuotaUsageDataExporter that it runs. getReportMonth turns the optional month parameter
 * into a Date and falls back to the previous month when it is absent.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.admin.UsageDataType;
import com.jalretia.admin.properties.AdminProperties;
import com.jalretia.admin.quotausage.QUDataSourceFactory;
import com.jalretia.admin.quotausage.QuotaToFileExporterFactory;
import com.jalretia.admin.quotausage.QuotaUsageDataExporter;
import com.jalretia.lib.Error.InvalidDateFormatError;
import com.jalretia.lib.Error.UnableToOpenFileError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.OutputType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * This class serves the quota history export request.
 * This API allows an administrator to export quota data to a file with
 * several possible output formats.
 */
@Singleton
public class DoExportQuotaHistoryHandler extends ZEPAPIHandler
{
  private final AdminProperties mAdminProperties;

  @Inject
  public DoExportQuotaHistoryHandler( AdminProperties adminProperties )
  {
    mAdminProperties = adminProperties;
  }

  /**
   * Entry point for the API call, receives a ZEPAPIContext and returns a ZEPAPIResponse
   * or raises an error.
   * This method populates a QuotaUsageDataExporter, and a QUDataSourceFactory
   * with the necessary data to build them and then it lets them perform their
   * work.
   * @see QUDataSourceFactory#createDataSource()
   * @see QuotaToFileExporterFactory#getExporter()
   * @param context The context on which the handler will apply
   * @return the ZEPAPIResponse for the context received
   * @throws ZxError
   * @throws JSONException
   */
  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // month is optional; a null value makes getReportMonth fall back to the month before the
    // current one.
    final String monthStr = context.getParameter( "month", null );
    Date month = getReportMonth( monthStr );
    // Missing dataType and output parameters fall back to users and json before they are converted
    // through their fromString methods.
    UsageDataType dataType = UsageDataType.fromString( context.getParameter( "dataType", "users" ) );
    OutputType outputType = OutputType.fromString( context.getParameter( "output", "json" ) );
    // filePath defaults to an empty string, which FileOutputStream cannot open, so a call without
    // it ends in UnableToOpenFileError.
    final String outputPath = context.getParameter( "filePath", "" );
    final String filterByName = context.getParameter( "name", "" );
    final String fieldWillBeExported = context.getParameter( "what", "" );

    FileOutputStream outputStream;
    try{
      // The file is opened, and truncated if it exists, before any data is read, so an unwritable
      // path fails before any factory or exporter is built.
      outputStream = new FileOutputStream( outputPath );
    }
    catch ( FileNotFoundException e ) {
      throw new UnableToOpenFileError( outputPath );
    }

    try{
      QUDataSourceFactory dataSourceFactory =
              new QUDataSourceFactory( QUDataSourceFactory.DataSourceType.PRODUCTION, month, mAdminProperties );
      QuotaToFileExporterFactory quotaToFileExporterFactory =
              new QuotaToFileExporterFactory( outputStream, outputType, fieldWillBeExported,
                      filterByName, dataType );
      QuotaUsageDataExporter quotaUsageDataExporter =
              new QuotaUsageDataExporter( dataSourceFactory.createDataSource(), quotaToFileExporterFactory.getExporter() );
      try{
        quotaUsageDataExporter.exportData();
      } catch ( IOException e ) {
        // An IOException during export returns a response with only this message and without
        // setOk, and the file keeps whatever was written before the failure.
        resp.setMessage( "File corrupted. Exception:" + e.getMessage() );
        return resp;
      }
    }
    finally {
      // The stream is closed on every exit, including the early return after an IOException and
      // any ZxError from the factories, and close failures are swallowed.
      IOUtils.closeQuietly( outputStream );
    }
    resp.setOk();
    resp.setMessage( "Quota usage data correctly exported to " + outputPath );
    return resp;
  }

  private Date getReportMonth( String dateStr ) throws ZxError
  {
    Date date;
    if( dateStr == null ) {
      date = DateUtils.previousMonth( new Date() );
    }
    else {
      // SimpleDateFormat is lenient by default, so a month of 13 rolls into January of the next
      // year instead of failing; a valid value yields the first day of that month at midnight in
      // the default time zone.
      DateFormat df = new SimpleDateFormat( "MM/yyyy" );
      try {
        date = df.parse( dateStr );
      }
      catch ( ParseException e ) {
        throw new InvalidDateFormatError( dateStr );
      }
    }
    return date;
  }
}
