/*
 * Exception receiver that logs each exception and keeps only the most recent one, which reset
 * discards.
 */
package com.jalretia.backup.v2;

import com.google.inject.Inject;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.Utils;

public class EmptyExceptionReceiver extends AbstractBackupStoreExceptionReceiver {
    private boolean mHasException = false;
    private Throwable mException;

    @Inject
    public EmptyExceptionReceiver() { }

    @Override
    protected boolean _receiveException(Throwable exception) {
        ZELog.backup.warn(Utils.exceptionToString( exception ));
        mHasException = true;
        mException = exception;
        return true;
    }

    @Override
    protected List<Throwable> _getExceptionList() {
        // Asking for the list before any exception has arrived, or after reset, raises a
        // RuntimeException.
        if(mException == null) {
            throw new RuntimeException();
        }
        return Collections.singletonList(mException);
    }

    @Override
    protected void _getLastException() throws OperationBlockingError {}

    @Override
    protected boolean _hasExceptions() {
        return mHasException;
    }

    public void reset() {
        mHasException = false;
        mException = null;
    }
}
