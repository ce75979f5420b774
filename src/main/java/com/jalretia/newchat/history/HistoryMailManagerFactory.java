/*
 * Builds a HistoryMailManager bound to one mailbox and the operation context used with it.
 */
package com.jalretia.newchat.history;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface HistoryMailManagerFactory {
    HistoryMailManager create (final Mailbox          mailbox, 
                               final OperationContext opContext);
}
