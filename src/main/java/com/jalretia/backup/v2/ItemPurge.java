/*
 * Purge step that removes each item on the item purge list from the backup store through the
 * accessor and logs each result. It checks for a stop before every item and ends with success if
 * one is requested. The first failed purge ends the step with that failure, and clean empties the
 * in-memory list and reports success.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.op.GenericOperationStopper;

import java.util.Set;

import org.openzal.zal.ZimbraItemId;

public class ItemPurge extends AbstractPurge {
    private final ItemPurgeList mItemPurgeList;
    private final GenericOperationStopper mGenericOperationStopper;
    private final BackupStoreAccessor mAccessor;

    public ItemPurge(AbstractPurge next,
                     ItemPurgeList itemPurgeList,
                     GenericOperationStopper genericOperationStopper,
                     BackupStoreAccessor accessor) {
        super(next);
        mItemPurgeList = itemPurgeList;
        mGenericOperationStopper = genericOperationStopper;
        mAccessor = accessor;
    }

    @Override
    public Future<WriteInfo, VfsError> purge() {
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        // Items handled before a stop or a failure stay in the list; only clean empties it.
        Set<ZimbraItemId> purgedList = mItemPurgeList.getList();
        for(ZimbraItemId itemPurged: purgedList){
            if(mGenericOperationStopper.isStopping()) {
                promise.setSuccess(new WriteInfoImpl(0));
                return promise;
            }
            Future<WriteInfo, VfsError> future = mAccessor.
                    purgeBackupItem(itemPurged);
            if(!future.isSuccess()) {
                ZELog.backup.crit("Unable to Purged Item:" + itemPurged.getItemId() + " of account id: " + itemPurged.getAccountId().getId());
                promise.setFailure(future.cause());
                return promise;
            } else {
                ZELog.backup.info("Purged Item:" + itemPurged.getItemId() + " of account id: " + itemPurged.getAccountId().getId());
            }
        }

        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
    }

    @Override
    public Future<WriteInfo, VfsError> clean() {
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        mItemPurgeList.clean();

        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

}
