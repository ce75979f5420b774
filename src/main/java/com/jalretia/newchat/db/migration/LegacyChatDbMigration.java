/*
 * Moves friendships and stored messages from a legacy chat database into the current user model,
 * then backs up and deletes the legacy files. migrate fixes the order: init the legacy handler,
 * notify start, migrate friendships, migrate messages, back up and remove, then send one closing
 * notification built from the statistics. Warnings from each step go into one shared list, and its
 * emptiness selects the warnings or the completion notice. Friendships run before messages because
 * a message is kept only when both ends already hold ACCEPTED relationships to each other. Any
 * Throwable in these steps ends the run with the error notification instead.
 */
package com.jalretia.newchat.db.migration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.ZELogger;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.notification.ZENotifier;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class LegacyChatDbMigration implements ZELogger {

  private final Provisioning          mProvisioning;
  /**
   * The legacy handler gates the run through init and is also what gets backed up, shut down and
   * deleted at the end.
   */
  private final LegacyDbHandlerImp    mLegacyDbHandler;
  private final UserProvider          mUserProvider;
  private final ZENotifier            mNotifier;
  private final LegacyFriendshipProvider   mLegacyFriendshipProvider;
  private final LegacyMessageProvider mLegacyMessageProvider;

  @Inject
  public LegacyChatDbMigration(final Provisioning provisioning,
      final LegacyDbHandlerImp legacyDbHandler,
      final UserProvider userProvider, final ZENotifier notifier,
      final LegacyFriendshipProvider legacyFriendshipProvider,
      final LegacyMessageProvider legacyMessageProvider) {
    mProvisioning = provisioning;
    mLegacyDbHandler = legacyDbHandler;
    mUserProvider = userProvider;
    mNotifier = notifier;
    mLegacyFriendshipProvider = legacyFriendshipProvider;
    mLegacyMessageProvider = legacyMessageProvider;
  }

  /**
   * Migrates only if the legacy DB can be initialized.
   * After a run the legacy DB is backed up and deleted, so this happens only once.
   */
  public void migrate() {
    boolean res;
    // A Throwable from init is treated like init returning false: migrate returns silently, with
    // no log or notification.
    try {
      res = mLegacyDbHandler.init();
    } catch (Throwable e) {
      return;
    }

    if (!res) {
      return;
    }

    final String notifyStartSubject = "Starting ZxChat migration from an previous version.";
    final String notifyFinishSubject = "ZxChat migration completed.";
    final String notifyErrorSubject =
        "Could not terminate the migration from the older version of the ZxChat database.";
    // Shared by all steps. It is filled with warnings, never exceptions, and whether it is empty
    // picks the closing notification.
    final List<WarningMessage> errors = new ArrayList<>();
    // LinkedHashMap keeps insertion order, so the notification lists backup path, accounts,
    // relationships and messages in the order put below.
    final Map<String, String> statistics = new LinkedHashMap<>();
    final LegacyChatDbMigrationNotifyStart notifyStart = new LegacyChatDbMigrationNotifyStart();
    final LegacyChatDbMigrationNotifyWarnings notifyWarn = new LegacyChatDbMigrationNotifyWarnings();
    final LegacyChatDbMigrationNotifyError notifyError = new LegacyChatDbMigrationNotifyError();
    final LegacyChatDbMigrationNotifyStop notifyStop = new LegacyChatDbMigrationNotifyStop();

    try {
      ZELog.chat.info(notifyStartSubject);

      mNotifier.notify(notifyStart.buildNotification(), false);

      final Map<String, Integer> accountStats = migrateFriendship(
          mLegacyFriendshipProvider,
          errors
      );

      final int messagesCount = migrateMessages(
          mLegacyMessageProvider,
          errors
      );

      // This runs only after both migrations returned normally. If either throws, control jumps to
      // the catch and the legacy files are neither backed up nor removed.
      final String backupPath = backupAndRemoveLegacyDb(errors);

      statistics.put("Old DB backup", backupPath);
      statistics.put("Accounts", String.valueOf(accountStats.get("accounts")));
      statistics.put("Relationships", String.valueOf(accountStats.get("relationships")));
      statistics.put("Messages affected", String.valueOf(messagesCount));

      ZELog.chat.info(notifyFinishSubject);

      // A file that could not be deleted counts here too, so any single warning switches to the
      // warnings notification.
      if (errors.size() > 0) {
        mNotifier.notify(
            notifyWarn.buildNotification(
                System.currentTimeMillis(),
                statistics,
                errors
            ), false
        );
      } else {
        mNotifier.notify(
            notifyStop.buildNotification(
                System.currentTimeMillis(),
                statistics
            ), false
        );
      }
    } catch (Throwable ex) {
      ZELog.chat.crit(notifyErrorSubject + ": " + Utils.exceptionToString(ex));

      mNotifier.notify(notifyError.buildNotification(Utils.exceptionToString(ex)), false);
    }
  }

  /**
   * Returns the backup path for the statistics. The path is built here from the local clock in the
   * format yyyyMMdd'T'HHmmss, while backupDb is called with no argument.
   */
  private String backupAndRemoveLegacyDb(final List<WarningMessage> errors) {
    final DateFormat format =
        new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    final Date date = new Date();
    final String backupPath =
        "/opt/zimbra/conf/jalretia/zxchat/db-" +
            format.format(date) +
            ".tar.gz";
    mLegacyDbHandler.backupDb();

    // Shutdown comes after the backup and before deletion, so the handler is no longer using the
    // files being removed.
    mLegacyDbHandler.shutdown();

    for (File dbFilePath : mLegacyDbHandler.getDatabaseFiles()) {

      ZELog.chat.info("Removing " + dbFilePath.getAbsolutePath());

      // Directories are removed recursively. A failure becomes a warning instead of aborting the
      // loop, so the remaining files are still tried.
      if (dbFilePath.isDirectory()) {
        try {
          FileUtils.deleteDirectory(dbFilePath);
        } catch (IOException e) {
          final String exceptionMessage =
              "Cannot delete " + dbFilePath.getAbsolutePath()
                  + " file. Please, remove it manually.";
          ZELog.chat.warn(exceptionMessage);
          errors.add(new WarningMessage(System.currentTimeMillis(), exceptionMessage));
        }
      } else {
        // A false result from delete() is reported only if the file still exists afterwards, so a
        // file already gone is not a warning.
        if (!dbFilePath.delete() && dbFilePath.exists()) {
          final String exceptionMessage =
              "Cannot delete " + dbFilePath.getAbsolutePath()
                  + " file. Please, remove it manually.";
          ZELog.chat.warn(exceptionMessage);
          errors.add(new WarningMessage(System.currentTimeMillis(), exceptionMessage));
        }
      }
    }

    return backupPath;
  }

  /**
   * Returns "accounts", the size of the set of users whose own side was added or updated, and
   * "relationships", the number of legacy rows migrated. A repeated row counts again.
   */
  private Map<String, Integer> migrateFriendship(LegacyFriendshipProvider legacyFriendshipProvider, List<WarningMessage> errors) throws
      ChatDbException {
    int countRelationships = 0;

    final Collection<FriendshipInfo> friendshipList = legacyFriendshipProvider.getAll();

    final Map<String, Integer> statistics = new HashMap<>();


    final Set<User> users = new HashSet<>();

    for (final FriendshipInfo friendshipInfo : friendshipList) {
      final String userAddressStr = friendshipInfo.getUsername();
      final String friendAddressStr = friendshipInfo.getFriend();
      // Rows where either name is missing, not local, or fails lookup are only logged at debug
      // level. They are not counted and not added to the warnings.
      if (doAccountExist(userAddressStr) && doAccountExist(friendAddressStr)) {
        // The address is resolved to the account's own name, so both sides are keyed by the same
        // string whatever name the legacy row used.
        final SpecificAddress userAddress = new SpecificAddress(getMainAccountAddress(userAddressStr));
        final SpecificAddress friendAddress =
            new SpecificAddress(getMainAccountAddress(friendAddressStr));

        final User user = mUserProvider.getUser(userAddress);
        final Relationship.RelationshipType relationshipType =
            inferRelationshipType(friendshipInfo);

        // A new relationship takes the legacy nickname. An existing one has its type and nickname
        // overwritten, so the last row for the same pair wins.
        if (!user.hasRelationship(friendAddress)) {

          user.addRelationship(
              friendAddress,
              relationshipType,
              friendshipInfo.getNickname(),
              ""
          );

          users.add(user);
        } else {
          user.updateRelationshipType(friendAddress, relationshipType);
          user.updateBuddyNickname(friendAddress, friendshipInfo.getNickname());

          users.add(user);
        }

        // The reverse side is added with NEED_RESPONSE and an empty nickname, without the
        // hasRelationship check used for the user side.
        final User friend = mUserProvider.getUser(friendAddress);
        friend.addRelationship(
            userAddress,
            Relationship.RelationshipType.NEED_RESPONSE,
            "",
            ""
        );

        users.add(user);

        countRelationships++;
      } else {
        final String exceptionMessage =
            userAddressStr + " or " + friendAddressStr + " are not local or non-existent, skipping.";

        ZELog.chat.debug(exceptionMessage);
      }
    }

    statistics.put("accounts", users.size());
    statistics.put("relationships", countRelationships);

    return statistics;
  }

  /**
   * Returns the number of messages stored. Skipped messages become warnings, and a null legacy
   * timestamp would throw and abort the whole migration.
   */
  private int migrateMessages(LegacyMessageProvider legacyMessageProvider,
      List<WarningMessage> errors) throws ChatDbException {

    final Collection<MessageInfo> messageInfoList = legacyMessageProvider.getAll();

    int count = 0;

    for (final MessageInfo messageInfo : messageInfoList) {

      final String senderAddressStr = messageInfo.getSenderAddress();
      final String destAddressStr = messageInfo.getDestAddress();

      if (doAccountExist(senderAddressStr) && doAccountExist(destAddressStr)) {

        final SpecificAddress senderAddress =
            new SpecificAddress(getMainAccountAddress(senderAddressStr));
        final SpecificAddress destAddress =
            new SpecificAddress(getMainAccountAddress(destAddressStr));

        final User senderUser = mUserProvider.getUser(senderAddress);
        final User destUser = mUserProvider.getUser(destAddress);

        // Both directions must be ACCEPTED, so a pair left as ACCEPTED one way and NEED_RESPONSE
        // the other drops its messages with a warning.
        if (!areRelated(senderUser, destUser)) {
          final String exceptionMessage =
              "Skipping message " + messageInfo.getUuid()
                  + ". " + senderAddress + " has no relationship " + destAddress + ".";
          ZELog.chat.warn(exceptionMessage);
          errors.add(new WarningMessage(System.currentTimeMillis(), exceptionMessage));
          continue;
        }

        // The legacy uuid becomes the event id, and the timestamp is then set in epoch
        // milliseconds from the legacy row.
        final EventMessage eventMessage =
            new EventMessage(
                new EventId(messageInfo.getUuid()),
                senderAddress,
                new Target(destAddress),
                messageInfo.getMessageText()
            );

        eventMessage.setTimestamp(messageInfo.getTimestamp().getTime());

        // Stored only on the recipient's side.
        destUser.storeEvent(eventMessage);

        count++;
      } else {
        // The log line includes the message uuid, while the notification text omits it.
        final String exceptionMessageLog =
            "Skipping message " + messageInfo.getUuid() + " between " + senderAddressStr + " and "
                + destAddressStr + ". One of the users doesn't exist.";
        ZELog.chat.warn(exceptionMessageLog);
        final String exceptionMessageNotification =
            "Skipping message between " + senderAddressStr + " and "
                + destAddressStr + ". One of the users doesn't exist.";
        errors.add(new WarningMessage(System.currentTimeMillis(), exceptionMessageNotification));
      }
    }

    return count;
  }

  /**
   * True only if each user has a relationship to the other and both are ACCEPTED. For example,
   * sender ACCEPTED and recipient INVITED gives false.
   */
  private boolean areRelated(User senderUser, User destUser) {
    if (!senderUser.hasRelationship(destUser.getAddress())) {
      return false;
    }

    if (!destUser.hasRelationship(senderUser.getAddress())) {
      return false;
    }

    final Relationship senderWithDestRelationship = senderUser.getRelationship(destUser.getAddress());
    final Relationship destWithSenderRelationship = destUser.getRelationship(senderUser.getAddress());

    if (
        senderWithDestRelationship.isType(Relationship.RelationshipType.ACCEPTED)
            && destWithSenderRelationship.isType(Relationship.RelationshipType.ACCEPTED)
        ) {
      return true;
    }

    return false;
  }


  /**
   * Blocked takes priority: accepted=true and blocked=true gives BLOCKED, and both false gives
   * INVITED.
   */
  private Relationship.RelationshipType inferRelationshipType(final FriendshipInfo friendshipInfo) {
    if (friendshipInfo.isBlocked()) {
      return Relationship.RelationshipType.BLOCKED;
    }
    if (friendshipInfo.isAccepted()) {
      return Relationship.RelationshipType.ACCEPTED;
    }

    return Relationship.RelationshipType.INVITED;
  }

  /**
   * False when the account is unknown, lives on another server, or the lookup throws
   * ZimbraException.
   */
  private boolean doAccountExist(final String address) {
    try {
      final Account account = mProvisioning.getAccountByName(address);
      if (account == null || !mProvisioning.onLocalServer(account)) {
        return false;
      }

      return true;
    } catch (ZimbraException ex) {
      return false;
    }
  }

  /**
   * On ZimbraException the input is returned unchanged. Callers reach this only after
   * doAccountExist returned true, so the account is expected to be non-null.
   */
  private String getMainAccountAddress(final String address) {
    try {
      final Account account = mProvisioning.getAccountByName(address);

      return account.getName();
    } catch (ZimbraException e) {
      return address;
    }
  }

  @Override
  public String getLoggerName() {
    return "Legacy Db migrator";
  }

  /**
   * Inner class pairing a creation time with text. The shown notifications print only the text.
   */
  class WarningMessage {
    private final Date   mDate;
    private final String mMessage;

    public WarningMessage(long date, String message) {
      this.mDate = new Date(date);
      this.mMessage = message;
    }

    public String getMessage() {
      return mMessage;
    }

    public Date getDate() {
      return mDate;
    }
  }
}
