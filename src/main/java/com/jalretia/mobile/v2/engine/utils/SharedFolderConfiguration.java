/*
 * Grants or revokes a shared folder through an account config setter that is obtained for the
 * mailbox given at construction.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.engine.ItemId;

import org.openzal.zal.Mailbox;

public class SharedFolderConfiguration
{

  private final Mailbox mMailbox;
  private final AccountConfigSetterProvider mAccountConfigSetterProvider;

  public SharedFolderConfiguration(Mailbox mailbox, AccountConfigSetterProvider accountConfigSetterProvider)
  {

    mMailbox = mailbox;
    mAccountConfigSetterProvider = accountConfigSetterProvider;
  }

  public void setFolderPermission(ItemId folderId, boolean permission)
    throws ZxError
  {
    // Each call fetches a new setter and closes it in finally, so it is closed even when
    // changeAllowedSharedFolders throws ZxError.
    AccountConfigSetter setter = mAccountConfigSetterProvider.get(mMailbox);
    try {
      setter.changeAllowedSharedFolders(folderId, permission);
    } finally {
      setter.close();
    }
  }

}
