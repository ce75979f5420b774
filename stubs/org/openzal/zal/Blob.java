// Stand-in for the host mail server's API (org.openzal.zal): a blob (message content) as a file.
package org.openzal.zal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Blob
{
  File getFile();

  String getKey();

  InputStream getInputStream() throws IOException;

  String getDigest() throws java.io.IOException;

  long getSize() throws IOException;

  Blob setDigest(String digest);

  Blob setSize(long size);

  void renameTo(String newPath) throws IOException;

  String getVolumeId();

  boolean hasMailboxInfo();

  MailboxBlob toMailboxBlob();
}
