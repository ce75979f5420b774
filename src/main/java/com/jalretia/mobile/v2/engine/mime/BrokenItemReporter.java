/*
 * Sends at most one report per distinct broken item, and only when the core properties allow
 * sensitive data to be sent. The item content is read into memory, cut to its first 4096 bytes and
 * hashed with MD5. The Base64 form of that hash is the key in a shared concurrent map that records
 * which items were already reported. buildReport turns the bytes, hash and exception into a
 * mobile-module report that carries the content as Base64.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.ReportManager;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.report.Report;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.op.ModuleName;
import com.jalretia.utils.FastBase64;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

@Singleton
public class BrokenItemReporter
{
  private static final String LOGGER_NAME          = "BrokenItemReporter";
  private static final int    TRUNCATION_SIZE      = 4096;

  /**
   * Keys are Base64 MD5 hashes of truncated content. The map is emptied once it grows past 128
   * entries, so an item may be reported again after that.
   */
  private final ConcurrentHashMap<String, Boolean> mReportMap;
  private final ReportManager                      mReportManager;
  private final CoreProperties mCoreProperties;

  @Inject
  public BrokenItemReporter(
    ReportManager reportManager,
    CoreProperties coreProperties)
  {
    mReportManager = reportManager;
    mCoreProperties = coreProperties;
    mReportMap = new ConcurrentHashMap<String, Boolean>();
  }

  public void reportBrokenEmail(
    ContentProvider contentProvider,
    Exception exception)
  {
    if( !mCoreProperties.canSendSensitiveData() )
    {
      return;
    }
    InputStream inputStream = null;
    try
    {
      inputStream = contentProvider.getContent();
      byte[] raw = IOUtils.toByteArray(inputStream);

      // Both the hash and the report body use the truncated bytes, so items that share their first
      // 4096 bytes count as one.
      if (raw.length > TRUNCATION_SIZE)
      {
        raw = Arrays.copyOf(raw, TRUNCATION_SIZE);
      }

      MessageDigest hash = MessageDigest.getInstance("MD5");
      hash.update(raw);
      String hashStr = FastBase64.encodeToString(hash.digest(), false);

      // On a ConcurrentHashMap, put returns null only for a hash not seen since the last clear, so
      // two threads racing on the same item send one report.
      if (mReportMap.put(hashStr, true) == null)
      {
        Report report = buildReport(raw, hashStr, exception);
        mReportManager.doReport(report);
      }

      if (mReportMap.size() > 128)
      {
        mReportMap.clear();
      }
    }
    catch (Throwable e)
    {
      // silencing all responsibilities
      // this method should fail silently at all times
    }
    finally
    {
      IOUtils.closeQuietly(inputStream);
    }
  }

  public Report buildReport(byte[] raw, String hash, Exception exception)
  {
    String subject = "Broken email - hash " + hash;
    String body = "";
    body += "Detected a broken item with hash: " + hash + "\n";
    body += "Base64:\n";
    body += FastBase64.encodeToString(raw, true);

    Report report = new Report(true);
    report.setSubject(subject);
    report.setBody(body);
    report.setModule(ModuleName.MOBILE);
    report.setException(exception);
    report.setLogger(LOGGER_NAME);

    return report;
  }
}
