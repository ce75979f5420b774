/*
 * Copies modified backup items to a destination store. An item with states is written
 * asynchronously, and after a successful write each state whose content accessor carries a digest
 * has that content written too. An item with no states is deleted from the destination instead.
 * Write failures go to the exception receiver and the item id is queued; getFailedItems later
 * turns the queue into item numbers.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class ModifiedItemVisitor extends BackupItemVisitor{

  private final BackupStoreAccessor mDestinationAccessor;
  private final ExceptionReceiver mExceptionReceiver;
  private final BackupStatistics mBackupStatistics;
  /**
   * Concurrent queue because the future listeners may add to it from other threads.
   */
  private final ConcurrentLinkedQueue<ZimbraItemId> mFailedItems;

  public ModifiedItemVisitor(BackupStoreAccessor destinationAccessor, ExceptionReceiver exceptionReceiver, BackupStatistics backupStatistics){
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mBackupStatistics = backupStatistics;
    mFailedItems = new ConcurrentLinkedQueue<ZimbraItemId>();
  }

  @Override
  protected void _visit(@NotNull final BackupItem entry, final ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    if(entry.getMetadata().getStates().size()>0){
      mDestinationAccessor.writeBackupItem(entry).addListener(new FutureListener<WriteInfo, VfsError>() {
        @Override
        public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception
        {
          if(!future.isSuccess())
          {
            // A failed item write is reported and queued but, unlike a failed digest write, does
            // not count as a skipped file.
            mExceptionReceiver.receiveException(future.cause());
            mFailedItems.add(entry.getId());
          }
          else
          {
            for(MetadataState state : entry.getMetadata().getStates())
            {
              // States without a content accessor, or whose accessor has no digest, are skipped.
              Optional<ContentAccessor> optContentAccessor = contentAccessorFactory.get(state);
              if(optContentAccessor.hasValue())
              {
                ContentAccessor accessor = optContentAccessor.getValue();
                if(accessor.hasDigest())
                {
                  try
                  {
                    mDestinationAccessor.writeDigest(accessor).addListener(new FutureListener<WriteInfo, VfsError>() {
                      @Override
                      public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception
                      {
                        if(!future.isSuccess())
                        {
                          mBackupStatistics.incrementSkippedFiles();
                          mExceptionReceiver.receiveException(future.cause());
                          mFailedItems.add(entry.getId());
                        }
                      }
                    });
                  }
                  catch(Exception e){
                    mBackupStatistics.incrementSkippedFiles();
                    mExceptionReceiver.receiveException(e);
                    mFailedItems.add(entry.getId());
                  }
                }
              }
            }
          }
        }
      });
    } else {
      mDestinationAccessor.delete(entry.getId());
    }
  }

  public Collection<Integer> getFailedItems()
  {
    // Only failures whose futures have already completed are included, and an item with several
    // failed digests appears once per failure.
    Collection<Integer> list = new ArrayList<Integer>(mFailedItems.size());
    for(ZimbraItemId itemId : mFailedItems)
    {
      list.add(itemId.getItemId());
    }
    return list;
  }
  public Collection<Integer> getFailedItems(ZimbraId account)
  {
    // Keeps only the ids whose account matches the given one.
    Collection<Integer> list = new ArrayList<Integer>();
    for(ZimbraItemId itemId : mFailedItems)
    {
      if(itemId.getAccountId().equals(account))
        list.add(itemId.getItemId());
    }
    return list;
  }
}
