/*
 * Shared base for powerstore operations. It holds the provisioning, store accessor, config and
 * properties dependencies and builds a name-to-volume map once at construction. It also starts the
 * context "notes" attribute as empty, so that addNote can append to it. getAccountMailboxIds lists
 * account ids from the database, keeps only the accounts that getLocalAccount resolves on this
 * server, and loads their mailboxes. All notifications use the powerstore group.
 */
package com.jalretia.op.powerstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.op.ZEOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import java.util.HashMap;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public abstract class ZEHSMOperation extends ZEOperation
{
  /**
   * Snapshot keyed by volume name; volumes added later are missing, and for two volumes with the
   * same name the last one read wins.
   */
  private HashMap<String, StoreVolume> mVolumesMap;
  protected Provisioning mProvisioning;
  protected final StoreAccessorProvider mStoreAccessorProvider;
  protected StoreManager mStoreManager;
  protected final ConfigAccessor mConfigAccessor;
  protected final PowerstoreProperties mPowerstoreProperties;

  public ZEHSMOperation(
      Account requester,
      String origin,
      String modName,
      String opName,
      String opDescName,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      ConfigAccessor configAccessor,
      PowerstoreProperties powerstoreProperties
  )
  {
    super(requester, origin, modName, opName, opDescName, configAccessor);

    mProvisioning   = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mConfigAccessor = configAccessor;
    mPowerstoreProperties = powerstoreProperties;

    mVolumesMap = new HashMap<String, StoreVolume>();
    for (StoreVolume volume : StoreVolume.getAll()) {
      mVolumesMap.put(volume.getName(), volume);
    }

    // Starting from empty means the first addNote yields just that note and a newline.
    getContext().setAttr("notes", "");
  }

  @Override
  public void addNote(String note)
  {
    // Each note ends with a newline; for example, notes "a\n" plus addNote("b") gives "a\nb\n".
    String newNotes = getNotes() + note + "\n";
    getContext().setAttr("notes", newNotes);
  }

  /*
      getAccounts - mailbox pair

        Returns a map from each local account to its mailbox.
        Accounts whose mailbox cannot be loaded are skipped and noted.
   */
  protected HashMap<Account, Mailbox> getAccountMailboxIds() throws ZimbraException {
    HashMap<Account, Mailbox> accToMbox = new HashMap<Account, Mailbox>();

    Connection conn = ZimbraDatabase.getConnectionLegacy();
    Set<String> accountIds = ZimbraDatabase.listAccountIds(conn);

    for(String accountId : accountIds) {
      // Unknown or remote accounts come back as null and are silently left out of the map.
      Account account = getLocalAccount(accountId);
      if (account != null) {
        try {
          Mailbox mbox = Mailbox.getByAccount(account, false);
          accToMbox.put(account, mbox);
        } catch (ZimbraException error) {
          ZELog.backup.warn(this, "Cannot get mailbox for account " + account + ". Skipping.");
          ZELog.backup.debug( this, Utils.exceptionToString(error) );
          addNote("Skipped account " + account);
        }
      }
    }
    // The connection is closed only after every account has been looked up.
    DatabaseAccessor.quietClose(conn);
    return accToMbox;
  }

  /**
   * Returns null for any account that is not found, lives on another server, or makes the lookup
   * throw a ZimbraException.
   */
  protected Account getLocalAccount(String accountId)
  {
    Account a = null;
    try {
      a = mProvisioning.getAccountById(accountId);
      if (a == null) {
        return null;
      }
      if (mProvisioning.onLocalServer(a)) {
        return a;
      } else {
        return null;
      }
    } catch (ZimbraException ex) {
      return null;
    }
  }

  @Override
  protected NotificationGroup getNotificationGroup()
  {
    return NotificationGroup.POWERSTORE;
  }
}
