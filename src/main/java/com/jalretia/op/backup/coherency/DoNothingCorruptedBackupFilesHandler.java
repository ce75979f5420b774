/*
 * Fallback handler that never repairs anything: every error is rethrown, and it reports zero
 * counts, zero size and no digests.
 */
package com.jalretia.op.backup.coherency;

import java.util.Collections;
import java.util.Set;

public class DoNothingCorruptedBackupFilesHandler implements CorruptedBackupFilesHandler {

  @Override
  public boolean handleException(
      Throwable e,
      Set<Throwable> exceptionChain
  ) throws Throwable {
    // Rethrowing tells the caller that this handler did not deal with the error.
    throw e;
  }

  @Override
  public int getCountHandledFiles() {
    return 0;
  }

  @Override
  public long getWrittenSize() {
    return 0;
  }

  @Override
  public Set<String> getNewDigests() {
    return Collections.emptySet();
  }
}
