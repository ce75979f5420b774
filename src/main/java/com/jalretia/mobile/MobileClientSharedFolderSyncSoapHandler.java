/*
 * Handles two authenticated, non-admin SOAP requests that read or set whether one shared folder is
 * allowed for mobile sync on the target account. handleRequest resolves the account and its
 * mailbox, builds the folder's ItemId from the request and dispatches on the node name. Each
 * helper opens an AccountConfigSetter for the mailbox, reads or changes its allowed shared
 * folders, writes folderSyncEnabled into the response and closes the setter in a finally block.
 * Any failure is reported as a JSON error under the error key rather than thrown.
 */
package com.jalretia.mobile;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.Error.UnableToSetSyncSharedFolderAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

@Singleton
public class MobileClientSharedFolderSyncSoapHandler implements SoapHandler
{
  private final Provisioning                    mProvisioning;
  private final MailboxManager                  mMailboxManager;
  private final AccountConfigSetterProvider     mAccountConfigProvider;

  private static final String KEY_ERROR                   = "error";
  private static final String KEY_FOLDER_SYNC_ENABLED     = "folderSyncEnabled";
  private static final String KEY_FOLDER_ID               = "folderId";
  private static final String KEY_REMOTE_ID               = "remoteId";

  @Inject
  public MobileClientSharedFolderSyncSoapHandler(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    AccountConfigSetterProvider accountConfigProvider
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mAccountConfigProvider = accountConfigProvider;
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext zimbraContext)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext zimbraContext)
  {
    return true;
  }

  @Override
  public void handleRequest(
    ZimbraContext zimbraContext,
    SoapResponse soapResponse,
    ZimbraExceptionContainer zimbraExceptionContainer
  )
  {
    try
    {
      Account account = mProvisioning.getAccountById(zimbraContext.getTargetAccountId());
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

      final String requestedFunction = zimbraContext.getNodeName();
      // Both request kinds need folderId and remoteId; a missing or non-numeric value throws and
      // ends up as the error response.
      final int folderId = Integer.parseInt(zimbraContext.getSubNode(KEY_FOLDER_ID).getText());
      final int remoteId = Integer.parseInt(zimbraContext.getSubNode(KEY_REMOTE_ID).getText());
      final ItemId itemId = new ItemId(remoteId, folderId);

      // Any other node name falls through and leaves the response without a value.
      if (requestedFunction.equals("GetSharedFolderSyncRequest"))
      {
        getSharedFolderSync(soapResponse, mailbox, itemId);
      }
      else if (requestedFunction.equals("SetSharedFolderSyncRequest"))
      {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text
        // disables sync.
        boolean sync = Boolean.parseBoolean(zimbraContext.getSubNode(KEY_FOLDER_SYNC_ENABLED).getText());
        setSharedFolderSync(soapResponse, mailbox, itemId, sync);
      }
    }
    catch (Exception ex)
    {
      // Every exception, including parse errors, is wrapped as the same shared-folder attribute
      // error with the original as its cause.
      UnableToSetSyncSharedFolderAttributeError error = new UnableToSetSyncSharedFolderAttributeError();
      error.initCause(ex);
      soapResponse.setValue(KEY_ERROR, error.toJSON().toString());
    }
  }

  private void setSharedFolderSync(SoapResponse soapResponse, Mailbox mailbox, ItemId folderId, boolean allowed) throws ZxError
  {
    AccountConfigSetter accountConfigSetter = mAccountConfigProvider.get(mailbox);
    try
    {
      accountConfigSetter.changeAllowedSharedFolders(folderId, allowed);
      soapResponse.setValue(KEY_FOLDER_SYNC_ENABLED, allowed);
    }
    finally
    {
      // Closed in finally so the setter is released even when the change throws.
      accountConfigSetter.close();
    }
  }

  private void getSharedFolderSync(SoapResponse soapResponse, Mailbox mailbox, ItemId itemId) throws ZxError
  {
    AccountConfigSetter accountConfigSetter = mAccountConfigProvider.get(mailbox);
    try
    {
      Set<ItemId> allowedSharedFolders = accountConfigSetter.getAllowedSharedFolders();
      // The response holds only the membership result; a folder never allowed reports false.
      soapResponse.setValue(KEY_FOLDER_SYNC_ENABLED, allowedSharedFolders.contains(itemId));
    }
    finally
    {
      accountConfigSetter.close();
    }
  }
}
