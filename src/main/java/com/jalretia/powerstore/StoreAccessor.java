/*
 * Describes a storage volume that holds mailbox blobs as VFS files, keyed by mailbox id, item id
 * and revision. Copy and delete work asynchronously through Future results. link is meant only
 * where isLinkSupported is true; StoreAccessorImpl returns false and throws from link.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import java.util.UUID;

import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;

public interface StoreAccessor {

    enum Type{
        S3,
        Local
    }

    File getVfsFile(int mailboxId, int itemId, int revision);


    /**
     * The third argument is passed on as the revision in StoreAccessorImpl.
     */
    VfsMailboxBlob getMailboxBlob(int id, int itemId, int modContent);

    Future<File,VfsError> copy(File src, int mailboxId, int itemId, int revision);

    VfsMailboxBlob link(Blob firstBlob, Mailbox newMailbox, int newItemId, int newRevision) throws VfsError;

    boolean isLinkSupported();




    /**
     * In StoreAccessorImpl the result is true when the mailbox directory existed and was removed,
     * and false when it did not exist.
     */
    Future<Boolean,VfsError> delete(Mailbox mailbox);
    Future<Boolean,VfsError> delete(int mailboxId, int itemId, int revision);


    String getVolumeId();
    String getVolumeName();


    AbsolutePath buildPath(int mailboxId, int itemId, int revision);

    AbsolutePath buildPath(int mailboxId);

    VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(UUID taskUUID);

    String getRootPath();

    boolean isCompressed();

    long getCompressionThreshold();

    StoreType getType();

    File getStatsFile();

    long getSize() throws VfsError;


    ZxVFS getVfs();
}
