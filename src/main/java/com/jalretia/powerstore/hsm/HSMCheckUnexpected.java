/*
 * Collects, during a file-system walk, every .msg file whose exact path string is absent from a
 * set supplied by the caller, and turns each into an UNEXPECTED result. Results accumulate in one
 * store for the lifetime of the instance and are read through getUnexpectedBlobs. Every callback
 * returns true, so the walk is never pruned.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ZEOperation;
import com.jalretia.powerstore.BlobInfoFromPath;
import com.jalretia.powerstore.CheckBlobResult;
import com.jalretia.powerstore.CheckBlobResultStore;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.ZEPowerstoreUtils;

import java.io.File;
import java.util.Set;

import org.openzal.zal.StoreVolume;

/**
 * HSMCheckUnexpected
 *
 * This check collects in a result store all the .msg paths that haven't been previously
 * checked, i.e. that are not contained in the given set of already checked paths.
 */
public class HSMCheckUnexpected implements HSMFileSystemCheck {

  final private Set mAlreadyChecked;
  final private ZEOperation mOp;
  final private StoreVolume mCurrentVolume;
  final private StoreAccessorProvider mStoreAccessorProvider;
  final private CheckBlobResultStore mUnexpectedBlobsResults = new CheckBlobResultStore();

  public HSMCheckUnexpected(ZEOperation op, Set alreadyChecked, StoreVolume currentVolume,
      StoreAccessorProvider storeAccessorProvider) {
    this.mOp = op;
    this.mAlreadyChecked = alreadyChecked;
    this.mCurrentVolume = currentVolume;
    this.mStoreAccessorProvider = storeAccessorProvider;
  }

  @Override
  public boolean doCheckFile(File file) {
    String filePath = file.getPath();
    // Files not ending in .msg are ignored, but the walk still continues.
    if( !filePath.endsWith(".msg") )
      return true;

    // Lookup compares raw path strings, so the set must hold paths in the same form the walker
    // produces.
    if( !mAlreadyChecked.contains(filePath) )
      addUnexpectedBlob( filePath );

    return true;
  }


  /**
   * A path that cannot be parsed into blob info is logged and left out of the results.
   */
  private void addUnexpectedBlob(String path)
  {
    BlobInfoFromPath info;

    try {
      info = ZEPowerstoreUtils.getBlobInfoFromPath(mStoreAccessorProvider, mCurrentVolume.getId(), path);
      CheckBlobResult result = new CheckBlobResult(CheckBlobResult.Status.UNEXPECTED, "Unexpected blob found " + info.toString(), info);

      mUnexpectedBlobsResults.addResult(result);
    } catch (ZxError zxError) {
      ZELog.powerstore.err("Error parsing unexpected blob path: "+zxError.getMessage());
    }
  }

  public CheckBlobResultStore getUnexpectedBlobs()
  {
    return mUnexpectedBlobsResults;
  }

  @Override
  public boolean doCheckDirectory(File directory, int depth) {
    return true;
  }
}
