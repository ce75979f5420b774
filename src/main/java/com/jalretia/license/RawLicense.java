/*
 * Holds license bytes exactly as supplied, or as read whole from a file; LicenseValidator inspects
 * them unchanged.
 */
package com.jalretia.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class RawLicense
{
  public byte[] data;

  public RawLicense(byte[] data)
  {
    this.data = data;
  }

  public RawLicense(File file) throws IOException
  {
    data = IOUtils.toByteArray(new FileInputStream(file));
  }
}
