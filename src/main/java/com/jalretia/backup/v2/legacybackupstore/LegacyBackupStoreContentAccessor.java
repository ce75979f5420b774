/*
 * Gives access to the content blob of one metadata state, stored under the backup directory at
 * items/<first two digest characters>/<digest>, where the digest string comes from the state's
 * container.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.InputStream;

public class LegacyBackupStoreContentAccessor implements ContentAccessor
{

  private final Directory     mBackupDir;
  private final MetadataState mState;

  public LegacyBackupStoreContentAccessor(
      Directory mBackupDirectory, MetadataState state
  )
  {
    mBackupDir = mBackupDirectory;
    mState = state;
  }

  public boolean hasDigest()
  {
    return mState.getContainer().has("digest");
  }

  public String getDigest()
  {
    return mState.getContainer().getString("digest");
  }

  public InputStream getDigestContent() throws VfsError
  {
    File digestFile = getDigestContentFile();
    if (!digestFile.exists().syncAndGet()) {
      // Absence of the computed file raises an unchecked RuntimeException rather than a VfsError.
      throw new RuntimeException("Digest content not found " + this.getDigest());
    }
    return digestFile.openInputStreamWrapper();
  }

  private File getDigestContentFile()
  {
    String digest = getDigest();
    // For example, digest abcdef resolves to items/ab/abcdef; a digest shorter than two characters
    // makes substring throw.
    String digestDir = digest.substring(0, 2);
    return mBackupDir.resolveDirectory("items")
                     .resolveDirectory(digestDir).resolveFile(digest);
  }

}
