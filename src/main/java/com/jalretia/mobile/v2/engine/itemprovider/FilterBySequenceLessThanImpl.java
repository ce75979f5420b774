/*
 * Fixes FilterBySequence to LESS_THAN, so items whose default invite sequence is below the
 * assisted sequence argument are filtered out. FilterFactory creates instances with that argument.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class FilterBySequenceLessThanImpl extends FilterBySequence {

    @Inject
    public FilterBySequenceLessThanImpl(
        @Assisted int sequence,
        @Assisted Mailbox mailbox,
        @Assisted OperationContext zOperationContext
    ) {
        super(sequence, FilterBySequence.Type.LESS_THAN, mailbox, zOperationContext);
    }
}
