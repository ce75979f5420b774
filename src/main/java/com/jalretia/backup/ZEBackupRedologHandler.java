/*
 * Turns mailbox redolog operations into backup scan jobs as they are recorded. handleRedologOp
 * receives each operation together with a stream over its serialized body. While the handler is
 * enabled and not temporarily disabled, it reads just enough of that body, chosen by op code, to
 * learn an account id or the ids of the touched items, and collects them in an
 * OperationParameters. A second switch then builds an account, item or delete-account scan through
 * the injected factories and queues it with the OperationManager. The enable flags and the
 * handling of an op all lock the handler instance, so toggling a flag waits for any op in
 * progress.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ZERedologHandler;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;
import com.jalretia.op.backup.scan.DeleteAccountScanOperationFactory;
import com.jalretia.op.backup.scan.ItemScanOperationFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.log.ZimbraLog;
import org.openzal.zal.redolog.RedoLogInput;
import org.openzal.zal.redolog.Redolog;
import org.openzal.zal.redolog.op.CreateFolderPath;
import org.openzal.zal.redolog.op.CreateMessage;
import org.openzal.zal.redolog.op.CreateTag;
import org.openzal.zal.redolog.op.RedoableOp;

/**
 * Guice binds one shared instance, so the two flags below are seen by every caller of
 * handleRedologOp and of the setters.
 */
@Singleton
public class ZEBackupRedologHandler implements ZERedologHandler,ZELogger
{
  /**
   * Used to look up accounts by id, and in OperationParameters to fetch the account whose name
   * labels each scan.
   */
  private final Provisioning      mProvisioning;
  /**
   * Handed to each OperationParameters so that an account id can be resolved from the op's mailbox
   * id when the op's body does not carry one.
   */
  private final MailboxManager    mMailboxManager;
  /**
   * Main switch. Together with mIsTempDisabled it decides whether handleRedologOp does anything.
   * It is read and written only under the instance lock.
   */
  private boolean                 mIsEnabled     = false;
  /**
   * A second, independent switch. Ops are skipped while it is true even if mIsEnabled is true, and
   * clearing it restores handling without touching mIsEnabled.
   */
  private boolean                 mIsTempDisabled = false;
  /**
   * Stays null if the static lookup below fails. handleRedologOp then gets a NullPointerException
   * from invoke, and its catch turns that into the fallback version.
   */
  private static Method           sGetVersionMethod = null;
  /**
   * Receives every scan that handleRedologOp builds.
   */
  private final OperationManager  mOperationManager;
  /**
   * Each factory builds one kind of scan. The second switch in handleRedologOp picks the factory
   * from the OperationType collected for the op.
   */
  private final ItemScanOperationFactory mItemScanOperationFactory;
  private final AccountScanOperationFactory mAccountScanOperationFactory;
  private final DeleteAccountScanOperationFactory mDeleteAccountScanOperationFactory;


  // Reflective access to the non-public RedoableOp.getVersion
  static
  {
    try
    {
      // getDeclaredMethod finds the method regardless of its access modifier, and setAccessible
      // lets invoke call it from this class.
      sGetVersionMethod = RedoableOp.class.getDeclaredMethod("getVersion");
      sGetVersionMethod.setAccessible(true);
    }
    catch(Throwable ex)
    {
      // Any failure is logged as fatal but not rethrown, so the class still loads and every op
      // falls back to the default version.
      ZimbraLog.extensions.fatal("ZAL Reflection Initialization Exception: " + Utils.exceptionToString(ex));
    }
  }

  /**
   * Only stores the injected collaborators. Both flags start false, so no op is handled until
   * setEnabled(true) is called.
   */
  @Inject
  public ZEBackupRedologHandler(Provisioning provisioning, MailboxManager mailboxManager, OperationManager operationManager,
                                ItemScanOperationFactory itemScanOperationFactory,
                                AccountScanOperationFactory accountScanOperationFactory,
                                DeleteAccountScanOperationFactory deleteAccountScanOperationFactory)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mOperationManager = operationManager;
    mItemScanOperationFactory = itemScanOperationFactory;
    mAccountScanOperationFactory = accountScanOperationFactory;
    mDeleteAccountScanOperationFactory = deleteAccountScanOperationFactory;
  }

  /**
   * The change check reads through isEnabled before the lock is taken for the write. A repeated
   * call with the current value writes the same value again and logs nothing.
   */
  public void setEnabled(boolean value)
  {
    if (value != isEnabled())
    {
      if (value)
      {
        ZELog.backup.info(this, "Enabled");
      }
      else
      {
        ZELog.backup.info(this, "Disabled");
      }
    }
    synchronized (this)
    {
      mIsEnabled = value;
    }
  }

  public boolean isEnabled()
  {
    // Taking the lock makes the read see the latest write made by setEnabled on another thread.
    synchronized (this)
    {
      return mIsEnabled;
    }
  }

  /**
   * Logs only when the value changes and the handler is enabled. The flag is stored either way, so
   * temp-disabling a disabled handler still holds once it is enabled. isEnabled reacquires the
   * lock already held here, which Java's reentrant monitors allow.
   */
  public void setTempDisabled(boolean value)
  {
    synchronized (this)
    {
      if (value != mIsTempDisabled)
      {
        if (isEnabled())
        {
          if (!value)
          {
            ZELog.backup.info(this,"Enabled");
          }
          else
          {
            ZELog.backup.info(this,"Temporarily Disabled");
          }
        }
      }
      mIsTempDisabled = value;
    }
  }

  public boolean isTempDisabled()
  {
    synchronized (this)
    {
      return mIsTempDisabled;
    }
  }

  @Override
  public String getLoggerName()
  {
    return "Real Time Scanner";
  }

  /**
   * The method lock means ops are handled one at a time. Reads from in must follow the op's
   * serialized field order exactly, because every later read depends on the stream position; the
   * reads whose values are dropped only move past fields to reach the ids. An IOException from the
   * stream or a ZimbraException from an account lookup is logged as a warning, and the op is
   * dropped without a scan.
   */
  @Override
  public synchronized void handleRedologOp(RedoableOp op, RedoLogInput in)
  {
    if(isEnabled() && !isTempDisabled())
    {

      // Built before the try. Its constructor fetches the account whose name later labels the
      // scan.
      OperationParameters operationParameters = new OperationParameters(mMailboxManager, op);
      // Starts as NO_OPERATION, so op codes that are ignored or unknown pass through the second
      // switch without building a scan.
      operationParameters.setOperationType(OperationType.NO_OPERATION);

      try
      {
        ZELog.backup.debug(this,"found opcode: " + Redolog.getOpClassName(op));
        Version version;
        try
        {
          // Gets the op's own serialized format version, which decides below how wide some of the
          // fields are.
          version = (Version) sGetVersionMethod.invoke(op);
        }
        catch(Exception e)
        {
          ZELog.backup.debug(this, "Could not get Redolog Operation Version, falling back to default");
          // Any reflection failure lands here, and handling continues with an empty version for
          // the isAtLeast checks below.
          version = new Version(new int[0]);
        }

        int itemId;
        int folderId;
        switch(Redolog.getOpCode(op))
        {
          // These op codes are accepted and ignored. The type stays NO_OPERATION and nothing is
          // queued.
          case 6:
          case 9:
          case 10:
          case 11:
          case 26:
          case 29:
          case 36:
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
          case 45:
          case 46:
          case 55:
          case 57:
          case 65:
          case 68:
            break;
          case 7:
          {
            // The account id is the first field of this op's body. Because it is set explicitly
            // here, getAccountId will not look up the mailbox.
            String accountId = in.readUTF();
            operationParameters.setOperationType(OperationType.ACCOUNT_SCAN);
            operationParameters.setAccountId(accountId);
            break;
          }
          case 8:
          {
            // No fields are read. The scan is later built from the op's mailbox id rather than an
            // account id, and it skips the closed-account check.
            operationParameters.setOperationType(OperationType.DELETE_ACCOUNT_SCAN);
            break;
          }
          case 12:
          case 13:
          {
            // Both codes start their body with the item id.
            itemId = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(itemId);
            break;
          }
          case 14:
          {
            // The tag id comes from the op object's typed view, not from the stream.
            CreateTag createTag = op.toCreateTag();
            itemId = createTag.getTagId();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(itemId);
            break;
          }
          case 15:
          {
            int tagId = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(tagId);
            break;
          }
          // Op codes 16 to 21 share one pattern. A positive first id is the single item. A
          // non-positive one means the affected ids follow, as a count and a list, after the other
          // fields. Example: first id -1, then count 2 with ids 300 and 301, gives the item set
          // {300, 301}; the -1 itself is never added.
          case 16:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            int id = in.readInt();
            if ( id > 0 ) operationParameters.addItemId(id);
            in.readByte();
            // Ops recorded at format 1.27 or later hold a long in this field, and earlier ones a
            // single byte. Reading the wrong width would shift every later read.
            if(version.isAtLeast(1,27))
            {
              in.readLong();
            }
            else
            {
              in.readByte();
            }
            // Only at this point is the stream positioned at the id list, after the fixed fields
            // above.
            if( id <= 0 )
            {
              int    len = in.readInt();
              for (int n = 0; n < len; ++n)
              {
                operationParameters.addItemId( in.readInt() );
              }
            }
            break;
          }
          case 18:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            int id = in.readInt();
            if ( id > 0 ) operationParameters.addItemId(id);
            in.readByte();
            // From format 1.33 on, this field is a string; before that it is an int.
            if(version.isAtLeast(1,33))
            {
              in.readUTF();
            }
            else
            {
              in.readInt();
            }
            in.readBoolean();
            // A boolean flag tells whether an optional string follows, and that string is read and
            // dropped.
            if(in.readBoolean())
            {
              in.readUTF();
            }
            if( id <= 0 )
            {
              int    len = in.readInt();
              for (int n = 0; n < len; ++n)
              {
                operationParameters.addItemId( in.readInt() );
              }
            }
            break;
          }
          case 19:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            int id = in.readInt();
            if ( id > 0 ) operationParameters.addItemId(id);
            in.readByte();
            in.readInt();
            // The field's type depends on both the running server, via ZimbraVersion.current, and
            // the op's own version. Only a server at version 8 or later with an op at 1.33 or
            // later reads a string array here; every other combination reads a long.
            if (ZimbraVersion.current.isAtLeast(8) )
            {
              if(version.isAtLeast(1,33))
              {
                in.readUTFArray();
              }
              else
              {
                in.readLong();
              }
            }
            else
            {
              in.readLong();
            }
            if(in.readBoolean())
            {
              in.readUTF();
            }
            if( id <= 0 )
            {
              int    len = in.readInt();
              for (int n = 0; n < len; ++n)
              {
                operationParameters.addItemId( in.readInt() );
              }
            }
            break;
          }
          case 20:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            int id = in.readInt();
            if ( id > 0 ) operationParameters.addItemId(id);
            in.readByte();
            in.readInt();
            if(in.readBoolean())
            {
              in.readUTF();
            }
            if( id <= 0 )
            {
              int    len = in.readInt();
              for (int n = 0; n < len; ++n)
              {
                operationParameters.addItemId( in.readInt() );
              }
            }
            break;
          }
          case 21:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            int id = in.readInt();
            if(id > 0) operationParameters.addItemId(id);
            in.readByte();
            if(in.readBoolean())
            {
              in.readUTF();
            }
            if(id <= 0)
            {
              int numIds = in.readInt();
              for (int n = 0; n < numIds; ++n)
              {
                operationParameters.addItemId(in.readInt());
              }
            }
            break;
          }
          case 22:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // This op carries two leading ids, and neither is added directly. When either is
            // non-positive, a counted list follows whose entries are int pairs, each with a string
            // from 1.37 on. Only the second int of each pair is kept.
            int srcId = in.readInt();
            int destId = in.readInt();
            in.readByte();
            in.readInt();
            in.readShort();
            if(srcId <= 0 || destId <= 0)
            {
              int numIds = in.readInt();
              for (int n = 0; n < numIds; ++n)
              {
                in.readInt();
                operationParameters.addItemId(in.readInt());
                if(version.isAtLeast(1,37))
                {
                  in.readUTF();
                }
              }
            }
            break;
          }
          case 23:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // Folder ids come from the CreateFolderPath view of the op; nothing is read from the
            // stream.
            CreateFolderPath cfp = op.toCreateFolderPath();
            int[] folderIds = cfp.getFolderIds();
            for(int folderId2 : folderIds)
            {
              operationParameters.addItemId(folderId2);
            }
            break;
          }
          case 24:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            in.readInt();
            in.readUTF();
            // A count of zero or a negative count adds no ids, and the item set stays empty.
            int numIds = in.readInt();
            if(numIds > 0)
            {
              for(int n=0; n < numIds; n++)
              {
                operationParameters.addItemId(in.readInt());
              }
            }
            break;
          }
          case 25:
          {
            // No account id is read, so getAccountId later resolves it from the op's mailbox.
            operationParameters.setOperationType(OperationType.ACCOUNT_SCAN);
            break;
          }
          case 28:
          {
            // Reads one extra leading int, then falls into the code 27 layout.
            in.readInt();
          }
          // falls through
          case 27:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // The string, and from 1.4 on the long, are read and dropped. The message id itself is
            // taken from the CreateMessage view of the op, not from the stream.
            in.readUTF();
            if(version.isAtLeast(1,4))
            {
              in.readLong();
            }
            else
            {
              op.getTimestamp();
            }
            CreateMessage cmop = op.toCreateMessage();
            operationParameters.addItemId(cmop.getMessageId());
            break;
          }
          case 30:
          {
            int id = in.readInt();
            in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 31:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          // As in the other single-read cases, only the leading int is read; the rest of the body
          // is not needed to find the item.
          case 32:
          case 33:
          case 34:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 35:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 37:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 43:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 44:
          case 60:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 47:
          case 48:
          case 69:
          {
            // An item scan with no ids, so the factory receives an empty item set.
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            break;
          }
          case 49:
          case 50:
          case 51:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 52:
          {
            // Reads one extra leading string, then falls into the code 53 layout. A code 52 body
            // is therefore a code 53 body with one string in front.
            in.readUTF();
          }
          // falls through
          case 53:
          {
            // Reads and drops the fields that precede the message id. Each version check adds or
            // widens one field, and the id is the first int after all of them.
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readByte();

            if(version.isAtLeast(1,29))
            {
              in.readUTF();
            }

            if(version.isAtLeast(1,31))
            {
              in.readBoolean();
            }
            if(version.isAtLeast(1,37))
            {
              in.readUTF();
            }
            in.readUTF();
            if(version.isAtLeast(1,4))
            {
              in.readLong();
            }
            in.readBoolean();
            in.readUTF();

            // From format 1.42 on this field is a long, and before that an int. The message id
            // comes right after it.
            if(version.isAtLeast(1,42))
            {
              in.readLong();
            }
            else
            {
              in.readInt();
            }

            int msgId = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(msgId);
            break;
          }
          case 54:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 56:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // A fixed header, then a counted list of entries. Each entry has three ints, plus a
            // string from 1.37 on, and only the middle int of each entry is kept.
            in.readByte();
            in.readInt();
            in.readShort();
            int numIds = in.readInt();
            for(int n=0; n < numIds; n++)
            {
              in.readInt();
              operationParameters.addItemId(in.readInt());
              in.readInt();
              if(version.isAtLeast(1,37))
              {
                in.readUTF();
              }
            }
            break;
          }
          case 58:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // Reads and drops the leading fields, with their version-dependent widths, to reach
            // the folder id, which is the last field read.
            in.readUTF();
            in.readInt();
            if(version.isAtLeast(1,19))
            {
              in.readByte();
            }
            in.readByte();
            in.readInt();
            if(version.isAtLeast(1,27))
            {
              in.readLong();
            }
            else
            {
              in.readByte();
            }
            in.readUTF();
            folderId = in.readInt();
            operationParameters.addItemId(folderId);
            break;
          }
          case 59:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 61:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 62:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // The leading id is always added. A counted list of further ids follows, each one
            // trailed by a string from 1.37 on.
            int id = in.readInt();
            operationParameters.addItemId(id);
            in.readUTF();
            int numIds = in.readInt();
            if(numIds > 0)
            {
              for(int n=0;n < numIds; n++)
              {
                operationParameters.addItemId(in.readInt());
                if(version.isAtLeast(1,37))
                {
                  in.readUTF();
                }
              }
            }
            break;
          }
          case 63:
          case 64:
          {
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            // As with code 27, the message id is taken from the CreateMessage view of the op.
            CreateMessage createMessage = op.toCreateMessage();
            operationParameters.addItemId(createMessage.getMessageId());
            break;
          }
          case 66:
          case 67:
          case 70:
          case 71:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 72:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 73:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 78:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 83:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 84:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          case 85:
          {
            int id = in.readInt();
            operationParameters.setOperationType(OperationType.ITEM_SCAN);
            operationParameters.addItemId(id);
            break;
          }
          default:
          {
            // Unknown codes are logged and left as NO_OPERATION, so no scan is queued for them.
            ZELog.backup.warn(this, "unknown op: " + op.toString());
            break;
          }
        }

        /* debug string */
        ZELog.backup.debug(operationParameters.toString());

        BaseOperation scanOperation = null;
        // NO_OPERATION has no case, so scanOperation stays null for ignored and unknown ops.
        switch(operationParameters.getOperationType())
        {
          case ACCOUNT_SCAN:
          {
            // getAccountId may look up the mailbox here and throw. A missing account, or one whose
            // status is "closed", gets no scan and no log line.
            Account account = mProvisioning.getAccountById(operationParameters.getAccountId());
            if((account != null) && (!"closed".equals(account.getAccountStatusAsString())))
            {
              scanOperation = mAccountScanOperationFactory.create(
                  "Redolog",
                  operationParameters.getZimbraAccount().getName(),
                  operationParameters.getAccountId(),
                  true,
                  Collections.emptySet(),
                  false
              );
            }
            break;
          }
          case ITEM_SCAN:
          {
            // Same account check as above. The item set is passed as collected, in insertion
            // order.
            Account account = mProvisioning.getAccountById(operationParameters.getAccountId());
            if((account != null) && (!"closed".equals(account.getAccountStatusAsString())))
            {
              scanOperation = mItemScanOperationFactory.create(
                  "Redolog",
                  operationParameters.getZimbraAccount().getName(),
                  operationParameters.getAccountId(),
                  operationParameters.getItemIds()
                                                              );
            }
            break;
          }
          case DELETE_ACCOUNT_SCAN:
          {
            // Takes the mailbox id rather than an account id.
            scanOperation = mDeleteAccountScanOperationFactory.create(
                "Redolog",
                operationParameters.getZimbraAccount().getName(),
                operationParameters.getMailboxId(),
                true,
                Collections.emptySet()
            );
            break;
          }
        }
        if(scanOperation != null)
        {
          try
          {
            // A refusal to queue is logged at info level and the scan is dropped; the redolog op
            // is not handled again.
            mOperationManager.queueOperation(scanOperation);
          }
          catch (UnableToQueueOperationError ex)
          {
            ZELog.backup.info(ex.getMessage());
          }
        }
      }
      catch(IOException ex)
      {
        ZELog.backup.warn(this, "I/O Error: " + Utils.exceptionToString(ex));
      }
      catch(ZimbraException ex)
      {
        ZELog.backup.warn(this, "Zimbra Exception: " + Utils.exceptionToString(ex));
      }
    }
  }

  /**
   * NO_OPERATION means no scan. Each of the other three selects one of the factories in
   * handleRedologOp.
   */
  private enum OperationType
  {
    NO_OPERATION,
    ACCOUNT_SCAN,
    ITEM_SCAN,
    DELETE_ACCOUNT_SCAN
  }

  /**
   * Collects what one op needs for its scan. It is an inner class because its constructor uses the
   * outer handler's mProvisioning. Each instance is created and used within a single
   * handleRedologOp call.
   */
  class OperationParameters
  {
    private final MailboxManager    mMailboxManager;
    private final RedoableOp mOp;
    private Account mZimbra = null;
    private String  mAccountId;
    private Set<Integer> mItemIds = new LinkedHashSet<>();
    private OperationType mOperationType;
    public OperationParameters(MailboxManager mailboxManager, RedoableOp op) {
      this.mMailboxManager     = mailboxManager;
      this.mOp                 = op;
      try
      {
        // If the lookup throws, mZimbra stays null. The account name used for the scan comes from
        // this value, not from the op's account.
        mZimbra = mProvisioning.getZimbraUser();
      }
      catch (ZimbraException e) {}
    }

    public int getMailboxId() {
      // Returns the op's mailbox id, narrowed to int for the delete-account factory.
      return (int)mOp.getMailboxId();
    }
    /**
     * Set only for ops that carry an account id in their body; otherwise getAccountId fills it in.
     */
    public void setAccountId(String accountId) {
      this.mAccountId = accountId;
    }

    public String getAccountId() {
      // A null or blank account id is resolved from the op's mailbox on first call and cached. A
      // lookup failure (a mailbox deleted since the op) is rethrown with the mailbox id, and the
      // handler logs it and drops the op.
      if(org.apache.commons.lang3.StringUtils.stripToEmpty(mAccountId).isEmpty())
      {
        try
        {
          Mailbox mbox = mMailboxManager.getMailboxById(mOp.getMailboxId());
          mAccountId = mbox.getAccountId();
        }
        catch (ZimbraException e)
        {
          throw new ZimbraException("Cannot retrieve account for mailbox: " + mOp.getMailboxId());
        }
      }
      return mAccountId;
    }

    /**
     * Replaces the set outright, and later addItemId calls add to the set passed in.
     */
    public void setItemIds(Set<Integer> itemIds) {
      this.mItemIds = itemIds;
    }

    /**
     * Returns the live set, not a copy; the item scan factory receives this same object.
     */
    public Set<Integer> getItemIds() {
      return mItemIds;
    }

    /**
     * Duplicates collapse and first-insertion order is kept: adding 7, -3 and 3 yields {7, 3}.
     */
    public void addItemId(int itemId) {
      // Negative ids are stored by their absolute value
      mItemIds.add(Math.abs(itemId));
    }
    public void setOperationType(OperationType operationType) {
      this.mOperationType = operationType;
    }
    public OperationType getOperationType() {
      return mOperationType;
    }

    public Account getZimbraAccount()
    {
      return mZimbra;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("OperationParameters: ");
      sb.append(" OperationType: ").append(this.getOperationType());
      sb.append(" Redolog operation: ").append(Redolog.getOpClassName(mOp));
      sb.append(" Mailbox Id: ").append(org.apache.commons.lang3.StringUtils.stripToEmpty(String.valueOf(mOp.getMailboxId())));
      // Reads mAccountId directly rather than through getAccountId, so logging never triggers a
      // mailbox lookup. An id that has not been resolved yet prints as empty.
      sb.append(" Account Id: ").append(org.apache.commons.lang3.StringUtils.stripToEmpty(mAccountId));
      sb.append(" Item set: ").append(StringUtils.join(getItemIds(),","));
      return sb.toString();
    }
  }
}
