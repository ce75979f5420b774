/*
 * Terminal link of the purge chain: purge and clean both succeed at once with a zero WriteInfo,
 * and hasNext reports no further link.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

public class LastPurge extends AbstractPurge {

    public LastPurge() {
        super(null);
    }

    public LastPurge(AbstractPurge next) {
        super(next);
    }

    @Override
    public Future<WriteInfo, VfsError> purge() {
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
    }

    @Override
    public Future<WriteInfo, VfsError> clean() {
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
    }

    @Override
    public boolean hasNext() {
        return false;
    }
}
