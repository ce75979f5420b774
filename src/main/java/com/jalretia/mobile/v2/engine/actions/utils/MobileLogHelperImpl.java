/*
 * Collects a log line in a StringBuilder and writes it to the given ZELogModule. The append
 * methods return this so that calls can be chained. Each level method logs the text and then
 * replaces the builder, so one helper can build several lines in turn. Account and folder names
 * are looked up through the operation context and mailbox, and lookup failures are swallowed so
 * that a missing account or folder does not abort the line.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.log.ZELogModule;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;

public class MobileLogHelperImpl
  implements MobileLogHelper
{
  /**
   * This is the pending text, and it is replaced with an empty builder after every log call.
   */
  private StringBuilder mStringBuilder;
  private final ZELogModule     mLogger;
  private final Mailbox           mMailbox;
  private final OperationContext mOperationContext;


  public MobileLogHelperImpl(
    ZELogModule logger,
    Mailbox mailbox,
    OperationContext operationContext)
  {
    mLogger = logger;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mStringBuilder = new StringBuilder();
  }

  @Override
  public MobileLogHelper add(String message) {
    mStringBuilder.append(message);
    return this;
  }

  @Override
  public MobileLogHelper addAccountName() {
    // Any failure while reading the account name appends "Unknown" instead.
    try {
      mStringBuilder.append( mOperationContext.getAccount().getName() );
    } catch(Exception ex) {
      mStringBuilder.append("Unknown");
    }
    return this;
  }

  @Override
  public MobileLogHelper addFolderName(ItemId folderId) {
    addFolderName("", folderId);
    return this;
  }

  @Nullable
  private Folder getFolder(ItemId folderId)
  {
    Folder folder = null;
    try {
      if (folderId.hasMountpoint()) {
        folder = mMailbox.getMountpointById(mOperationContext, folderId.getMountpointId() );
      } else {
        folder = mMailbox.getFolderById(mOperationContext, folderId.getItemId() );
      }
    }
    catch(Exception ex) {}

    return folder;
  }

  @Override
  public MobileLogHelper addFolderName(String message, ItemId folderId) {
    Folder folder = getFolder(folderId);
    if(folder != null) {
      mStringBuilder.append(message)
        .append(folderId.hasMountpoint() ? "shared " : "")
        .append( folder.getName() )
        .append("(")
        .append(folderId.toString())
        .append(")");
    }
    return this;
  }

  @Override
  public MobileLogHelper add(long number)
  {
    mStringBuilder.append(number);
    return this;
  }

  @Override
  public MobileLogHelper add(ItemId folderId)
  {
    return add(folderId.toString());
  }

  @Override
  public MobileLogHelper addFolderInfoList(List<ItemId> folderInfoList) {

    try {
      boolean first = true;

      for (ItemId folderInfo : folderInfoList) {
        if (!first) {
          add(", ");
        }

        try {
          addFolderName(folderInfo);
        }
        catch( Exception ex )
        {
          add(folderInfo.toString());
        }
        first = false;
      }
    } catch( Exception ex )
    {
    }
    return this;
  }

  @Override
  public MobileLogHelper addList(List data)
  {
    boolean first = true;

    for (Object obj : data) {
      if (!first) {
        mStringBuilder.append(", ");
      }
      mStringBuilder.append(obj.toString());
      first = false;
    }

    return this;
  }

  @Override
  public void debug() {
    mLogger.debug(mStringBuilder.toString());
    mStringBuilder = new StringBuilder();
  }

  @Override
  public void info() {
    mLogger.info(mStringBuilder.toString());
    mStringBuilder = new StringBuilder();
  }

  @Override
  public void warn() {
    mLogger.warn(mStringBuilder.toString());
    mStringBuilder = new StringBuilder();
  }

  @Override
  public void warn(Exception ex) {
    appendException(ex);
    warn();
  }

  @Override
  public void err() {
    mLogger.err(mStringBuilder.toString());
    mStringBuilder = new StringBuilder();
  }

  @Override
  public void err(Exception ex) {
    appendException(ex);
    err();
  }

  /**
   * Appends ": " and the exception's string form to the pending text just before it is logged.
   */
  private void appendException(Exception ex) {
    mStringBuilder.append(": ");
    mStringBuilder.append( Utils.exceptionToString(ex) );
  }

  @Override
  public void crit() {
    mLogger.crit(mStringBuilder.toString());
    mStringBuilder = new StringBuilder();
  }

  @Override
  public void crit(Exception ex) {
    appendException(ex);
    crit();
  }
}
