/*
 * Persists license and renewal data, deletes the stored license file and exposes that file's path.
 */
package com.jalretia.license;

import java.io.IOException;

public interface LicenseWriter
{
  void storeLicenseFile(RawLicense rawLicense) throws IOException;

  void storeRenewLicense(RawRenewLicense rawRenewLicense) throws IOException;

  boolean deleteLicenseFile() throws IOException;

  String getLicenseFilePath();
}
