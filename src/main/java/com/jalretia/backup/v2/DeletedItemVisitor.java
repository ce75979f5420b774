/*
 * For each visited backup item, requests deletion of the same id from the destination accessor and
 * attaches a listener that forwards the cause of a failed deletion to the exception receiver.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.ExceptionReceiver;

public class DeletedItemVisitor extends BackupItemVisitor
{
    private final BackupStoreAccessor mDestinationAccessor;
    private final ExceptionReceiver   mExceptionReceiver;

    public DeletedItemVisitor(BackupStoreAccessor destinationAccessor, ExceptionReceiver exceptionReceiver)
    {
        mDestinationAccessor = destinationAccessor;
        mExceptionReceiver = exceptionReceiver;
    }

    @Override
    protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
        // The visit returns without waiting for the delete, so a failure is reported through
        // mExceptionReceiver rather than thrown from _visit; a success triggers no action.
        mDestinationAccessor.delete(entry.getId())
                .addListener(new FutureListener<WriteInfo, VfsError>()
                {
                    @Override
                    public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception
                    {
                        if(!future.isSuccess()) {
                            mExceptionReceiver.receiveException(future.cause());
                        }
                    }
                });
    }
}
