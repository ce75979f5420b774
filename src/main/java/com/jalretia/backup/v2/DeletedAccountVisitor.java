/*
 * For each visited backup account, deletes the account with the same id from the destination
 * accessor given at construction, so traversing one store removes those accounts from another.
 */
package com.jalretia.backup.v2;

public class DeletedAccountVisitor extends BackupAccountVisitor
{
    private final BackupStoreAccessor mDestinationAccessor;

    public DeletedAccountVisitor(BackupStoreAccessor destinationAccessor)
    {
        mDestinationAccessor = destinationAccessor;
    }

    @Override
    protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
        mDestinationAccessor.delete(entry.getId());
    }
}
