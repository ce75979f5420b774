/*
 * Assisted-injection factory for ChangesNotificationActivity. ChangesListenerImpl passes the
 * mailbox, a copy of its buffered changes and itself.
 */
package com.jalretia.mobile.v2.engine.notifier;

import java.util.List;

import org.openzal.zal.ItemChange;
import org.openzal.zal.Mailbox;

public interface ChangesNotificationActivityFactory
{
  public ChangesNotificationActivity create(Mailbox mailbox, List<ItemChange> itemChanges, ChangesListener changesListener);
}
