/*
 * Maps mailbox blobs onto files in one volume's virtual file system. Paths are built under the VFS
 * root as <mailboxId>/<itemId>-<revision>.msg, and getVfsFile, getMailboxBlob, copy and the item
 * delete all go through that layout. Copy and delete return promises completed from listeners on
 * the VFS futures, so they return before the work ends. Volume id, name and compression settings
 * come from the StoreVolume given at construction.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureFailureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;

import java.util.UUID;

import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;

public class StoreAccessorImpl implements StoreAccessor{
    private final MailboxManager mMailboxManager;
    private final ZxVFS          mVfs;
    private final StoreVolume mVolume;
    /**
     * Not final: filled on first use by getRoot() and reused after that.
     */
    private       Directory mRoot;

    @Inject()
    public StoreAccessorImpl(MailboxManager mailboxManager, @Assisted("vfs") ZxVFS vfs, @Assisted("volume") StoreVolume volume){

        mMailboxManager = mailboxManager;
        mVfs = vfs;
        mVolume = volume;
        mRoot = null;
    }


    @Override
    public ZxVFS getVfs(){
        return mVfs;
    }

    /**
     * Fetches the VFS root only once; every path and file lookup goes through here.
     */
    private Directory getRoot(){
        if(mRoot == null){
            mRoot = mVfs.getRoot();
        }
        return mRoot;
    }


    @Override
    public AbsolutePath buildPath(int mailboxId, int itemId, int revision){
        StringBuilder fileNameStringBuilder = new StringBuilder();
        fileNameStringBuilder.append(itemId);
        // A negative revision is left out of the name: mailbox 7, item 42, revision 3 gives
        // <root>/7/42-3.msg, and revision -1 gives <root>/7/42.msg.
        if (revision >= 0) {
            fileNameStringBuilder.append("-").append(revision);
        }
        fileNameStringBuilder.append(".msg");


        return buildPath(mailboxId).addChild(fileNameStringBuilder.toString());
    }
    @Override
    public AbsolutePath buildPath(int mailboxId){
        return getRoot().getPath().addChild(String.valueOf(mailboxId));
    }

    @Override
    public VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(UUID operationId){
        // The operation id is ignored and a new stub audit is returned on each call.
        return new StubVolumeSpaceLeftAudit();
    }

    @Override
    public String getRootPath(){
        return getRoot().getPath().toString();
    }

    @Override
    public boolean isCompressed(){
        return mVolume.getCompressBlobs();
    }

    @Override
    public long getCompressionThreshold(){
        return mVolume.getCompressionThreshold();
    }

    @Override
    public StoreType getType(){
        // Always reports S3, whatever the volume's own settings.
        return StoreType.S3;
    }

    @Override
    public File getStatsFile(){
        // The stats file is resolved from the VFS root.
        return getRoot().resolveFile(ZEPowerstoreStatsImpl.FILENAME);
    }

    @Override
    public long getSize() throws VfsError {
       // syncAndGet waits for the size future, so getSize() blocks until the VFS answers.
       return getRoot().size().syncAndGet();
    }



    @Override
    public File getVfsFile(int mailboxId, int itemId, int revision){
        // buildPath yields an absolute path, so it is made relative to the root before the root
        // resolves it.
        return getRoot().resolveFile(buildPath(mailboxId,itemId, revision).relativeTo(getRoot().getPath()));
    }



    @Override
    public VfsMailboxBlob getMailboxBlob(int mailboxId, int itemId, int modContent) {
        // modContent is passed as the revision, so the file name uses the item's mod_content
        // value; the mailbox is looked up by id on every call.
        return new VfsMailboxBlob(getVfsFile(mailboxId, itemId, modContent), mMailboxManager.getMailboxById(mailboxId),  mVolume.getId(),   itemId, modContent);
    }

    @Override
    public Future<File,VfsError> copy(File src, int mailboxId, int itemId, int revision){
        Promise<File,VfsError> promise = new VfsPromise<>();


        // The destination comes from buildPath, so a copy lands where getVfsFile and
        // getMailboxBlob will look for it.
        final File destinationFile = getVfsFile(mailboxId,itemId, revision);

        sync(src,destinationFile,promise);

        // Returned at once; it completes only after the VFS copy reports back.
        return promise;
    }

    // Copies src onto dest and completes the promise with dest once the copy succeeds
    private void sync(File src, File dest, Promise<File,VfsError> promise){
        // The success handler discards the WriteInfo and completes with dest;
        // FutureFailureListener is given the same promise.
        src.copy(dest).addListener(new FutureFailureListener(promise,new FutureFailureListener.FutureSuccessHandler<File,WriteInfo,VfsError>() {

            @Override
            public void handle(Promise<File, VfsError> promise, WriteInfo value) {
                promise.setSuccess(dest);
            }
        }));
    }



    @Override
    public VfsMailboxBlob link(Blob firstBlob, Mailbox newMailbox, int newItemId, int newRevision) throws VfsError {
        // Linking is not supported by this accessor; isLinkSupported reports false.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLinkSupported(){
        return false;
    }


    @Override
    public Future<Boolean,VfsError> delete(final Mailbox mailbox)
    {
        final Promise<Boolean,VfsError> promise = new VfsPromise<>();
        // The mailbox directory is resolved from buildPath(mailboxId) relative to the root.
        final Directory mailboxDirectory = getRoot().resolveDirectory(buildPath(mailbox.getId()).relativeTo(getRoot().getPath()));

        FutureFailureListener.FutureSuccessHandler<Boolean, Boolean,VfsError> existsHandler = new FutureFailureListener.FutureSuccessHandler<Boolean,Boolean,VfsError>() {
            @Override
            public void handle(Promise<Boolean,VfsError> promise, Boolean exists){
                // Existence is checked first, so a missing directory completes with false instead
                // of attempting a recursive remove.
                if(exists){
                    mailboxDirectory.removeRecursive()
                            .addListener(new FutureFailureListener(promise,new FutureFailureListener.FutureSuccessHandler<Boolean,Void,VfsError>() {
                        @Override
                        public void handle(Promise<Boolean,VfsError> promise, Void value) {
                            promise.setSuccess(true);
                        }
                    }));
                }else{

                    promise.setSuccess(false);
                }
            }
        };

        FutureFailureListener existsListener = new FutureFailureListener(
                promise,
                existsHandler);

        // The listeners chain: exists() completes, then removeRecursive() runs, then the promise
        // completes with true.
        mailboxDirectory.exists().addListener(existsListener );

        return promise;
    }

    @Override
    public Future<Boolean,VfsError> delete(int mailboxId, int itemId, int revision){

        final Promise<Boolean,VfsError> promise = new VfsPromise<>();
        final File fileToDelete = getVfsFile(mailboxId, itemId, revision);
        // No existence check here: the promise completes with true once remove() succeeds.
        fileToDelete.remove().addListener(new FutureFailureListener(promise,new FutureFailureListener.FutureSuccessHandler<Boolean,Void,VfsError>() {
            @Override
            public void handle(Promise<Boolean,VfsError> promise, Void value) {

                promise.setSuccess(true);
            }
        }));

        return promise;

    }



    @Override
    public String getVolumeId() {
        return mVolume.getId();
    }

    @Override
    public String getVolumeName(){
        return mVolume.getName();
    }
}
