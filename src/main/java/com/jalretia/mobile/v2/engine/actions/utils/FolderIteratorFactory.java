/*
 * Produces folder iterators over a mailbox for sync: both public methods wrap a fresh
 * SyncFolderIterator in a FilteredIterator, the local one keeping every folder that is not type
 * 13, the remote one keeping only type 13 folders the account config explicitly allows.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.itemprovider.SyncFolderIterator;

import java.util.Iterator;

import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FolderIteratorFactory
{
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;

  @Inject
  public FolderIteratorFactory(
      final Provisioning provisioning,
      final MailboxManager mailboxManager
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
  }

  public Iterator<Folder> createLocalFolderIterator(Mailbox mailbox, OperationContext operationContext) throws ZxError
  {
    return new FilteredIterator<Folder>(
        new Filter<Folder>() {
          @Override
          public boolean filterOut(final Folder itemInfo)
          {
            // type 13 is a mountpoint
            if( itemInfo.getType() == 13 ) {
              return true;
            }
            return false;
          }

          @Override
          public void setChildFilter(final Filter<Folder> filter)
          {
            //NOOP
          }
        },
        createFolderIterator(mailbox, operationContext)
    );
  }

  public Iterator<Folder> createRemoteFolderIterator(
      Mailbox mailbox,
      OperationContext operationContext,
      final AccountConfig accountConfig
  ) throws ZxError
  {
    return new FilteredIterator<Folder>(
      new Filter<Folder>() {
        @Override
        public boolean filterOut(final Folder folder)
        {
          // The inverse of the local filter, so local and remote iterators never yield the same
          // folder.
          if(folder.getType() != 13)
          {
            return true;
          }
          Mountpoint mountpoint = folder.toMountpoint();
          // The key pairs the remote id with the mountpoint's own id and must match how entries in
          // the allowed shared folders set are built; a mountpoint not listed there is skipped.
          ItemId mpId = new ItemId(mountpoint.getRemoteId(), mountpoint.getId());
          if(!accountConfig.getAllowedSharedFolders().contains(mpId))
          {
            return true;
          }
          return false;
        }

        @Override
        public void setChildFilter(final Filter<Folder> filter)
        {
          //NOOP
        }
      },
      createFolderIterator(mailbox, operationContext)
    );
  }

  private Iterator<Folder> createFolderIterator(Mailbox mailbox, OperationContext operationContext)
    throws ZxError
  {
    final Iterator<Folder> folderIterator;
    try
    {
      // A new iterator per call, so callers never share iteration state.
      folderIterator = new SyncFolderIterator(
        mailbox,
        operationContext
      );
    }
    catch(ZimbraException ex)
    {
      // Platform exceptions are rethrown as the ZxError the public methods declare, with the
      // original kept as cause.
      ZxError newEx = new UnknownException();
      newEx.initCause(ex);
      throw newEx;
    }
    return folderIterator;
  }
}
