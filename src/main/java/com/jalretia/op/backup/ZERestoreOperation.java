/*
 * Abstract base for restore operations that keeps their options and the state shared while they
 * run. Scalar options such as the date, hide-in-GAL, obey-HSM, skip-aliases and chat-buddies flags
 * go through setParameter and getParameter. State gathered during the restore goes into
 * getContext() attributes: unrestorable items per account, restored admins, ignored LDAP
 * attributes, domains with COS, tags to rename, contact groups and the backup's Zimbra version.
 * doOperation refuses to run on an uninitialized or unreadable backup path, and
 * checkOperationState stops on user request or low volume space. ntOperationCompleted assembles
 * the final report from this state.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBackupExtMap;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ModuleName;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.utils.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.Account;
import org.openzal.zal.AttributeInfo;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * This class represent a general Restore Operation.
 */
public abstract class ZERestoreOperation extends ZEBackupOperation
{
  /**
   * Used by checkExternalMapCoherence to look up each mapped id as an account, COS, domain or
   * distribution list.
   */
  private final Provisioning           mProvisioning;
  private final StoreAccessorProvider  mStoreAccessorProvider;
  /**
   * Supplies the primary and secondary message volume ids whose free space checkOperationState
   * audits.
   */
  private final VolumeManager          mVolumeManager;
  /**
   * Held on the instance, not in the context, so it is null until setImapDeletedTag is called and
   * never appears in the debug context dump.
   */
  private       org.openzal.zal.Tag    mImapDeletedTag;

  /**
   * Hide-in-GAL, date, skip-aliases, obey-HSM and chat-buddies keys are stored as parameters; the
   * external map, unrestorable items, restored admins, ignored attributes and domains with COS are
   * stored as context attributes.
   */
  public static final String KEY_HIDE_IN_GAL = "hideInGAL";
  public static final String KEY_DATE = "date";
  public static final String KEY_EXTERNAL_MAP = "extMap";
  public static final String KEY_EXTERNAL_RESTORE = "externalRestore";
  public static final String KEY_UNRESTORABLE_ITEMS_DICT = "unrestorableAccountItems";
  public static final String KEY_RESTORED_ADMIN = "restoredAdminList";
  public static final String KEY_IGNORED_LDAP_ATTRIBUTES = "ignoredLdapAttributes";
  public static final String KEY_DOMAIN_WITH_COS         = "domainsWithCos";
  public static final String KEY_SKIP_ALIAS              = "skipAliases";
  public static final String KEY_OBEY_HSM                = "obeyHSM";
  public static final String KEY_RESTORE_CHAT_BUDDIES    = "restoreChatBuddies";

  public ZERestoreOperation(
              final Account                         requester,
              final String                          origin,
              final String                          opName,
              final String                          opDescName,
              final Provisioning                    provisioning,
              final BackupProperties                backupProperties,
              final ChatBackupHelper                chatBackupHelper,
              final ConfigAccessor                  configAccessor,
              final StoreAccessorProvider           storeAccessorProvider,
              final VolumeManager                   volumeManager

  ) {
    super(requester, origin, opName, opDescName, provisioning, backupProperties, chatBackupHelper, configAccessor);
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    // Creates the contact group map up front because addContactGroup and getContactGroupSet
    // dereference getAttr without a null check. The literal must match KEY_CONTACT_GROUP_MAP.
    getContext().setAttr("ContactGroupMap", new HashMap<>());
  }

  /*
   * Item ids with a digest mismatch, grouped by account.
   */
  protected final HashMap<String, Set<Integer>> mDigestWarningItems = new HashMap<>(16);

  public void setDate(Date date) {
    setParameter(KEY_DATE, date);
  }

  public Date getDate() {
    return (Date) getParameter(KEY_DATE);
  }

  public boolean getHideInGAL() {
    // Falls back to false when the parameter was never set, so the unboxing cast does not see
    // null.
    return (Boolean)getParameter(KEY_HIDE_IN_GAL, Boolean.valueOf(false));
  }

  public void setHideInGAL(boolean hideInGAL) {
    setParameter(KEY_HIDE_IN_GAL, hideInGAL);
  }

  public boolean getObeyHSM() {
    return (Boolean)getParameter(KEY_OBEY_HSM, Boolean.valueOf(false));
  }

  public void setObeyHSM(boolean obeyHSM) {
    setParameter(KEY_OBEY_HSM, obeyHSM);
  }

  abstract public boolean isExternalRestore();

  public ZEBackupExtMap getExternalMap() {
    return (ZEBackupExtMap)getContext().getAttr(KEY_EXTERNAL_MAP);
  }

  public void setExternalMap(ZEBackupExtMap map) {
    // The map is pruned in place before it is stored, so entries pointing to ids that no longer
    // resolve are gone by the time getExternalMap returns it.
    checkExternalMapCoherence(map);
    getContext().setAttr(KEY_EXTERNAL_MAP, map);
  }

  public void addRestoredAdmin(String account) {
    getContext().addToSet(KEY_RESTORED_ADMIN, account);
  }

  public Set<String> getRestoredAdmin() {
    return getContext().getSet(KEY_RESTORED_ADMIN);
  }

  public void setSkipAliases(Boolean skip) {
    setParameter(KEY_SKIP_ALIAS, skip);
  }

  public boolean getSkipAliases() {
    return (Boolean)getParameter(KEY_SKIP_ALIAS, Boolean.valueOf(false));
  }

  public void setRestoreChatBuddies(boolean restore) {
    setParameter(KEY_RESTORE_CHAT_BUDDIES, restore);
  }

  public boolean restoreChatBuddies() {
    return (Boolean)getParameter(KEY_RESTORE_CHAT_BUDDIES, Boolean.valueOf(false));
  }

  public String getNewPassword() {
    // No setter exists in this class. The value is null unless a "newPassword" parameter was set
    // elsewhere.
    return (String)getParameter("newPassword", null);
  }

  public void addUnrestorableItem(String account_id, String account_name, int item_id) {
    ZxPair<String, String> key = new ZxPair<>(account_id, account_name);
    // initAttr creates the dictionary on first use. The key pairs account id with account name, so
    // the same id reported under two names gives two separate entries.
    Map<ZxPair<String, String>, List<Integer>> skippedItems =
            (Map<ZxPair<String, String>, List<Integer>>)getContext().initAttr(
                                                            KEY_UNRESTORABLE_ITEMS_DICT,
                                                            new ConcurrentHashMap<ZxPair<String, String>, List<Integer>>()
                                                        );

    List<Integer> items = skippedItems.get(key);
    if(items == null) {
      // A list rather than a set, so items stay in report order and a repeated item id is kept and
      // counted twice.
      items = new LinkedList<>();
      skippedItems.put(key, items);
    }

    items.add(item_id);
  }

  public int countUnrestorableItems() {
    Map<ZxPair<String, String>, List<Integer>> skippedItems =
            (Map<ZxPair<String, String>, List<Integer>>)getContext().initAttr(
                                                            KEY_UNRESTORABLE_ITEMS_DICT,
                                                            new ConcurrentHashMap<ZxPair<String, String>, List<Integer>>()
                                                      );
    if (skippedItems != null) {
      int count = 0;
      // Sums the list sizes across accounts; for example, lists of 2 and 3 ids give 5, and
      // duplicates are included.
      for (List<Integer> items : skippedItems.values())
      {
        count += items.size();
      }
      return count;
    }
    return 0;
  }

  public String getRestoreStats() {
    String text = "\n - stats -\n";

    // Each counter defaults to 0 when no item of that kind was counted during the run.
    text+= "Restored Items: " + getContext().getAttr("numItemsRestored", Integer.valueOf(0)).toString() + "\n";
    text+= "Skipped Items: " + getContext().getAttr("numItemsSkipped", Integer.valueOf(0)).toString() + "\n";
    text+= "Unrestored Items: " + countUnrestorableItems() + "\n";
    return text;
  }

  public String getUnrestorableItems() {
    Map<ZxPair<String, String>, List<Integer>> skippedItems =
            (Map<ZxPair<String, String>, List<Integer>>)getContext().initAttr(
                                                        KEY_UNRESTORABLE_ITEMS_DICT,
                                                        new ConcurrentHashMap<ZxPair<String, String>, List<Integer>>()
                                                      );

    // An empty string means nothing to report; ntOperationCompleted relies on a zero length to
    // omit the section.
    if (skippedItems == null || skippedItems.isEmpty()) {
      return "";
    }

    String text = "For more informations about unrestorable items see http://wiki.example/wiki/Backup_Troubleshooting#Unrestorable_Items\n\n";

    for(ZxPair<String, String> key : skippedItems.keySet()) {
      // Only the account name goes into the text; the id half of the key is used only to keep
      // entries apart.
      String account_name = key.second();
      List<Integer> item_list = skippedItems.get(key);
      String value = "";

      for(Integer id : item_list) {
        value += String.valueOf(id) + ",";
      }

      // Drops the trailing comma, so ids 5 and 9 become "5,9" rather than "5,9,". An empty list
      // leaves the value as "".
      if(value.length() >= 1) {
        value = value.substring(0, value.length() - 1);
      }

      text += "account: " + account_name + "\n" +
              "unrestored items list: " + value + "\n";
    }

    return text;
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
    String subject = getModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n" +
            "Operation " + getDescName() + " Completed.\n";

    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += addDurationInfo(completedTime);
    text += "\n";
    text += getOperationInfo();
    text += "\n";

    // Each call rebuilds the report text from the context. The section is added only when at least
    // one item was recorded.
    if(getUnrestorableItems() != null && getUnrestorableItems().length() > 0) {
      text += "- unrestorable items -\n";
      text += getUnrestorableItems();
      text += "\n\n";
    }

    // Debug output dumps both the parameter map and the whole context map.
    if(debugInfo) {
      text += "- debug info -\n";

      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    // Severity is INFORMATION even when unrestorable items are listed. The operation UUID serves
    // as the notification identifier.
    return new ZESimpleNotification(getNotificationGroup(), subject, text, SeverityLevel.INFORMATION, getUUId().toString(), additionalNotificationEmails());
  }

  protected void addIngoredLdapAttribute(String attr) {
    // dn and dc are never recorded as ignored, even when the caller removes them from the map.
    if(attr.equals("dn") ||
       attr.equals("dc")) {
      return;
    }

    getContext().addToSet(KEY_IGNORED_LDAP_ATTRIBUTES, attr);
  }

  protected Set<String> getIngoredLdapAttributes() {
    return getContext().getSet(KEY_IGNORED_LDAP_ATTRIBUTES);
  }

  /**
   * Keys without AttributeInfo are kept as they are. Deprecated keys and zimbraNotebookAccount on
   * 7.x are dropped without being recorded, while null values and values failing checkValue are
   * dropped and also recorded as ignored attributes.
   */
  public void removeInvalidLdapAttributes(Map<String, Object> map) throws ZimbraException {
    List<String> removeList = new LinkedList<String>();
    Set<String> keySet = map.keySet();

    for(String key : keySet) {
      AttributeInfo info = AttributeInfo.getAttributeInfo(key);

      if(info == null)   //    No reason to check here.
        continue;

      // Applies to servers at version 7.0.0 or later but below 8; other versions keep this
      // attribute unless a later check drops it.
      if (ZimbraVersion.current.isAtLeast(new Version(new int[]{7, 0, 0})) &&
              ZimbraVersion.current.lessThan(8) &&
              key.equals(ProvisioningImp.A_zimbraNotebookAccount))
      {
        removeList.add(key);
        continue;
      }

      if(info.isDeprecated()) {
        removeList.add(key);
        continue;
      }

      Object value = map.get(key);

      if(value == null) {
        ZELog.backup.info(this, "Empty ldap attribute: " + key + ", removed.");
        addIngoredLdapAttribute(key);
        removeList.add(key);
        continue;
      }

      // Any exception from the check, not only ZimbraException, counts as an invalid value.
      try {
        info.checkValue(value, true);
      }
      catch (Exception ex) {
        ZELog.backup.warn("Unrestorable attribute " + key + ", removed.");
        addIngoredLdapAttribute(key);
        removeList.add(key);
      }
    }

    // Removal is deferred to this point because removing from the map while iterating its keySet
    // would throw ConcurrentModificationException.
    for (String key : removeList) {
      map.remove(key);
    }
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    // Stored before the checks, so the notification addresses are in the context even when the
    // operation is then rejected.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    // Rejects the operation as blocking when the backup path has not been initialized.
    if(!BackupModule.isBackupInitialized(getBackupPath())) {
      ZELog.backup.info(this, "Operation will be ignored. Please run a Live Smart Scan to initialize the backup system.");
      throw new BackupNotInitializedError(this);
    }

    File backupDir = new File(getBackupPath());
    // canRead is also false for a path that does not exist, so a missing directory is reported as
    // unreadable.
    if (!backupDir.canRead()) {
      throw new UnableToReadDirectoryError(this, backupDir.getAbsolutePath());
    }
  }

  public void addDomainWithCos(String domain) throws OperationBlockingError {
    getContext().addToSet(KEY_DOMAIN_WITH_COS, domain);
  }

  public boolean domainHasCos(String domain) throws OperationBlockingError {
    Set<String> set = getContext().getSet(KEY_DOMAIN_WITH_COS);

    if(set != null) {
      return set.contains(domain);
    }

    return false;
  }

  @Override
  public void checkOperationState() throws OperationStoppedError
  {
    // A user stop is checked first, so it takes precedence over any space check.
    if (isOperationStopped()) {
      throw new StoppedByUserError(this);
    }
    // Audits space on the current primary message volume under this operation's UUID.
    mStoreAccessorProvider.get(
      mVolumeManager.getCurrentMessageVolume().getId()
    ).getVolumeSpaceLeftAudit(getUUId()).checkSpaceLeft();
    // The secondary volume is audited only when HSM is obeyed and such a volume exists.
    if (getObeyHSM() && mVolumeManager.hasSecondaryMessageVolume())
    {
      mStoreAccessorProvider.get(
        mVolumeManager.getCurrentSecondaryMessageVolume().getId()
      ).getVolumeSpaceLeftAudit(getUUId()).checkSpaceLeft();
    }
  }

  /**
   * Each mapped new id is tried as an account, then a COS, a domain and a distribution list, and
   * the first lookup that returns an object keeps the entry. A null map is ignored.
   */
  public void checkExternalMapCoherence(ZEBackupExtMap backupMap) {
    if(backupMap == null) {
      return;
    }

    LinkedList<String> keyToRemove = new LinkedList<String>();

    HashMap<String, String> map = backupMap.getHashMap();
    for(String oldAccountId : map.keySet()) {
      String newAccountId = map.get(oldAccountId);
      Object o = null;

      try {
        o = mProvisioning.getAccountById(newAccountId);
        if(o != null) {
          continue;
        }

        o = mProvisioning.getCosById(newAccountId);
        if(o != null) {
          continue;
        }

        o = mProvisioning.getDomainById(newAccountId);
        if(o != null) {
          continue;
        }

        o = mProvisioning.getDistributionListById(newAccountId);
        if(o != null) {
          continue;
        }
      }
      catch (ZimbraException ex) {
        ZELog.backup.warn("Cannot find " + newAccountId + ", removing from external map: " + ex.getMessage());
        keyToRemove.add(oldAccountId);
        continue;
      }

      // Reached only when all four lookups returned null.
      ZELog.backup.warn("Cannot find " + newAccountId + ", removing from external map.");
      keyToRemove.add(oldAccountId);
    }

    // Removals are applied after the loop to the map returned by getHashMap, avoiding modification
    // during iteration.
    for(String key : keyToRemove) {
      map.remove(key);
    }
  }

  private static final String KEY_TAG_TO_RENAME = "tag_to_rename";

  /**
   * Drops all recorded renames for the account, creating the outer map first if needed.
   */
  public void resetTagToRename(String account) {
    Map<String, Map<String, String>> tag_to_rename =
            (Map<String, Map<String, String>>)getContext().initAttr(
                    KEY_TAG_TO_RENAME,
                    new ConcurrentHashMap<String, Map<String, String>>()
            );

    tag_to_rename.remove(account);
  }

  public void addTagToRename(String account, String oldName, String name) {
    Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) getContext().initAttr(
                                          KEY_TAG_TO_RENAME,
                                          new ConcurrentHashMap<String, Map<String, String>>());
    // The outer map is concurrent but each per-account map is a plain HashMap.
    if(!map.containsKey(account)) {
      map.put(account, new HashMap<String, String>());
    }

    // A second rename of the same old name overwrites the first; for example, adding a→b and then
    // a→c leaves a→c.
    map.get(account).put(oldName, name);
  }

  /**
   * Returns null when the account has no recorded renames.
   */
  public Map<String, String> getTagToRename(String account) {
    return ((Map<String, Map<String, String>>) getContext().initAttr(
            KEY_TAG_TO_RENAME,
            new ConcurrentHashMap<String, Map<String, String>>()))
            .get(account);
  }

  public void setBackupZimbraVersion(String version) {
    getContext().setAttr("backup_version", version);
  }

  /**
   * With no backup version stored, the running server's major.minor.micro is compared instead; for
   * example, on 8.8.15 the string "8.8.15" is compared with the argument.
   */
  public int compareBackupZimbraVersion(String version) {
    String bversion = getContext().getString("backup_version", null);

    if(bversion != null) {
      return ZEUtils.compareVersions(bversion, version);
    }

    return ZEUtils.compareVersions(ZimbraVersion.current.getMajor() + "." + ZimbraVersion.current.getMinor() + "." + ZimbraVersion.current.getMicro()
                    , version);
  }

  public void addDigestWarning(String account, int itemId) {
    // The warning flag is set even when the same item was already recorded; the set ignores the
    // duplicate id.
    setHasWarning();
    Set<Integer> set = mDigestWarningItems.get(account);
    if (set == null) {
      set = new HashSet<>(4);
      mDigestWarningItems.put(account, set);
    }
    set.add(itemId);
  }

  public String getDigestWarningString() {
    String text = "";

    // An empty string means no digest mismatch was recorded.
    if(mDigestWarningItems.isEmpty()) {
      return text;
    }

    text += "Warning: " + ModuleName.BACKUP.getCommercialName() + " detected a potential issue with the following items (digest mismatch).\n";

    for(String name : mDigestWarningItems.keySet()) {
      text += "Account " + name + ", ";
      text += "items id: " + TextUtils.objectToString(mDigestWarningItems.get(name)) + "\n";
    }

    text += "While such items have been restored, a manual check is highly suggested in order to verify the correctness of the items themselves .\n";
    text += "\n";

    return text;
  }

  /**
   * A context key like the others, but declared as a non-static instance field.
   */
  private final String KEY_RESTORE_IMAP_DELETED_FLAG = "restoreImapDeltedFlag";

  public void setRestoreIMAPDeletedFlag(boolean value) {
    getContext().setAttr(KEY_RESTORE_IMAP_DELETED_FLAG, value);
  }

  public boolean getRestoreIMAPDeletedFlag() {
    // Defaults to true, so the IMAP deleted flag is restored unless it was explicitly turned off.
    return (Boolean)getContext().getAttr(KEY_RESTORE_IMAP_DELETED_FLAG, Boolean.valueOf(true));
  }

  public org.openzal.zal.Tag getImapDeletedTag() {
    return mImapDeletedTag;
  }

  public void setImapDeletedTag(org.openzal.zal.Tag imapDeletedTag)
  {
    mImapDeletedTag = imapDeletedTag;
  }

  private final String KEY_CONTACT_GROUP_MAP = "ContactGroupMap";

  public void addContactGroup(String zimbraId, int mailItem) {
    // Depends on the map the constructor put into the context; a missing map would throw
    // NullPointerException here.
    Set<Integer> set = ((Map<String, Set<Integer>>)getContext().getAttr(KEY_CONTACT_GROUP_MAP)).get(zimbraId);

    if(set == null) {
      set = new HashSet<>();
      ((Map<String, Set<Integer>>)getContext().getAttr(KEY_CONTACT_GROUP_MAP)).put(zimbraId, set);
    }

    // Sets keep each mail item once per Zimbra id.
    set.add(mailItem);
  }

  public Set<Integer> getContactGroupSet(String zimbraId) {
    Set<Integer> set = ((Map<String, Set<Integer>>)getContext().getAttr(KEY_CONTACT_GROUP_MAP)).get(zimbraId);
    // For an unknown id this returns an immutable empty set, while a known id returns the live set
    // that addContactGroup keeps filling.
    return set == null ? Collections.<Integer>emptySet() : set;
  }
}
