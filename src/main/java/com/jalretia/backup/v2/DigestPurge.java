/*
 * Purge step that deletes digests from the backup store. It reads the purge list in batches,
 * passes each batch to the white list's searchAndRemoveFromList, gathers what comes back, and then
 * asks the accessor to purge each gathered digest. A stop request ends the step with success,
 * while the first purge failure or any other exception ends it with failure. clean empties the
 * white list file and then the purge list file.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.op.GenericOperationStopper;

import io.netty.util.internal.ConcurrentSet;

public class DigestPurge extends AbstractPurge {

    private final PurgeDigestList mDigestWhiteList;
    private final PurgeDigestList mDigestPurgeList;
    private final GenericOperationStopper mGenericOperationStopper;
    private final BackupStoreAccessor mAccessor;

    public DigestPurge(AbstractPurge next,
                       PurgeDigestList digestWhiteList,
                       PurgeDigestList digestPurgeList,
                       GenericOperationStopper genericOperationStopper,
                       BackupStoreAccessor accessor) {
        super(next);
        mDigestWhiteList = digestWhiteList;
        mDigestPurgeList = digestPurgeList;
        mGenericOperationStopper = genericOperationStopper;
        mAccessor = accessor;
    }

    @Override
    public Future<WriteInfo, VfsError> purge() {
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        try {
            ConcurrentSet<String> blackListElements = mDigestPurgeList.readSetOfElements();
            ConcurrentSet<String> filteredBlackListElements = new ConcurrentSet<>();
            // Every batch is filtered before any digest is purged, so the gathered set holds all
            // the candidates at once.
            while(blackListElements.size() > 0) {
                mGenericOperationStopper.checkIfOperationIsStopping();
                filteredBlackListElements.addAll(mDigestWhiteList.searchAndRemoveFromList(blackListElements));
                blackListElements = mDigestPurgeList.readSetOfElements();
            }
            for (String element : filteredBlackListElements) {
                mGenericOperationStopper.checkIfOperationIsStopping();
                Future<WriteInfo, VfsError> result = mAccessor.purgeDigest(element);
                // Purging stops at the first failing digest; the digests iterated before it have
                // already been sent to the accessor.
                if (!result.isSuccess()) {
                    ZELog.backup.crit("Unable to Purged Digest: " + element);
                    promise.setFailure(result.cause());
                    return promise;
                } else {
                    ZELog.backup.info("Purged Digest: " + element);
                }
            }
        } catch (StoppedByUserError e) {
            promise.setSuccess(new WriteInfoImpl(0));
            return promise;
        } catch (Exception e) {
            promise.setFailure(e);
            return promise;
        }
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
    }

    @Override
    public Future<WriteInfo, VfsError> clean() {
        Future<WriteInfo, VfsError> promise = mDigestWhiteList.cleanFile();
        // The purge list file is cleaned only when the white list file was cleaned; otherwise the
        // white list result is returned.
        if(promise.isSuccess()) {
            return mDigestPurgeList.cleanFile();
        } else {
            return promise;
        }
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}
