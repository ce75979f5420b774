package com.jalretia.powerstore.hsm;

import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ZEOperation;

import java.io.File;
import java.util.regex.Pattern;

import org.openzal.zal.StoreVolume;

/**
 * HSMCheckMisplacedBlobs
 * This particular check moves to the right path all the blob present on the StoreVolume
 * but not in the correct location.
 *
 * The target is to look if all the blobs to check respect the following,
 * standard directory scheme:
 *
 * rootVolumePath/((mboxId>>12)&0xFF)/mboxId/msg/((itemId>>12)&0xFF)/itemId-VERSION.msg
 *
 * If the path is different from the target path, blob is just moved to the
 * correct location.
 */
public class HSMCheckMisplacedBlobs implements HSMFileSystemCheck {
  final private StoreVolume sVolume;
  final private ZEOperation sOp;
  final private boolean sDryRun;

  private static final int sMboxGroupBits = 0xFF;
  private static final short sMboxBits = 12;
  private static final int sFileGroupBits = 0xFF;
  private static final short sFileBits = 12;
  /**
   * The whole name must match, for example "1234-5.msg".
   */
  private static final String filePattern = "\\d+-\\d+.\\w{3}";

  public HSMCheckMisplacedBlobs(ZEOperation op, StoreVolume volume,
      boolean isDryRun) {
    this.sOp = op;
    this.sVolume = volume;
    this.sDryRun = isDryRun;
  }

  @Override
  public boolean doCheckFile(File file) {
    String filename = file.getName();
    // The parent path relative to the volume root, for example "/3/12345/msg/0". After splitting
    // on "/", index 0 is empty, 1 is the mailbox group and 2 is the mailbox id.
    String dirPath = file.getParent().replace(sVolume.getRootPath(), "");
    Integer mboxId, trueMboxGroup, trueItemGroup;

    try {
      // Files whose name does not fit the pattern, or whose ids cannot be parsed, return false and
      // are never moved.
      if (!Pattern.matches(filePattern, file.getName())) {
        ZELog.powerstore.debug("Skipping: " + file.getPath());
        return false;
      }

      mboxId = Integer.parseInt(dirPath.split("/")[2], 10);
      Integer itemId = Integer.parseInt(filename.split("-")[0], 10);

      // For example, mboxId 12345 gives 12345>>12 = 3, so group 3. itemId 70000 gives 70000>>12 =
      // 17, so group 17. Because of the 0xFF mask, groups repeat every 256*4096 ids.
      trueMboxGroup = (mboxId >> sMboxBits) & sMboxGroupBits;
      trueItemGroup = (itemId >> sFileBits) & sFileGroupBits;
    } catch (Exception ex) {
      ZELog.powerstore.warn(sOp, "Error processing " + file.getPath() + ": "
          + ex.getMessage());
      return false;
    }

    String trueDirPath = sVolume.getRootPath() + "/" + trueMboxGroup + "/"
        + mboxId + "/msg/" + trueItemGroup;
    String truePath = trueDirPath + "/" + filename;

    if (!file.getPath().equals(truePath)) {
      File trueFile = new File(truePath);
      ZELog.powerstore.info(sOp, "Moving " + file.getPath() + " to "
          + trueFile.getPath());

      // In a dry run the move is only logged.
      if (!sDryRun) {
        // The mkdirs result is not checked. A failed rename is logged and the file stays where it
        // was.
        new File(trueDirPath).mkdirs();

        if (!file.renameTo(trueFile))
          ZELog.powerstore.warn(sOp, "Unable to move " + file.getPath()
              + " to " + trueFile.getPath());
        else
          sOp.getContext().inc("numMovedFiles");
      }
    }

    return true;
  }

  @Override
  public boolean doCheckDirectory(File directory, int depth) {
    // Returning false makes the inspector skip these directories and not walk into them.
    String dirName = directory.getName();
    if (dirName.toLowerCase().equals("incoming")
        || dirName.toLowerCase().equals("lost+found")
        || dirName.toLowerCase().equals("calcache")) {
      ZELog.powerstore.info("Skipping " + directory.getPath() + " directory.");
      return false;
    }
    return true;
  }
}
