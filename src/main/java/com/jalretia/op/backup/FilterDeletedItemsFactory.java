/*
 * Guice singleton holding the injected MailboxManager; each createFilter call returns a new
 * FilterDeletedItems bound to the given exception receiver.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.filters.FilterDeletedItems;
import com.jalretia.utils.ExceptionReceiver;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;

@Singleton
public class FilterDeletedItemsFactory
{
  private final MailboxManager mMailboxManager;

  @Inject
  public FilterDeletedItemsFactory(@NotNull MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
  }

  public FilterDeletedItems createFilter(@NotNull ExceptionReceiver exceptionReceiver)
  {
    return new FilterDeletedItems(mMailboxManager, exceptionReceiver);
  }
}
