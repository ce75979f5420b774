/*
 * Serves a request for the backed-up state of one mailbox item and returns it as JSON. handle
 * reads the account, item id, data path and date selector, resolves the account id, finds the
 * item's metadata file under accounts/<id>/items/<bucket>/<id> or its .del variant, then opens the
 * backup account and item. Depending on the date selector it emits every stored state, the latest
 * state, or the state at a chosen time, optionally with up to about 200 lines of the content blob.
 * addExtraData adds type-specific fields and grants, and it reads the itemFile field that handle
 * sets just before, so it must only run after that lookup.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.ZEBackupResourceManager;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.InvalidItemIdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindAccountItemInPathError;
import com.jalretia.lib.Error.UnableToFindItemStateInDateError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Acl;
import org.openzal.zal.Appointment;
import org.openzal.zal.Contact;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Document;
import org.openzal.zal.Domain;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Grant;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Note;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.Task;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Created through injection. The item file located by handle is kept on the instance so that
 * addExtraData can report it later in the same request.
 */
public class GetItemHandler extends ZEPAPIHandler
{
  private final BackupProperties mBackupProperties;
  private final Provisioning     mProvisioning;
  /**
   * Metadata file of the item being served, set in handle before any addExtraData call; it points
   * at the .del file when only that one exists.
   */
  private       File             itemFile;

  /**
   * Date selector modes parsed from the date parameter: last, all, or an epoch-millisecond
   * timestamp.
   */
  private static final int LAST     = 0;
  private static final int ALL      = 1;
  private static final int SPECIFIC = 2;

  @Inject
  public GetItemHandler(
      BackupProperties backupProperties,
      Provisioning provisioning
  )
  {
    mBackupProperties = backupProperties;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String accountNameOrId = context.getParameter("account");
    // A non-numeric itemId makes Integer.valueOf throw here, outside the try block, so that
    // failure is not turned into an encoded error response.
    Integer itemId = Integer.valueOf(context.getParameter("itemId"));
    Boolean dumpBlob = context.getBoolean("dumpBlob", false);
    String backupPath = context.getParameter("dataPath", "");
    String dateStr = context.getParameter("date", "last");
    Date selectedDate = null;
    // An empty or absent dataPath falls back to the configured backup path.
    if (backupPath.isEmpty())
      backupPath = mBackupProperties.getBackupPath();
    int dateOption;
    // Matching is case-insensitive. Any other text is parsed as milliseconds since the epoch, e.g.
    // 1500000000000, and a non-numeric string also throws outside the try block; selectedDate
    // stays null for last and all.
    if (dateStr.equalsIgnoreCase("last")) {
      dateOption = LAST;
    } else if (dateStr.equalsIgnoreCase("all")) {
      dateOption = ALL;
    } else {
      dateOption = SPECIFIC;
      selectedDate = new Date(new Long(dateStr).longValue());
    }

    try {
      String accountId;
      // A value already in id form is used as is, with no check that the account exists. A name is
      // looked up in the backup at selectedDate.
      if (ZEUtils.isZimbraId(accountNameOrId))
      {
        accountId = accountNameOrId;
      }
      else
      {
        accountId = getAccountId(selectedDate, accountNameOrId, backupPath);
        if (accountId == null)
          return encodeError(resp, new UnableToFindAccountError(accountNameOrId));
      }

      // The bucket is taken from the decimal id: itemId 7 gives items/07/7, and itemId 1234 gives
      // items/34/1234.
      String itemIdStr = itemId + "";
      int idLen = itemIdStr.length();
      File dir = new File(backupPath, "accounts/" + accountId + "/");
      if (!dir.exists())
      {
        return encodeError(resp, new UnableToFindAccountInPathError(accountId, dir.getAbsolutePath()));
      }
      else
      {
        // items are bucketed by the last two digits of their id (zero-padded for single-digit ids)
        this.itemFile = new File(backupPath, "accounts/" + accountId + "/items/" + (idLen == 1 ? "0" + itemIdStr : itemIdStr.substring(idLen - 2)) + "/" + itemIdStr);
        // When the live file is missing, the same path with .del appended is tried, and the error
        // reports both paths.
        if (!this.itemFile.exists())
        {
          String itemFilePath = this.itemFile.getAbsolutePath();
          this.itemFile = new File(itemFilePath + ".del");
          if (!this.itemFile.exists())
          {
            return encodeError(resp, new UnableToFindAccountItemInPathError(itemIdStr, accountNameOrId, itemFilePath, this.itemFile.getAbsolutePath()));
          }
        }

        // The backup account is released in the outer finally below, after the item has been
        // closed.
        ZEBAccount account = BackupModule.getResourceManager().getBAccountFromId(backupPath, accountId);

        try
        {
          // An account directory without saved state is reported as account not found rather than
          // as a missing item.
          if (!account.hasState()) {
            return encodeError(resp, new UnableToFindAccountError(accountId));
          }

          // The item is closed in the inner finally, so it is always released before its account,
          // on both the success path and the error returns.
          ZEBItem bitem = account.getBItem(itemId);

          try
          {
            JSONArray itemArray = new JSONArray();
            if (!bitem.hasState()) {
              return encodeError(resp, new InvalidItemIdError(itemId.intValue()));
            }
            // The fake mailbox is built on the admin account and gives createFakeZimbraItem a
            // mailbox to rebuild the item against.
            Account adminAccount = mProvisioning.getZimbraUser();
            Mailbox mbox = Mailbox.createFakeMailbox(adminAccount);

            // Sorting ascending makes the all listing chronological, and it makes dates.get(0) the
            // earliest state for the specific-date check.
            List<Date> dates = bitem.availableDates();
            Collections.sort(dates);
            // Each stored date is selected on bitem in turn. This branch emits only the base
            // fields and the blob path, not the addExtraData fields, and it takes the type from
            // bitem rather than from a rebuilt item.
            if (dateOption == ALL) {
              for (Date date : dates) {
                bitem.setDate(date);
                JSONObject item = new JSONObject();
                item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
                item.put("type", Item.getNameForType(bitem.getType()));
                // deleted is true if the backup state says so, or if only the .del metadata file
                // is present on disk.
                item.put("deleted", Boolean.valueOf((bitem.isDeleted()) || (isFileDeleted(backupPath, accountId, itemId + ""))));
                try
                {
                  File contentFile = bitem.getContentFile();
                  if (contentFile == null)
                    item.put("blob path", "none");
                  else
                    item.put("blob path", contentFile.getAbsolutePath());
                }
                catch (OperationBlockingError e) {
                  item.put("blob path", "none");
                }

                // The blob is dumped only when asked for, and only when a blob path was found; the
                // "none" marker doubles as that test.
                if ((dumpBlob) && (!item.getString("blob path").equalsIgnoreCase("none"))) {
                  InputStream is = null;
                  try {
                    String app;
                    String blob = "";
                    is = bitem.getContentStream();

                    byte[] buf = new byte[1024];
                    int read;
                    int newlines = 0;
                    // Reads 1024-byte chunks until end of stream or until the running newline
                    // count reaches 200. The check runs before each read, so the chunk that
                    // crosses the limit is kept whole: counts of 150 and then 230 stop with all
                    // 230 lines kept.
                    while (((read = is.read(buf)) > -1) && (newlines < 200)) {
                      app = new String(buf, 0, read, "UTF-8");
                      blob = blob + app;
                      newlines += ZEUtils.occurrencesInString('\n', app);
                    }
                    // The console hint is appended whenever the count reached 200, whether or not
                    // more content remained.
                    if (newlines >= 200) {
                      blob = blob + "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " + item.getString("blob path") + "\n\nfrom the console.";
                    }
                    item.put("blob", blob);
                  }
                  catch (Exception e) {
                    item.put("blob", "Error in retrieving blob: " + e.getMessage());
                  } finally {
                    IOUtils.closeQuietly(is);
                  }
                }

                itemArray.add(item);
              }
            } else if (dateOption == LAST) {
              // The item is rebuilt from the backup so that addExtraData can read type-specific
              // fields through the normal item API.
              Item fakeZimbraItem = bitem.createFakeZimbraItem(mbox, null);

              JSONObject item = new JSONObject();
              item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
              item.put("type", Item.getNameForType(fakeZimbraItem.getType()));
              item.put("deleted", Boolean.valueOf((bitem.isDeleted()) || (isFileDeleted(backupPath, accountId, itemId + ""))));
              addExtraData(item, bitem, fakeZimbraItem);

              // This is the same capped blob dump as in the all branch, reading the blob path that
              // addExtraData stored.
              if ((dumpBlob) && (!item.getString("blob path").equalsIgnoreCase("none"))) {
                InputStream is = null;
                try {
                  String app;
                  String blob = "";
                  is = bitem.getContentStream();

                  byte[] buf = new byte[1024];
                  int read;
                  int newlines = 0;
                  while (((read = is.read(buf)) > -1) && (newlines < 200)) {
                    app = new String(buf, 0, read, "UTF-8");
                    blob = blob + app;
                    newlines += ZEUtils.occurrencesInString('\n', app);
                  }
                  if (newlines >= 200) {
                    blob = blob + "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " + item.getString("blob path") + "\n\nfrom the console.";
                  }
                  item.put("blob", blob);
                }
                catch (Exception e) {
                  item.put("blob", "Error in retrieving blob: " + e.getMessage());
                } finally {
                  IOUtils.closeQuietly(is);
                }
              }
              itemArray.add(item);
            } else {
              // A date earlier than the first stored state is rejected, and the message carries
              // both dates. Any later date is passed to setDate before the item is rebuilt.
              if (selectedDate.before(dates.get(0))) {
                return encodeError(resp, new UnableToFindItemStateInDateError(itemIdStr, accountNameOrId, DateUtils.createDateFormat().format(selectedDate), DateUtils.createDateFormat().format(dates.get(0))));
              }
              bitem.setDate(selectedDate);
              Item fakeZimbraItem = bitem.createFakeZimbraItem(mbox, null);

              JSONObject item = new JSONObject();
              item.put("start_date", DateUtils.createDateFormat().format(bitem.getStartDate()));
              item.put("type", Item.getNameForType(fakeZimbraItem.getType()));
              item.put("deleted", Boolean.valueOf((bitem.isDeleted()) || (isFileDeleted(backupPath, accountId, itemId + ""))));
              addExtraData(item, bitem, fakeZimbraItem);

              if ((dumpBlob) && (!item.getString("blob path").equalsIgnoreCase("none"))) {
                InputStream is = null;
                try {
                  String app;
                  String blob = "";
                  is = bitem.getContentStream();

                  byte[] buf = new byte[1024];
                  int read;
                  int newlines = 0;
                  while (((read = is.read(buf)) > -1) && (newlines < 200)) {
                    app = new String(buf, 0, read, "UTF-8");
                    blob = blob + app;
                    newlines += ZEUtils.occurrencesInString('\n', app);
                  }
                  if (newlines >= 200) {
                    blob = blob + "\n\nBlob limited to 200 lines. If you wish to see the whole content, run:\n\n   zless " + item.getString("blob path") + "\n\nfrom the console.";
                  }
                  item.put("blob", blob);
                }
                catch (Exception e) {
                  item.put("blob", "Error in retrieving blob: " + e.getMessage());
                } finally {
                  IOUtils.closeQuietly(is);
                }
              }
              itemArray.add(item);
            }
            // Several states are wrapped as {itemStates:[...]}, while a single state is returned
            // as the bare object. So the all mode yields the bare shape when the item has only one
            // stored date.
            if (itemArray.length() > 1)
              resp.json().put("response", new JSONObject().put("itemStates", itemArray));
            else {
              resp.json().put("response", itemArray.get(0));
            }
            resp.setOk();
          } finally {
            bitem.close();
          }

          return resp;
        }
        finally
        {
          account.close();
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception thrown inside the try is encoded into the response rather than propagated.
      return encodeException(resp, ex);
    }
  }

  /**
   * Adds the metadata path, blob path, change date and fields chosen by the rebuilt item's type
   * code; for example, type 5 is read through toMessage for its sender, recipients, subject,
   * conversation id and fragment. Grant info is added only when the server version is at least 8.
   */
  private void addExtraData(JSONObject item, ZEBItem zebitem, Item zeItem)
  {
    // A folder on version 8 or later reaches getGrantInfo twice, here and in its type branch
    // through the Folder overload, and the second put of grants replaces the first.
    if (ZimbraVersion.current.isAtLeast(8)) {
      getGrantInfo(item, zeItem);
    }
    byte type = zeItem.getType();

    // Reads the file that handle located, which may be the .del variant.
    item.put("metadata path", this.itemFile.getAbsolutePath());
    try
    {
      File contentFile = zebitem.getContentFile();
      if (contentFile == null)
        item.put("blob path", "none");
      else
        item.put("blob path", contentFile.getAbsolutePath());
    }
    catch (OperationBlockingError e) {
      item.put("blob path", "none");
    }
    // The change date is passed to Date as milliseconds and formatted with the shared date format.
    item.put("last modified", DateUtils.createDateFormat().format(new Date(zeItem.getChangeDate())));

    if (type == 5) {
      Message message = zeItem.toMessage();
      item.put("sender", message.getSender());
      item.put("recipients", message.getSortRecipients());
      item.put("subject", message.getSubject());
      item.put("conversation id", Integer.valueOf(message.getConversationId()));
      item.put("fragment", message.getFragment());
    } else if (type == 6) {
      Contact contact = zeItem.toContact();
      item.put("email addresses", contact.getEmailAddresses().toString());

      // putAll adds every contact field as a top-level key, so a field with the same name as an
      // earlier key overwrites it.
      item.putAll(contact.getFields());
    } else if (type == 1) {
      Folder folder = zeItem.toFolder();
      getGrantInfo(item, folder);
      item.put("name", folder.getName());
      try {
        // The logical path is looked up from the backup item, not from the rebuilt folder.
        item.put("logical path", zebitem.resolveVirtualPath());
      }
      catch (OperationBlockingError e)
      {
        // the logical path is optional, leave it out
      }
    } else if (type == 3) {
      Tag tag = zeItem.toTag();
      item.put("name", tag.getName());
    } else if (type == 8) {
      Document document = zeItem.toDocument();
      item.put("name", document.getName());
      item.put("creator", document.getCreator());
      if (ZimbraVersion.current.isAtLeast(8)) {
        item.put("description", document.getDescription());
      }
    } else if (type == 15) {
      Task task = zeItem.toTask();

      item.put("subject", task.getSubject());
      long startTime = task.getStartTime();
      long endTime = task.getEndTime();
      // Only positive times are formatted; a zero or negative start or end leaves that key out.
      if (startTime > 0L)
      {
        item.put("startTime", DateUtils.createDateFormat().format(new Date(startTime)));
      }
      if (endTime > 0L)
      {
        item.put("endTime", DateUtils.createDateFormat().format(new Date(endTime)));
      }
      item.put("recurring", Boolean.valueOf(task.isRecurring()));

      Invite defaultInvite = task.getDefaultInviteOrNull();
      if (defaultInvite != null)
      {
        // A failure while reading the invite is logged, and the item is returned without
        // completion and description.
        try {
          int perc = defaultInvite.getTaskPercentComplete();
          item.put("completion", perc + "%");
          item.put("description", defaultInvite.getDescription());
        } catch (ZimbraException e) {
          ZELog.backup.err(Utils.exceptionToString(e));
        }
      }
    } else if (type == 11) {
      Appointment appointment = zeItem.toAppointment();
      item.put("subject", appointment.getSubject());
      item.put("startTime", DateUtils.createDateFormat().format(new Date(appointment.getStartTime())));
      item.put("endTime", DateUtils.createDateFormat().format(new Date(appointment.getEndTime())));
      item.put("recurring", Boolean.valueOf(appointment.isRecurring()));

      Invite defaultInvite = appointment.getDefaultInviteOrNull();
      if (defaultInvite != null)
        try {
          // The set drops duplicate attendee addresses, and its toString form is stored rather
          // than a JSON array.
          Set<String> attendees = new HashSet<String>();
          for (Attendee attendee : defaultInvite.getAttendees()) {
            attendees.add(attendee.getAddress());
          }
          item.put("attendees", attendees.toString());

          Attendee organizer = defaultInvite.getOrganizer();
          if (organizer != null)
            item.put("organizer", organizer.getAddress());
          item.put("description", defaultInvite.getDescription());
        }
        catch (Exception e) {
          ZELog.backup.err(Utils.exceptionToString(e));
        }
    }
    else
    {
      if (type == 10) {
        Flag flag = zeItem.toFlag();

        item.put("name", flag.getName());
        // The flag index is stored as a Byte value.
        item.put("index", Byte.valueOf(flag.getIndex()));
        if (ZimbraVersion.current.isAtLeast(8))
          item.put("system flag", Boolean.valueOf(flag.isSystemFlag()));
      }
      else if (type == 9)
      {
        Note note = zeItem.toNote();
        item.put("name", note.getName());
        item.put("sender", note.getSender());
        item.put("text", note.getText());
      }
    }
  }

  /**
   * Looks the name up in the backup at selectedDate, which is null for the last and all modes, and
   * returns the account's id or null. The looked-up account is always closed before returning.
   */
  private String getAccountId(Date selectedDate, String accountStr, String path)
      throws OperationBlockingError
  {
    ZEBackupResourceManager brManager = BackupModule.getResourceManager();
    ZEBAccount account = brManager.getBAccountFromName(accountStr, selectedDate, path);
    try {
      if (account != null)
        return account.getZimbraId();
      return null;
    }
    finally {
      if (account != null)
        account.close();
    }
  }

  /**
   * Returns true only when the live metadata file is absent and the .del one exists. It rebuilds
   * the same bucketed path as handle: id 42 checks items/42/42 and then items/42/42.del.
   */
  private boolean isFileDeleted(String backupPath, String accountId, String itemId) {
    int idLen = itemId.length();
    File dir = new File(backupPath, "accounts/" + accountId + "/items/" + (idLen == 1 ? "0" + itemId : itemId.substring(idLen - 2)));
    File itemFile = new File(dir, itemId);
    if (itemFile.exists())
      return false;
    itemFile = new File(dir, itemId + ".del");
    return itemFile.exists();
  }

  /**
   * Builds a grants object keyed by a readable grantee name, each entry holding the grantee type
   * and rights as strings. Nothing is added when the ACL is empty or the server version is below
   * 8.
   */
  private void getGrantInfo(JSONObject item, Item proxiedItem) {
    if (ZimbraVersion.current.isAtLeast(8)) {
      Acl acl = proxiedItem.getEffectiveACL();
      if (!acl.isEmpty()) {
        JSONObject grantObj = new JSONObject();
        List<Grant> grantList = acl.getGrants();
        for (Grant grant : grantList) {
          String granteeName = grant.getGranteeName();
          String granteeId = grant.getGranteeId();
          byte granteeType = grant.getGranteeType();
          short grantedRights = grant.getGrantedRights();

          String grantee = getGrantee(granteeName, granteeId, granteeType);
          // Grants that resolve to the same grantee string overwrite one another, and the last one
          // in the list wins.
          grantObj.put(grantee, new JSONObject().put("granteeType", Acl.typeToString(granteeType)).put("rights", Acl.rightsToString(grantedRights)));
        }

        item.put("grants", grantObj);
      }
    }
  }

  /**
   * Same as the Item overload; Java picks this one whenever the argument's static type is Folder.
   */
  private void getGrantInfo(JSONObject item, Folder proxiedItem) {
    if (ZimbraVersion.current.isAtLeast(8)) {
      Acl acl = proxiedItem.getEffectiveACL();
      if (!acl.isEmpty()) {
        JSONObject grantObj = new JSONObject();
        List<Grant> grantList = acl.getGrants();
        for (Grant grant : grantList) {
          String granteeName = grant.getGranteeName();
          String granteeId = grant.getGranteeId();
          byte granteeType = grant.getGranteeType();
          short grantedRights = grant.getGrantedRights();

          String grantee = getGrantee(granteeName, granteeId, granteeType);
          grantObj.put(grantee, new JSONObject().put("granteeType", Acl.typeToString(granteeType)).put("rights", Acl.rightsToString(grantedRights)));
        }

        item.put("grants", grantObj);
      }
    }
  }

  /**
   * Prefers the grant's name. Otherwise it resolves the id through provisioning by type code: 1
   * and 3 as accounts, 2 as a distribution list, 4 as a domain and 5 as a class of service. It
   * falls back to the raw id when the lookup finds nothing or for any other code.
   */
  private String getGrantee(String granteeName, String granteeId, byte granteeType)
  {
    if (granteeName != null)
      return granteeName;
    if (granteeId != null)
      switch (granteeType) {
      case 1:
      case 3:
        Account account = ZEUtils.getAccountByNameOrId(this.mProvisioning, granteeId);
        if (account != null)
          return account.getName();
        return granteeId;
      case 2:
        DistributionList dl = ZEUtils.getDistributionListByNameOrId(this.mProvisioning, granteeId);
        if (dl != null)
          return dl.getName();
        return granteeId;
      case 4:
        Domain domain = ZEUtils.getDomainByNameOrId(this.mProvisioning, granteeId);
        if (domain != null)
          return domain.getName();
        return granteeId;
      case 5:
        Cos cos = ZEUtils.getCosByNameOrId(this.mProvisioning, granteeId);
        if (cos != null)
          return cos.getName();
        return granteeId;
      case 6:
      case 7:
      case 8:
        return granteeId;
      default:
        return granteeId;
      }
    else {
      // With neither a name nor an id, the grantee type's string form stands in as the key.
      return Acl.typeToString(granteeType);
    }
  }
}
