/*
 * Builds CommandCache instances whose storage lives in the account's mailbox, keyed by device,
 * with the injected clock timestamping writes.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.lib.Clock;

public class CommandCacheFactoryImpl
  implements CommandCacheFactory
{
  private final MailboxManager mMailboxManager;
  private final Clock mClock;

  @Inject
  public CommandCacheFactoryImpl(
    MailboxManager mailboxManager,
    Clock clock
  )
  {
    mMailboxManager = mailboxManager;
    mClock = clock;
  }

  @Override
  public CommandCache create(final Context context)
  {
    // Wraps the context's raw device id in a DeviceId and delegates to the account overload.
    return create(context.getAccount(), new DeviceId(context.getDeviceId()));
  }

  @Override
  public CommandCache create(final Account account, final DeviceId deviceId)
  {
    // A fresh storage and cache per call; nothing is held here, so cached state lives only in the
    // mailbox config.
    return new CommandCache(
      new CacheStorageImpl(
        mClock,
        mMailboxManager.getMailboxByAccount(account),
        deviceId
      )
    );
  }
}
