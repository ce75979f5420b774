/*
 * Assisted-injection factory for the calendar filters. Callers pass the mailbox, the operation
 * context and, for the sequence filters, the threshold, while Guice supplies the remaining
 * constructor arguments such as the FullInviteExtractor.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface FilterFactory {
    FilterDeclined createFilterDeclined(
        Mailbox mailbox,
        OperationContext operationContext
    );

    FilterAcceptedOrTentative createFilerAcceptedOrTentative(
        Mailbox mailbox,
        OperationContext operationContext
    );

    /**
     * The sequence argument becomes the threshold compared with each item's default invite
     * sequence.
     */
    FilterBySequenceLessThanImpl createFilterBySequenceLessThanImpl(
        int sequence,
        Mailbox mailbox,
        OperationContext zOperationContext
    );

    FilterBySequenceMoreThanImpl createFilterBySequenceMoreThanImpl(
        int sequence,
        Mailbox mailbox,
        OperationContext zOperationContext
    );

    FilterNeedsAction createFilterNeedsAction(
        Mailbox mailbox,
        OperationContext operationContext
    );
}
