package com.jalretia.powerstore.hsm;

import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ZEOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * HSMCheckBakFiles
 *
 * This check retrieves .bak files and checks if corresponding digest
 * matches with the synced files. If that happens, it is possible to
 * safely remove the bak file.
 */
public class HSMCheckBakFiles implements HSMFileSystemCheck {
  final private ZEOperation mOp;

  public HSMCheckBakFiles(ZEOperation op) {
    this.mOp = op;
  }

  /**
   * Returns false only for a .bak file with no original beside it. Every other file passes.
   */
  @Override
  public boolean doCheckFile(File file) {
    if( !file.getPath().endsWith(".bak") )
    {
      return true;
    }

    // For example, "1-2.msg.bak" gives "1-2.msg".
    String originPath = file.getPath().replace(".bak", "");
    File originFile = new File(originPath);
    if( !originFile.exists() )
    {
      ZELog.powerstore.warn(mOp,  "Unexpected .bak file at "+file.getPath());
      return false;
    }

    ZEBlobDigest bakDigest = new ZEBlobDigest();
    ZEBlobDigest fileDigest = new ZEBlobDigest();

    InputStream bakInputStream = null;
    InputStream originInputStream = null;
    try {
      bakInputStream = new FileInputStream(file);
      originInputStream = new FileInputStream(originFile);

      bakDigest.calculate(bakInputStream);
      fileDigest.calculate(originInputStream);

      // The .bak file is deleted only when its SHA-1 equals the original's. Otherwise it is kept
      // and logged.
      if( bakDigest.compareWith(fileDigest.getDigestSHA1()) )
        file.delete();
      else
        ZELog.powerstore.warn(mOp, "Unexpected .bak file at "+file.getPath());
    }
    catch (Exception e)
    {
      // the .bak file is left in place when it cannot be read
      return true;
    }
    finally {
      // Both streams are closed on every path, including the return from the catch.
      IOUtils.closeQuietly(bakInputStream);
      IOUtils.closeQuietly(originInputStream);
    }

    return true;
  }

  @Override
  public boolean doCheckDirectory(File directory, int depth) {
    return true;
  }
}
