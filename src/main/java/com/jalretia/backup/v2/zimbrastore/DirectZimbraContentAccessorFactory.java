/*
 * Serves an item's blob straight from the storage tree, using the item's database row rather than
 * a mailbox object. The class is both factory and accessor: get returns this instance, so the
 * digest and content come from the same item info. getDigestContent asks the store manager for the
 * blob path, resolves it under the storage root, checks that the file exists, and then opens it.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.openzal.zal.FullItemInfo;
import org.openzal.zal.StoreManager;

public class DirectZimbraContentAccessorFactory implements ContentAccessorFactory, ContentAccessor
{
  private final FullItemInfo mFullItemInfo;
  private final StoreManager mStoreManager;
  private final ZxVFS        mStorageRoot;

  public DirectZimbraContentAccessorFactory(
    FullItemInfo zimbraFullItemInfo,
    StoreManager storeManager,
    ZxVFS storageRoot
  )
  {
    mFullItemInfo = zimbraFullItemInfo;
    mStoreManager = storeManager;
    mStorageRoot = storageRoot;
  }

  @Override
  public Optional<ContentAccessor> get(MetadataState state)
  {
    // The state is ignored and this instance is returned even when no digest exists, so callers
    // must check hasDigest.
    return new Optional<ContentAccessor>(this);
  }

  @Override
  public boolean hasDigest()
  {
    // An empty digest string counts as no digest, the same as null.
    return mFullItemInfo.blobDigest != null && !mFullItemInfo.blobDigest.isEmpty();
  }

  @Override
  public String getDigest()
    throws Exception
  {
    return mFullItemInfo.blobDigest;
  }

  private File getContentFile()
  {
    String path = mStoreManager.getStore(mFullItemInfo.locator).getBlobPath(
      mFullItemInfo.mailboxId,
      mFullItemInfo.itemId,
      mFullItemInfo.modContent
    );

    // The path is resolved relative to the storage root, so one leading slash is dropped: "/a/b"
    // becomes "a/b".
    if (path.startsWith("/"))
    {
      path = path.substring(1, path.length());
    }

    return mStorageRoot.getRoot().resolveFile(new RelativePath(path));
  }

  @Override
  public InputStream getDigestContent()
    throws Exception
  {
    File file = getContentFile();
    if (!file.exists().syncAndGet())
    {
      throw new BlobNotFoundException(file.getPath().toString(),
                                      mFullItemInfo.mailboxId, mFullItemInfo.itemId);
    }

    InputStream inputStream = null;
    try
    {
        inputStream = file.openInputStreamWrapper();
    }
    catch(VfsError ex)
    {
        BlobNotFoundException newEx =
                new BlobNotFoundException(file.getPath().toString(),
                    mFullItemInfo.mailboxId, mFullItemInfo.itemId);
        // Keeps the VFS error as the cause, so the underlying reason survives while callers still
        // get BlobNotFoundException.
        newEx.initCause(ex);
        throw newEx;
    }

    // If the recorded item size differs from the file size, the stream is probed for gzip and then
    // reopened so reading starts from the first byte; only a gzipped file is wrapped in
    // GZIPInputStream. Equal sizes return the raw stream without a probe.
    if (mFullItemInfo.size != file.size().syncAndGet())
    {
      boolean isGzipped = VfsUtils.isGzipped(inputStream);
      inputStream.close();
      inputStream = file.openInputStreamWrapper();
      if (isGzipped) {
        return new GZIPInputStream(inputStream);
      }
    } 
    return inputStream;
  }
}
