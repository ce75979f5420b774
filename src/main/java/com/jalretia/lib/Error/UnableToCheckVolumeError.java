/*
 * Operation-blocking error for a failed volume check, bound to the operation and recording only
 * the volume's name.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import org.openzal.zal.StoreVolume;

public class UnableToCheckVolumeError extends OperationBlockingError {
    public UnableToCheckVolumeError(ZEOperation mOp, StoreVolume volume) {
       super(mOp,ErrorCode.UNABLE_TO_CHECK_VOLUME);
       setDetail("volume",volume.getName());
    }
}
