/*
 * A content accessor with no digest: it reports none, returns an empty digest string and returns a
 * null content stream.
 */
package com.jalretia.backup.v2;

import java.io.InputStream;

public class StubContentAccessor implements ContentAccessor {
  @Override
  public boolean hasDigest() {
    return false;
  }

  @Override
  public String getDigest() {
    return "";
  }

  @Override
  public InputStream getDigestContent() throws Exception {
    return null;
  }
}
