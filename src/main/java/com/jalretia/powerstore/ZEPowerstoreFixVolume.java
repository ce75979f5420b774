/*
 * Detects volumes whose mailbox or file bit settings include a zero, then reports or repairs them.
 * With fixing on, the volume's bits are reset to defaults, except in a dry run, and the whole
 * volume tree is walked by a misplaced-blob check. Otherwise a warning is logged and the volume is
 * recorded as broken.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckVolumeError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.powerstore.ZEFixVolumeOperation;
import com.jalretia.powerstore.hsm.HSMCheckMisplacedBlobs;
import com.jalretia.powerstore.hsm.HSMFileSystemInspector;

import java.io.File;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEPowerstoreFixVolume
{
  private final ZEFixVolumeOperation mOp;

  public ZEPowerstoreFixVolume(ZEFixVolumeOperation op)
  {
    mOp = op;
  }

  public void doCheck(StoreVolume volume)
  throws OperationBlockingError
  {
    if (isVolumeCorrupted(volume)) {
      if (mOp.getFixFiles()) {
        doSeekAndFixFiles(volume);
      } else {
        ZELog.powerstore.warn(
                              mOp,
                              "Volume " + volume.getName() +
                              " seems to be affected by the JalreTia Suite bug #66."
        );
        mOp.addBrokenVolume(volume);
      }
    }
  }

  private void doSeekAndFixFiles(StoreVolume volume)
  throws OperationBlockingError
  {
    try {
      if (!mOp.isDryRun()) {
        // The volume id is parsed as a short, so it must be a decimal number within short range.
        // In a dry run the bits stay unchanged and only the walk runs.
        StoreVolume.setDefaultBits(Short.parseShort(volume.getId()));
      }
    } catch(ZimbraException e) {
      OperationBlockingError newEx = new UnableToCheckVolumeError(mOp, volume);
      ZELog.powerstore.crit(mOp, newEx.toString());
      throw newEx;
    }

    HSMFileSystemInspector checker = new HSMFileSystemInspector();
    checker.addCheckToDo(new HSMCheckMisplacedBlobs(mOp, volume, mOp.isDryRun()));
    checker.doInspectDir(new File(volume.getRootPath()));
  }

  /**
   * True when any of the four bit widths is zero.
   */
  public boolean isVolumeCorrupted(StoreVolume volume)
  {
    return  volume.getMboxBits() == 0 ||
            volume.getMboxGroupBits() == 0 ||
            volume.getFileBits() == 0 ||
            volume.getFileGroupBits() == 0;
  }


}
