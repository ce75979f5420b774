/*
 * Finds the account that owns an item. If the parsed ItemId carries a mountpoint, the mountpoint
 * is loaded from the mailbox and its owner id is looked up through provisioning. Otherwise the
 * mailbox's own account is returned. The string overload parses the id and delegates to the ItemId
 * overload.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.engine.ItemId;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Provisioning;

@Singleton
public class MountpointResolver
{
  private final Provisioning mProvisioning;

  @Inject
  public MountpointResolver(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  /**
   * Marked nullable, so callers must handle a missing account.
   */
  @Nullable
  public Account resolve(Mailbox mailbox, String itemId)
  {
    return resolve(mailbox, ItemId.fromString(itemId));
  }

  @Nullable
  public Account resolve(Mailbox mailbox, ItemId itemId)
  {
    if(itemId.hasMountpoint())
    {
      // The lookup uses a fresh operation context created from the mailbox, not one supplied by
      // the caller.
      Mountpoint mountpoint = mailbox.getMountpointById(mailbox.newOperationContext(), itemId.getMountpointId());
      String     ownerId    = mountpoint.getOwnerId();

      return mProvisioning.getAccountById(ownerId);
    }
    else
    {
      return mailbox.getAccount();
    }
  }
}
