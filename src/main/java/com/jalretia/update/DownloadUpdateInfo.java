/*
 * Immutable result of an update check or download: it may name a major update, a minor update with
 * its jalretia.jar URL, and an exception. Each getter throws RuntimeException when its value is
 * absent, so callers test isMajorUpdateAvailable, isMinorUpdateAvailable or hasException first.
 * Every constructor delegates to the four-argument one and leaves unset fields null.
 */
package com.jalretia.update;

import org.openzal.zal.lib.Version;

public class DownloadUpdateInfo
{
  private final String mMinorJalreTiaUpdateUrl;
  private final Throwable mException;
  private final Version mMinorUpdate;
  private final Version mMajorUpdate;

  public boolean isMajorUpdateAvailable()
  {
    return mMajorUpdate != null;
  }

  public Version getMajorUpdateVersion()
  {
    if(mMajorUpdate != null) {
      return mMajorUpdate;
    } else {
      throw new RuntimeException();
    }
  }

  public boolean isMinorUpdateAvailable()
  {
    return mMinorUpdate != null;
  }

  public Version getMinorUpdateVersion()
  {
    if(mMinorUpdate != null) {
      return mMinorUpdate;
    } else {
      throw new RuntimeException();
    }
  }

  /**
   * Has no matching check method; DoRetrievePackage reads it only after confirming that a minor
   * update is present.
   */
  public String getMinorJalreTiaUpdateUrl()
  {
    if(mMinorJalreTiaUpdateUrl != null) {
      return mMinorJalreTiaUpdateUrl;
    } else {
      throw new RuntimeException();
    }
  }

  public boolean hasException()
  {
    return mException != null;
  }

  public Throwable getException()
  {
    if(mException != null) {
      return mException;
    } else {
      throw new RuntimeException();
    }
  }

  public DownloadUpdateInfo() {
    this(null, null, null, null);
  }

  /**
   * Failure result: no update field is set, so both availability checks report false and only
   * hasException is true.
   */
  public DownloadUpdateInfo(Exception exception) {
    this(null, null, null, exception);
  }

  public DownloadUpdateInfo(Version majorUpdate) {
    this(majorUpdate, null, null, null);
  }

  /**
   * Minor update with the jalretia.jar URL to download.
   */
  public DownloadUpdateInfo(Version minorUpdate, String minorJalreTiaUpdateUrl) {
    this(null, minorUpdate, minorJalreTiaUpdateUrl, null);
  }


  /**
   * DownloadUpdate uses this when the offered version cannot be installed but a micro version can;
   * the micro version goes into minorUpdate.
   */
  public DownloadUpdateInfo(
      Version majorUpdate,
      Version minorUpdate,
      String minorJalreTiaUpdateUrl
  )
  {
    this(majorUpdate, minorUpdate, minorJalreTiaUpdateUrl, null);
  }

  public DownloadUpdateInfo(
      Version majorUpdate,
      Version minorUpdate,
      String minorJalreTiaUpdateUrl,
      Throwable exception
  )
  {
    mMajorUpdate = majorUpdate;
    mMinorUpdate = minorUpdate;
    mMinorJalreTiaUpdateUrl = minorJalreTiaUpdateUrl;
    mException = exception;
  }
}
