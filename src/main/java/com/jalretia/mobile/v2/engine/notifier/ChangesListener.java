/*
 * Mailbox listener that buffers item changes until a consumer drains them.
 */
package com.jalretia.mobile.v2.engine.notifier;

import java.util.List;

import org.openzal.zal.ItemChange;
import org.openzal.zal.Listener;

public interface ChangesListener extends Listener
{
  List<ItemChange> popChanges();
}
