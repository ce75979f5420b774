/*
 * Reads and writes the license file and the renew-key file, both resolved through ZEConfig.getFile
 * by fixed names. Each method resolves the file again rather than caching a File.
 */
package com.jalretia.license;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;

import java.io.File;
import java.io.IOException;

public class LicenseStore implements LicenseWriter
{
  private static final String LICENSE_FILENAME = "license.zx";
  private static final String RENEWKEY_FILENAME = "renewkey";

  @Override
  public String getLicenseFilePath()
  {
    return getLicenseFile().getAbsolutePath();
  }

  private File getRenewFile()
  {
    return ZEConfig.getFile(RENEWKEY_FILENAME);
  }

  public boolean hasRenewLicense()
  {
    // A renew-key file counts only when it exists and is non-empty; a zero-length file is treated
    // as absent.
    return getRenewFile().exists() &&
      getRenewFile().length() > 0;
  }

  public RawRenewLicense getRawRenewLicense() throws IOException
  {
    if(hasRenewLicense())
    {
      return new RawRenewLicense(ZEUtils.readByteArray(getRenewFile()));
    }
    else
    {
      // With no usable renew-key file an empty RawRenewLicense is returned instead of throwing.
      return new RawRenewLicense();
    }
  }

  @Override
  public void storeRenewLicense(RawRenewLicense rawRenewLicense) throws IOException
  {
    ZEUtils.writeByteArray(getRenewFile(), rawRenewLicense.data);
  }

  private File getLicenseFile()
  {
    return ZEConfig.getFile(LICENSE_FILENAME);
  }

  public boolean hasLicenseFile()
  {
    // Unlike the renew key, an empty license file still counts as present, and reading it yields
    // zero bytes.
    return getLicenseFile().exists();
  }

  public RawLicense getRawLicense() throws IOException
  {
    return new RawLicense(ZEUtils.readByteArray(getLicenseFile()));
  }

  @Override
  public void storeLicenseFile(RawLicense rawLicense) throws IOException
  {
    ZEUtils.writeByteArray(getLicenseFile(), rawLicense.data);
  }

  @Override
  public boolean deleteLicenseFile() throws IOException
  {
    // Returns false when the file was not deleted, including when it did not exist.
    return getLicenseFile().delete();
  }
}
