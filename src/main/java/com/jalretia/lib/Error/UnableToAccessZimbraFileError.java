/*
 * Operation-blocking error for an unreadable Zimbra file that identifies the item only by its
 * digest, so item must be non-null.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import org.openzal.zal.Item;

public class UnableToAccessZimbraFileError extends OperationBlockingError {
    public UnableToAccessZimbraFileError(ZEOperation op, Item item) {
        super(op,ErrorCode.UNABLE_TO_ACCESS_ZIMBRA_FILE);
        setDetail("digest",item.getDigest());
    }
}
