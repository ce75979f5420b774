/*
 * Wraps a digest string and an already-open input stream so they can be handed over as a
 * ContentAccessor. The getters return the stored values as given, and the static check probes any
 * accessor by requesting its content once and then closing it.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.backup.v2.ContentAccessor;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DirectContentAccessor implements ContentAccessor {
  private final String      mDigest;
  private       InputStream mInputStream;

  public DirectContentAccessor( String digest, InputStream inputStream ) {
    mDigest = digest;
    mInputStream = inputStream;
  }

  public boolean hasDigest() {
    return mDigest != null && !mDigest.isEmpty();
  }

  public String getDigest() throws Exception {
    return mDigest;
  }

  public InputStream getDigestContent() throws Exception {
    return mInputStream;
  }

  /**
   * Returns true whenever getDigestContent returns without throwing, even if it returns null.
   * Whatever stream it gets is then closed quietly, so a DirectContentAccessor passed here has its
   * stored stream closed afterwards.
   */
  public static boolean isDigestAvailable(ContentAccessor contentAccessor ) {
    InputStream inputStream = null;
    try {
      inputStream = contentAccessor.getDigestContent();
      return true;
    } catch (Exception ex) {
      return false;
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }
}
