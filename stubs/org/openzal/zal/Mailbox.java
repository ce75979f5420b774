// Stand-in for the host mail server's API (org.openzal.zal): a mailbox whose items are rows of the item table
// (ZimbraDatabase.getItemTableName), with contents as blobs of the current message volume, every change logged to
// the redolog and handed to the registered listeners.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.ImmutableChangeAttempt;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.index.IndexerManager;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.redolog.RedoLogManager;
import org.openzal.zal.redolog.RedoLogProvider;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Mailbox
{
  // item types
  static final byte TYPE_UNKNOWN = -1;
  static final byte TYPE_FOLDER = 1;
  static final byte TYPE_SEARCHFOLDER = 2;
  static final byte TYPE_TAG = 3;
  static final byte TYPE_CONVERSATION = 4;
  static final byte TYPE_MESSAGE = 5;
  static final byte TYPE_CONTACT = 6;
  static final byte TYPE_DOCUMENT = 8;
  static final byte TYPE_NOTE = 9;
  static final byte TYPE_APPOINTMENT = 11;
  static final byte TYPE_MOUNTPOINT = 13;
  static final byte TYPE_WIKI = 14;
  static final byte TYPE_TASK = 15;
  static final byte TYPE_CHAT = 16;
  static final byte TYPE_COMMENT = 17;
  static final byte TYPE_LINK = 18;

  // system folders
  static final int ID_USER_ROOT = 1;
  static final int ID_INBOX = 2;
  static final int ID_TRASH = 3;
  static final int ID_SPAM = 4;
  static final int ID_SENT = 5;
  static final int ID_TAGS = 8;
  static final int ID_ROOT = 11;
  static final int HIGHEST_SYSTEM_ID = 255;

  static final int FLAG_UNREAD = 1 << 7;

  // redolog op codes written by the mailbox, each with the payload layout the redolog readers expect
  static final int OP_CREATE_MAILBOX = 7;      // UTF account id
  static final int OP_DELETE_MAILBOX = 8;      // nothing
  static final int OP_CREATE_TAG = 14;         // int tag id, UTF name, long color
  static final int OP_SET_COLOR = 16;          // int id (or -1), byte type, long color [, int n, n ids]
  static final int OP_ALTER_TAG = 18;          // int id, byte type, UTF tag, boolean add, boolean false
  static final int OP_SET_TAGS = 19;           // int id, byte type, int flags, UTF[] tags, boolean false
  static final int OP_MOVE = 20;               // int id, byte type, int folder, boolean false
  static final int OP_DELETE = 21;             // int id, byte type, boolean false
  static final int OP_BEGIN_TRACKING_SYNC = 25; // nothing
  static final int OP_CREATE_MESSAGE = 27;     // UTF recipient, long received date, int message id, int folder
  static final int OP_RENAME = 30;             // int id, int folder, UTF name
  static final int OP_CREATE_CONTACT = 32;     // int id
  static final int OP_SET_CALENDAR_ITEM = 33;  // int id
  static final int OP_MODIFY_CONTACT = 34;     // int id
  static final int OP_SET_DATE = 35;           // int id, long date
  static final int OP_CREATE_MOUNTPOINT = 37;  // int id
  static final int OP_CREATE_SEARCHFOLDER = 43; // int id
  static final int OP_SET_PERMISSIONS = 44;    // int id
  static final int OP_SET_CONFIG = 47;         // UTF section
  static final int OP_CREATE_DOCUMENT = 49;    // int id
  static final int OP_CREATE_NOTE = 50;        // int id
  static final int OP_CREATE_COMMENT = 51;     // int id
  static final int OP_CREATE_LINK = 54;        // int id
  static final int OP_CREATE_FOLDER = 58;      // UTF name, int parent, byte attrs, byte view, int flags, long color, UTF url, int id
  static final int OP_SET_CUSTOM_DATA = 59;    // int id, UTF section
  static final int OP_CREATE_CHAT = 64;        // int id

  private static final String COLUMNS = "id, type, parent_id, folder_id, index_id, imap_id, date, size, "
    + StoreManagerConst.getVolumeField() + ", blob_digest, unread, flags, " + tagColumn()
    + ", subject, name, metadata, mod_metadata, change_date, mod_content" + (isV8() ? ", uuid" : "");

  private final int mId;
  @NotNull private final String mAccountId;
  private final boolean mFake;
  @NotNull private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
  private volatile boolean mTrackingSync = false;

  Mailbox(int id, @NotNull String accountId, boolean fake)
  {
    mId = id;
    mAccountId = accountId;
    mFake = fake;
  }

  // ---------------------------------------------------------------- static access

  public static Mailbox getByAccount(@Nullable Account account)
  {
    if (account == null)
    {
      throw new org.openzal.zal.exceptions.NoSuchAccountException("no such account");
    }
    return MailboxManagerImp.getOrCreate(account, true);
  }

  @Nullable
  public static Mailbox getByAccount(@NotNull Account account, boolean autoCreate)
  {
    return MailboxManagerImp.getOrCreate(account, autoCreate);
  }

  @NotNull
  public static Mailbox getById(int mailboxId)
  {
    return MailboxManagerImp.getById(mailboxId);
  }

  @NotNull
  public static Mailbox getByItem(@NotNull Item item)
  {
    return item.getMailbox();
  }

  /** A mailbox object of the account that holds no rows: items built on it are read only. */
  @NotNull
  public static Mailbox createFakeMailbox(@NotNull Account account)
  {
    return new Mailbox(-1, account.getId(), true);
  }

  public static int getHighestSystemId()
  {
    return HIGHEST_SYSTEM_ID;
  }

  public static boolean ACLIsEmpty(@Nullable Acl acl)
  {
    return acl == null || acl.isEmpty();
  }

  @NotNull
  public static Map<String, Integer> getMapAccountsAndMailboxes(@NotNull Connection connection)
  {
    Map<String, Integer> map = new HashMap<String, Integer>();
    try
    {
      PreparedStatement stmt = connection.prepareStatement("SELECT account_id, id FROM zimbra.mailbox");
      try
      {
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          map.put(rs.getString(1), rs.getInt(2));
        }
        rs.close();
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      throw new ZimbraException("cannot list mailboxes: " + e.getMessage(), e);
    }
    return map;
  }

  // ---------------------------------------------------------------- identity

  public int getId()
  {
    return mId;
  }

  @NotNull
  public String getAccountId()
  {
    return mAccountId;
  }

  @NotNull
  public Account getAccount()
  {
    Account account = new ProvisioningImp().getAccountById(mAccountId);
    if (account == null)
    {
      throw new org.openzal.zal.exceptions.NoSuchAccountException(mAccountId);
    }
    return account;
  }

  @NotNull
  public OperationContext newOperationContext()
  {
    return new OperationContext(getAccount());
  }

  public boolean attachmentsIndexingEnabled()
  {
    try
    {
      return getAccount().getBooleanAttr("zimbraAttachmentsIndexingEnabled", true);
    }
    catch (RuntimeException e)
    {
      return true;
    }
  }

  public long getSize()
  {
    return query(new SqlWork<Long>()
    {
      public Long run(java.sql.Connection c) throws SQLException
      {
        PreparedStatement stmt = c.prepareStatement("SELECT COALESCE(SUM(size), 0) FROM " + itemTable(false)
          + " WHERE mailbox_id = ? AND type NOT IN (1, 2, 3, 13)");
        try
        {
          stmt.setInt(1, mId);
          ResultSet rs = stmt.executeQuery();
          rs.next();
          return rs.getLong(1);
        }
        finally
        {
          stmt.close();
        }
      }
    });
  }

  public int getLastChangeID()
  {
    return query(new SqlWork<Integer>()
    {
      public Integer run(java.sql.Connection c) throws SQLException
      {
        return readCheckpoint(c, "change_checkpoint");
      }
    });
  }

  public void clearItemCache()
  {
    // items are read from the database at every access: nothing is cached
  }

  public void migrateContactGroup()
  {
    // contact groups are stored in the current layout already
  }

  // ---------------------------------------------------------------- lookups

  @NotNull
  public Item getItemById(@Nullable OperationContext octxt, int id, byte type)
  {
    // The operation context is not consulted when reading in this stub, unlike the host, where a
    // lookup checks the caller's rights on the item's folder and refuses the item when access is
    // denied.
    Item.UnderlyingData data = loadData(id, false);
    if (data == null || (type != TYPE_UNKNOWN && !typeMatches(type, data.type)))
    {
      throw new NoSuchItemException("no such item: " + mAccountId + ":" + id);
    }
    return Item.constructItem(this, data);
  }

  @NotNull
  public Folder getFolderById(@Nullable OperationContext octxt, int id)
  {
    Item.UnderlyingData data = loadData(id, false);
    if (data == null || !isFolderType(data.type))
    {
      throw new NoSuchFolderException("no such folder: " + mAccountId + ":" + id);
    }
    return asFolder(Item.constructItem(this, data));
  }

  @NotNull
  public Mountpoint getMountpointById(@Nullable OperationContext octxt, int id)
  {
    return (Mountpoint) getItemById(octxt, id, TYPE_MOUNTPOINT);
  }

  @NotNull
  public Message getMessageById(@Nullable OperationContext octxt, int id)
  {
    return (Message) getItemById(octxt, id, TYPE_MESSAGE);
  }

  @NotNull
  public Contact getContactById(@Nullable OperationContext octxt, int id)
  {
    return (Contact) getItemById(octxt, id, TYPE_CONTACT);
  }

  @NotNull
  public Tag getTagById(@Nullable OperationContext octxt, int id)
  {
    return (Tag) getItemById(octxt, id, TYPE_TAG);
  }

  @NotNull
  public CalendarItem getCalendarItemById(@Nullable OperationContext octxt, int id)
  {
    Item item = getItemById(octxt, id, TYPE_UNKNOWN);
    if (!(item instanceof CalendarItem))
    {
      throw new NoSuchItemException("no such calendar item: " + mAccountId + ":" + id);
    }
    return (CalendarItem) item;
  }

  /** The calendar item holding an invite of the UID, or null. */
  @Nullable
  public CalendarItem getCalendarItemByUid(@Nullable OperationContext octxt, @NotNull String uid)
  {
    for (Item.UnderlyingData data : loadWhere("type IN (11, 15)", Collections.emptyList(), false))
    {
      Item item = Item.constructItem(this, data);
      if (item instanceof CalendarItem)
      {
        for (Invite invite : ((CalendarItem) item).getInvites())
        {
          if (uid.equals(invite.getUid()))
          {
            return (CalendarItem) item;
          }
        }
      }
    }
    return null;
  }

  @NotNull
  public Tag getTagByName(@Nullable OperationContext octxt, @NotNull String name)
  {
    for (Item.UnderlyingData data : loadWhere("type = 3", Collections.emptyList(), false))
    {
      if (name.equalsIgnoreCase(data.name))
      {
        return (Tag) Item.constructItem(this, data);
      }
    }
    throw new NoSuchItemException("no such tag: " + name);
  }

  @NotNull
  public List<Item> getItemList(byte type, @Nullable OperationContext octxt)
  {
    List<Item> items = new ArrayList<Item>();
    List<Item.UnderlyingData> rows = type == TYPE_UNKNOWN
      ? loadWhere("1 = 1", Collections.emptyList(), false)
      : loadWhere("type = ?", Collections.<Object>singletonList(type), false);
    for (Item.UnderlyingData data : rows)
    {
      items.add(Item.constructItem(this, data));
    }
    return items;
  }

  @NotNull
  public Folder getFolderByName(@Nullable OperationContext octxt, @NotNull String name, int parentId)
  {
    Item.UnderlyingData data = findChild(parentId, name);
    if (data == null)
    {
      throw new NoSuchFolderException("no such folder: " + name + " in " + parentId);
    }
    return asFolder(Item.constructItem(this, data));
  }

  /** A folder by its path from the user root, e.g. "/Inbox/sub" (names compared case-insensitively). */
  @NotNull
  public Folder getFolderByPath(@Nullable OperationContext octxt, @NotNull String path)
  {
    Item.UnderlyingData current = loadData(ID_USER_ROOT, false);
    for (String part : path.split("/"))
    {
      if (part.isEmpty() || current == null)
      {
        continue;
      }
      current = findChild(current.id, part);
    }
    if (current == null)
    {
      throw new NoSuchFolderException("no such folder: " + path);
    }
    return asFolder(Item.constructItem(this, current));
  }

  @NotNull
  public List<Message> getMessagesByConversation(@Nullable OperationContext octxt, int conversationId)
  {
    List<Message> messages = new ArrayList<Message>();
    for (Item.UnderlyingData data : loadWhere("type = 5 AND (parent_id = ? OR id = ?)",
      Arrays.<Object>asList(conversationId, -conversationId), false))
    {
      messages.add((Message) Item.constructItem(this, data));
    }
    return messages;
  }

  @NotNull
  public List<Integer> getModifiedItems(@Nullable OperationContext octxt, int sequence)
  {
    List<Integer> ids = new ArrayList<Integer>();
    for (Item.UnderlyingData data : loadWhere("mod_metadata > ? AND type NOT IN (1, 3, 13)",
      Collections.<Object>singletonList(sequence), false))
    {
      ids.add(data.id);
    }
    return ids;
  }

  @NotNull
  public List<Folder> getModifiedFolders(int sequence)
  {
    List<Folder> folders = new ArrayList<Folder>();
    for (Item.UnderlyingData data : loadWhere("mod_metadata > ? AND type IN (1, 2, 13)",
      Collections.<Object>singletonList(sequence), false))
    {
      folders.add(asFolder(Item.constructItem(this, data)));
    }
    return folders;
  }

  @NotNull
  public List<Tag> getModifiedTags(@Nullable OperationContext octxt, int sequence)
  {
    List<Tag> tags = new ArrayList<Tag>();
    for (Item.UnderlyingData data : loadWhere("mod_metadata > ? AND type = 3",
      Collections.<Object>singletonList(sequence), false))
    {
      tags.add((Tag) Item.constructItem(this, data));
    }
    return tags;
  }

  // ---------------------------------------------------------------- rights

  public boolean canRead(@NotNull OperationContext octxt, int folderId)
  {
    return hasRights(octxt, folderId, (short) 1);
  }

  public boolean canWrite(@NotNull OperationContext octxt, int folderId)
  {
    return hasRights(octxt, folderId, (short) 2);
  }

  private boolean hasRights(@NotNull OperationContext octxt, int folderId, short rights)
  {
    Account account = octxt.getAccount();
    if (octxt.isAsAdmin() || mAccountId.equals(account.getId()))
    {
      return true;
    }
    Item.UnderlyingData data = loadData(folderId, false);
    if (data == null)
    {
      return false;
    }
    Acl acl = Acl.fromItemMetadata(data.metadata);
    return acl != null && (acl.getGrantedRights(account) & rights) == rights;
  }

  private void checkWrite(@Nullable OperationContext octxt, int folderId)
  {
    if (mFake)
    {
      throw new PermissionDeniedException("mailbox of " + mAccountId + " is read only");
    }
    if (octxt != null && !canWrite(octxt, folderId))
    {
      throw new PermissionDeniedException(octxt.getAccount().getName() + " cannot write folder " + folderId
        + " of " + mAccountId);
    }
  }

  public void setPermissions(@Nullable OperationContext octxt, final int folderId, @Nullable final Acl acl)
  {
    checkWrite(octxt, folderId);
    modify(folderId, TYPE_UNKNOWN, OP_SET_PERMISSIONS, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        Metadata metadata = new Metadata(data.metadata);
        (acl == null ? new Acl() : acl).encodeInto(metadata);
        data.metadata = metadata.toString();
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
      }
    });
  }

  // ---------------------------------------------------------------- config sections (zimbra.mailbox_metadata)

  @Nullable
  public Metadata getConfig(@Nullable OperationContext octxt, @NotNull String section)
  {
    String value = readConfig(section);
    return value == null ? null : new Metadata(value);
  }

  public void setConfig(@Nullable OperationContext octxt, @NotNull String section, @Nullable Metadata metadata)
  {
    writeConfig(section, metadata == null ? null : metadata.toString());
  }

  public void removeConfig(@Nullable OperationContext octxt, @NotNull String section)
  {
    writeConfig(section, null);
  }

  @Nullable
  public String rawGetConfig(@NotNull String section) throws SQLException
  {
    return readConfig(section);
  }

  public void rawSetConfig(@NotNull String section, @Nullable String value) throws SQLException
  {
    writeConfig(section, value);
  }

  @Nullable
  private String readConfig(@NotNull final String section)
  {
    return query(new SqlWork<String>()
    {
      public String run(java.sql.Connection c) throws SQLException
      {
        PreparedStatement stmt = c.prepareStatement(
          "SELECT metadata FROM zimbra.mailbox_metadata WHERE mailbox_id = ? AND section = ?");
        try
        {
          stmt.setInt(1, mId);
          stmt.setString(2, section);
          ResultSet rs = stmt.executeQuery();
          return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
          stmt.close();
        }
      }
    });
  }

  private void writeConfig(@NotNull final String section, @Nullable final String value)
  {
    if (mFake)
    {
      throw new PermissionDeniedException("mailbox of " + mAccountId + " is read only");
    }
    transaction(new SqlWork<Void>()
    {
      public Void run(java.sql.Connection c) throws SQLException
      {
        PreparedStatement stmt;
        if (value == null)
        {
          stmt = c.prepareStatement("DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id = ? AND section = ?");
        }
        else
        {
          stmt = c.prepareStatement("REPLACE INTO zimbra.mailbox_metadata (mailbox_id, section, metadata) VALUES (?, ?, ?)");
          stmt.setString(3, value);
        }
        try
        {
          stmt.setInt(1, mId);
          stmt.setString(2, section);
          stmt.executeUpdate();
        }
        finally
        {
          stmt.close();
        }
        return null;
      }
    });
    log(OP_SET_CONFIG, new RedoLogManager.Payload()
    {
      public void write(DataOutputStream out) throws IOException
      {
        out.writeUTF(section);
      }
    });
  }

  // ---------------------------------------------------------------- sync tracking and tombstones

  public void beginTrackingSync()
  {
    if (!mTrackingSync)
    {
      mTrackingSync = true;
      log(OP_BEGIN_TRACKING_SYNC, new RedoLogManager.Payload()
      {
        public void write(DataOutputStream out)
        {
        }
      });
    }
  }

  /** Ids deleted after the change sequence (as recorded in the tombstone table). */
  @NotNull
  public List<Integer> listTombstones(final int sequence)
  {
    return query(new SqlWork<List<Integer>>()
    {
      public List<Integer> run(java.sql.Connection c) throws SQLException
      {
        List<Integer> ids = new ArrayList<Integer>();
        PreparedStatement stmt = c.prepareStatement("SELECT ids FROM " + ZimbraDatabase.getTombstoneTable(Mailbox.this)
          + " WHERE mailbox_id = ? AND sequence > ? ORDER BY sequence");
        try
        {
          stmt.setInt(1, mId);
          stmt.setInt(2, sequence);
          ResultSet rs = stmt.executeQuery();
          while (rs.next())
          {
            for (String entry : String.valueOf(rs.getString(1)).split(","))
            {
              String id = entry.contains(":") ? entry.substring(0, entry.indexOf(':')) : entry;
              if (!id.trim().isEmpty())
              {
                ids.add(Integer.parseInt(id.trim()));
              }
            }
          }
        }
        finally
        {
          stmt.close();
        }
        return ids;
      }
    });
  }

  /** Tombstones are kept from the moment sync tracking started; earlier sequences cannot be trusted. */
  public boolean isTombstoneValid(int sequence)
  {
    return mTrackingSync && sequence <= getLastChangeID();
  }

  // ---------------------------------------------------------------- folders, tags, search folders, mountpoints, links

  @NotNull
  public Folder createFolder(@Nullable OperationContext octxt, @NotNull final String name, final int parentId,
                             final byte attributes, final byte defaultView, final int flags,
                             @Nullable final Item.Color color, @Nullable final String url)
  {
    checkWrite(octxt, parentId);
    if (findChild(parentId, name) != null)
    {
      throw new AlreadyExistsException("folder " + name + " already exists in " + parentId);
    }
    Metadata metadata = new Metadata();
    metadata.put("view", (long) defaultView);
    metadata.put("attrs", (long) attributes);
    metadata.put("url", url);
    putColor(metadata, color);
    Item item = create(TYPE_FOLDER, parentId, parentId, name, name, flags, "", metadata, null, null,
      OP_CREATE_FOLDER, new Logged()
      {
        public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
        {
          out.writeUTF(name);
          out.writeInt(parentId);
          out.writeByte(attributes);
          out.writeByte(defaultView);
          out.writeInt(flags);
          out.writeLong(colorValue(color));
          out.writeUTF(url == null ? "" : url);
          out.writeInt(data.id);
        }
      });
    return asFolder(item);
  }

  @NotNull
  public Tag createTag(@Nullable OperationContext octxt, @NotNull final String name, @Nullable final Item.Color color)
  {
    checkWrite(octxt, ID_TAGS);
    for (Item.UnderlyingData data : loadWhere("type = 3", Collections.emptyList(), false))
    {
      if (name.equalsIgnoreCase(data.name))
      {
        throw new AlreadyExistsException("tag " + name + " already exists");
      }
    }
    Metadata metadata = new Metadata();
    putColor(metadata, color);
    return (Tag) create(TYPE_TAG, ID_TAGS, ID_TAGS, name, name, 0, "", metadata, null, null, OP_CREATE_TAG,
      new Logged()
      {
        public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
        {
          out.writeInt(data.id);
          out.writeUTF(name);
          out.writeLong(colorValue(color));
        }
      });
  }

  @NotNull
  public SearchFolder createSearchFolder(@Nullable OperationContext octxt, int folderId, @NotNull String name,
                                         @NotNull String query, @Nullable String types, @Nullable String sort,
                                         int flags, @Nullable Item.Color color)
  {
    checkWrite(octxt, folderId);
    Metadata metadata = new Metadata();
    metadata.put("query", query);
    metadata.put("types", types);
    metadata.put("sort", sort);
    putColor(metadata, color);
    return (SearchFolder) create(TYPE_SEARCHFOLDER, folderId, folderId, name, name, flags, "", metadata, null, null,
      OP_CREATE_SEARCHFOLDER, sIdOnly);
  }

  @NotNull
  public Mountpoint createMountpoint(@Nullable OperationContext octxt, int folderId, @NotNull String name,
                                     @NotNull String ownerId, int remoteId, @Nullable String remoteUuid,
                                     byte defaultView, int flags, @Nullable Item.Color color)
  {
    checkWrite(octxt, folderId);
    if (findChild(folderId, name) != null)
    {
      throw new AlreadyExistsException("folder " + name + " already exists in " + folderId);
    }
    Metadata metadata = new Metadata();
    metadata.put("zid", ownerId);
    metadata.put("rid", (long) remoteId);
    metadata.put("ruuid", remoteUuid);
    metadata.put("view", (long) defaultView);
    putColor(metadata, color);
    return (Mountpoint) create(TYPE_MOUNTPOINT, folderId, folderId, name, name, flags, "", metadata, null, null,
      OP_CREATE_MOUNTPOINT, sIdOnly);
  }

  @NotNull
  public Link createLink(@Nullable OperationContext octxt, int folderId, @NotNull String name, @Nullable String ownerId,
                         @Nullable Integer remoteId)
  {
    checkWrite(octxt, folderId);
    Metadata metadata = new Metadata();
    metadata.put("zid", ownerId);
    metadata.put("rid", remoteId);
    return (Link) create(TYPE_LINK, folderId, folderId, name, name, 0, "", metadata, null, null, OP_CREATE_LINK,
      sIdOnly);
  }

  // ---------------------------------------------------------------- messages, chats, contacts, documents, notes, comments

  @NotNull
  public Message addMessage(@Nullable OperationContext octxt, @NotNull InputStream in, int size,
                            @Nullable Long receivedDate, int folderId, boolean noICal, int flags,
                            @Nullable Collection<String> tags, int conversationId, @Nullable String recipient,
                            @Nullable Item.CustomMetadata customData) throws IOException
  {
    // size and noICal take no part in this stub, whereas the host uses noICal to skip processing
    // the calendar parts of the incoming message.
    checkWrite(octxt, folderId);
    byte[] content = readAll(in);
    MimeMessage mm = parseMime(content);
    final long date = receivedDate == null || receivedDate <= 0 ? System.currentTimeMillis() : receivedDate;
    final String rcpt = recipient == null ? "" : recipient;
    Metadata metadata = new Metadata();
    metadata.put("rcpt", recipient);
    putCustomData(metadata, customData);
    if (attachmentsIndexingEnabled())
    {
      metadata.put("idx", indexAttachments(mm));
    }
    String subject = subjectOf(mm);
    return (Message) create(TYPE_MESSAGE, folderId, conversationId > 0 ? conversationId : folderId, subject, null,
      flags, joinTags(tags), metadata, content, date, OP_CREATE_MESSAGE, new Logged()
      {
        public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
        {
          out.writeUTF(rcpt);
          out.writeLong(date);
          out.writeInt(data.id);
          out.writeInt(data.folderId);
        }
      });
  }

  @NotNull
  public Message addMessage(@Nullable OperationContext octxt, @NotNull InputStream in, int size,
                            @Nullable Long receivedDate, int folderId, boolean noICal, int flags, long tagBitmask,
                            int conversationId, @Nullable String recipient, @Nullable Item.CustomMetadata customData)
    throws IOException
  {
    return addMessage(octxt, in, size, receivedDate, folderId, noICal, flags, tagNamesOf(tagBitmask), conversationId,
      recipient, customData);
  }

  @NotNull
  public Chat createChat(@Nullable OperationContext octxt, @NotNull ParsedMessage pm, int folderId, int flags,
                         @Nullable Tags tags)
  {
    checkWrite(octxt, folderId);
    MimeMessage mm = pm.getMimeMessage();
    byte[] content = mimeBytes(mm);
    return (Chat) create(TYPE_CHAT, folderId, folderId, subjectOf(mm), null, flags,
      joinTags(tags == null ? null : tags.getTags()), new Metadata(), content, null, OP_CREATE_CHAT, sIdOnly);
  }

  @NotNull
  public Contact createContact(@Nullable OperationContext octxt, @NotNull ParsedContact contact, int folderId,
                               @Nullable Collection<String> tags)
  {
    checkWrite(octxt, folderId);
    Metadata metadata = new Metadata();
    Metadata fields = new Metadata();
    for (Map.Entry<String, String> field : contact.getFields().entrySet())
    {
      fields.put(field.getKey(), field.getValue());
    }
    metadata.put("fields", fields);
    return (Contact) create(TYPE_CONTACT, folderId, folderId, contactName(contact.getFields()), null, 0,
      joinTags(tags), metadata, contact.getContent(), null, OP_CREATE_CONTACT, sIdOnly);
  }

  @NotNull
  public Contact createContact(@Nullable OperationContext octxt, @NotNull ParsedContact contact, int folderId)
  {
    return createContact(octxt, contact, folderId, null);
  }

  public void modifyContact(@Nullable OperationContext octxt, int id, @NotNull final ParsedContact contact)
  {
    checkWrite(octxt, folderOf(id));
    modify(id, TYPE_CONTACT, OP_MODIFY_CONTACT, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        Metadata metadata = new Metadata(data.metadata);
        Metadata fields = new Metadata();
        for (Map.Entry<String, String> field : contact.getFields().entrySet())
        {
          fields.put(field.getKey(), field.getValue());
        }
        metadata.put("fields", fields);
        data.metadata = metadata.toString();
        data.subject = contactName(contact.getFields());
        byte[] content = contact.getContent();
        if (content != null)
        {
          storeContent(data, content);
        }
        else
        {
          data.locator = null;
          data.blobDigest = null;
          data.size = 0;
        }
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
      }
    });
  }

  @NotNull
  public Document createDocument(@Nullable OperationContext octxt, int folderId, @NotNull ParsedDocument pd, byte type,
                                 int flags)
  {
    checkWrite(octxt, folderId);
    byte[] content;
    try
    {
      content = readAll(pd.getContentStream());
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read document " + pd.getFilename() + ": " + e.getMessage(), e);
    }
    return createDocument(folderId, pd.getFilename(), pd.getContentType(), pd.getCreator(), pd.getDescription(), true,
      content, type, flags);
  }

  @NotNull
  public Document createDocument(@Nullable OperationContext octxt, int folderId, @NotNull String name,
                                 @Nullable String contentType, @Nullable String author, @Nullable String description,
                                 boolean descriptionEnabled, @NotNull InputStream in, byte type) throws IOException
  {
    checkWrite(octxt, folderId);
    return createDocument(folderId, name, contentType, author, description, descriptionEnabled, readAll(in), type, 0);
  }

  @NotNull
  private Document createDocument(int folderId, @NotNull String name, @Nullable String contentType,
                                  @Nullable String author, @Nullable String description, boolean descriptionEnabled,
                                  @NotNull byte[] content, byte type, int flags)
  {
    if (findChild(folderId, name) != null)
    {
      throw new AlreadyExistsException("item " + name + " already exists in " + folderId);
    }
    Metadata metadata = new Metadata();
    metadata.put("ct", contentType);
    metadata.put("cr", author);
    metadata.put("de", description);
    metadata.put("dc", descriptionEnabled);
    return (Document) create(type == TYPE_WIKI ? TYPE_WIKI : TYPE_DOCUMENT, folderId, folderId, name, name, flags, "",
      metadata, content, null, OP_CREATE_DOCUMENT, sIdOnly);
  }

  @NotNull
  public Note createNote(@Nullable OperationContext octxt, @NotNull String content, @Nullable Object bounds,
                         @Nullable Item.Color color, int folderId)
  {
    checkWrite(octxt, folderId);
    Metadata metadata = new Metadata();
    metadata.put("bounds", bounds == null ? null : bounds.toString());
    putColor(metadata, color);
    return (Note) create(TYPE_NOTE, folderId, folderId, content, null, 0, "", metadata, null, null, OP_CREATE_NOTE,
      sIdOnly);
  }

  @NotNull
  public Comment createComment(@Nullable OperationContext octxt, int parentId, @NotNull String text,
                               @Nullable String creatorId)
  {
    int folderId = folderOf(parentId);
    checkWrite(octxt, folderId);
    Metadata metadata = new Metadata();
    metadata.put("text", text);
    metadata.put("cr", creatorId);
    return (Comment) create(TYPE_COMMENT, folderId, parentId, text, null, 0, "", metadata, null, null,
      OP_CREATE_COMMENT, sIdOnly);
  }

  /**
   * Sends the message through the mail session of the host and keeps a copy in Sent when asked (or, when
   * saveToSent is null, unless the account turned it off).
   */
  public void sendMimeMessage(@Nullable OperationContext octxt, @Nullable Boolean saveToSent, @NotNull MimeMessage mm,
                              @Nullable List<?> uploads, @Nullable ZimbraItemId origMsgId, @Nullable String replyType,
                              boolean replyToSender)
  {
    try
    {
      mm.saveChanges();
      // The host's SMTP session, whatever session the message was parsed with.
      javax.mail.Transport transport = MailSession.getSmtpSession(getAccount()).getTransport("smtp");
      transport.connect();
      try
      {
        transport.sendMessage(mm, mm.getAllRecipients());
      }
      finally
      {
        transport.close();
      }
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot send the message: " + e.getMessage(), e);
    }
    boolean save = saveToSent != null ? saveToSent : getAccount().getBooleanAttr("zimbraPrefSaveToSent", true);
    if (save)
    {
      try
      {
        addMessage(octxt, new ByteArrayInputStream(mimeBytes(mm)), 0, System.currentTimeMillis(), ID_SENT, true, 0,
          (Collection<String>) null, -1, null, null);
      }
      catch (IOException e)
      {
        throw new ZimbraException("cannot save the sent message: " + e.getMessage(), e);
      }
    }
    if (origMsgId != null && replyType != null && mAccountId.equals(origMsgId.getAccountId().getId()))
    {
      final String flag = "w".equalsIgnoreCase(replyType) ? "forwarded" : "replied";
      modify(origMsgId.getItemId(), TYPE_MESSAGE, OP_SET_TAGS, new Change()
      {
        public void apply(Item.UnderlyingData data)
        {
          Metadata metadata = new Metadata(data.metadata);
          metadata.put(flag, 1L);
          data.metadata = metadata.toString();
        }

        public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
        {
          writeSetTags(out, data);
        }
      });
    }
  }

  // ---------------------------------------------------------------- calendar

  @NotNull
  public CalendarItem setCalendarItem(@Nullable OperationContext octxt, int folderId, int flags, @Nullable String[] tags,
                                      @NotNull CalendarItemData defaultInvite, @Nullable List<?> exceptions,
                                      @Nullable List<?> replies, long nextAlarm)
  {
    // replies and nextAlarm are ignored in this stub, while the host keeps the replies with the
    // calendar item and schedules its next alarm from the value.
    checkWrite(octxt, folderId);
    List<CalendarItemData> all = new ArrayList<CalendarItemData>();
    if (exceptions != null)
    {
      for (Object exception : exceptions)
      {
        all.add((CalendarItemData) exception);
      }
    }
    return storeCalendarItem(folderId, flags, tags == null ? null : Arrays.asList(tags), defaultInvite, all);
  }

  @NotNull
  public CalendarItem setCalendarItem(@Nullable OperationContext octxt, int folderId, int flags, long tagBitmask,
                                      @NotNull CalendarItemData defaultInvite, @Nullable List<?> exceptions,
                                      @Nullable List<?> replies, long nextAlarm)
  {
    List<String> names = tagNamesOf(tagBitmask);
    return setCalendarItem(octxt, folderId, flags, names.toArray(new String[names.size()]), defaultInvite, exceptions,
      replies, nextAlarm);
  }

  /**
   * Adds the invite to the calendar item of its UID (an invite with a recurrence id is added as an exception of the
   * series, replacing an exception of the same recurrence id), or creates the calendar item. Returns its id.
   */
  public int addInvite(@Nullable OperationContext octxt, @NotNull Invite invite, int folderId,
                       @Nullable ParsedMessage pm, boolean preserveExistingAlarms, boolean discardExistingInvites,
                       boolean addRevision)
  {
    // preserveExistingAlarms and addRevision are ignored in this stub, whereas the host uses them
    // to keep the alarms of the existing invites and to save a revision of the calendar item.
    checkWrite(octxt, folderId);
    CalendarItemData newData = new CalendarItemData(invite, pm);
    CalendarItem existing = invite.getUid() == null ? null : getCalendarItemByUid(octxt, invite.getUid());
    if (existing == null || discardExistingInvites)
    {
      return storeCalendarItem(folderId, 0, null, newData, new ArrayList<CalendarItemData>()).getId();
    }
    CalendarItemData series = null;
    List<CalendarItemData> exceptions = new ArrayList<CalendarItemData>();
    for (Invite old : existing.getInvites())
    {
      if (!old.hasRecurId())
      {
        series = new CalendarItemData(old, null);
      }
      else if (!(invite.hasRecurId() && invite.getRecurId().equals(old.getRecurId())))
      {
        exceptions.add(new CalendarItemData(old, null));
      }
    }
    if (invite.hasRecurId())
    {
      exceptions.add(newData);
    }
    else
    {
      series = newData;
    }
    if (series == null)
    {
      series = exceptions.remove(0);
    }
    return storeCalendarItem(existing.getFolderId(), existing.getFlagBitmask(), Arrays.asList(existing.getTags()),
      series, exceptions).getId();
  }

  /** The partstat replies kept with the calendar item. */
  public void copyCalendarReplyInfo(@NotNull CalendarItem from, @NotNull CalendarItem to, @Nullable OperationContext octxt)
  {
    Item.UnderlyingData source = from.getMailbox().loadData(from.getId(), false);
    final String replies = source == null ? null : new Metadata(source.metadata).get("replies");
    if (replies == null)
    {
      return;
    }
    modify(to.getId(), TYPE_UNKNOWN, OP_SET_CALENDAR_ITEM, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        Metadata metadata = new Metadata(data.metadata);
        metadata.put("replies", new Metadata(replies));
        data.metadata = metadata.toString();
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
      }
    });
  }

  @NotNull
  private CalendarItem storeCalendarItem(int folderId, int flags, @Nullable Collection<String> tags,
                                         @NotNull CalendarItemData defaultInvite,
                                         @NotNull List<CalendarItemData> exceptions)
  {
    Invite invite = defaultInvite.getInvite();
    final byte type = invite.isTask() ? TYPE_TASK : TYPE_APPOINTMENT;
    final String encoded = CalendarItem.encodeMetadata(defaultInvite, exceptions);
    final String subject = invite.getSubject();
    ParsedMessage pm = defaultInvite.getParsedMessage();
    final byte[] content = pm == null ? null : mimeBytes(pm.getMimeMessage());
    CalendarItem existing = invite.getUid() == null ? null : getCalendarItemByUid(null, invite.getUid());
    if (existing == null)
    {
      return (CalendarItem) create(type, folderId, folderId, subject, null, flags, joinTags(tags),
        new Metadata(encoded), content, null, OP_SET_CALENDAR_ITEM, sIdOnly);
    }
    final int targetFolder = folderId;
    final int newFlags = flags;
    final String tagNames = joinTags(tags);
    Item item = modify(existing.getId(), TYPE_UNKNOWN, OP_SET_CALENDAR_ITEM, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        Metadata old = new Metadata(data.metadata);
        Metadata metadata = new Metadata(encoded);
        for (String key : new String[]{Acl.METADATA_KEY, "meta", "replies", "c"})
        {
          if (old.containsKey(key))
          {
            metadata.asMap().put(key, old.asMap().get(key));
          }
        }
        data.metadata = metadata.toString();
        data.type = type;
        data.subject = subject;
        data.folderId = targetFolder;
        data.parentId = targetFolder;
        data.flags = newFlags;
        data.tags = tagNames;
        if (content != null)
        {
          storeContent(data, content);
        }
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
      }
    });
    return (CalendarItem) item;
  }

  /** The busiest status of the appointments overlapping the range: "B", "T", "O" or "F". */
  @NotNull
  public FreeBusy getFreeBusy(@Nullable OperationContext octxt, long start, long end)
  {
    // The host returns the busy intervals that fall within the range, while this stub collapses
    // every overlapping appointment into one status for the whole range.
    int busiest = 0;
    String[] codes = {"F", "T", "B", "O"};
    for (Item.UnderlyingData data : loadWhere("type = 11", Collections.emptyList(), false))
    {
      if (data.folderId == ID_TRASH)
      {
        continue;
      }
      Item item = Item.constructItem(this, data);
      if (!(item instanceof CalendarItem))
      {
        continue;
      }
      for (Invite invite : ((CalendarItem) item).getInvites())
      {
        if (invite.methodIsCancel() || invite.getUtcStartTime() >= end || invite.getUtcEndTime() <= start)
        {
          continue;
        }
        FreeBusyStatus status = invite.getFreeBusy();
        int level;
        if (status == FreeBusyStatus.BusyUnavailable)
        {
          level = 3;
        }
        else if (status == FreeBusyStatus.Busy || status == null)
        {
          level = 2;
        }
        else if (status == FreeBusyStatus.Tentative || status == FreeBusyStatus.BusyTentative)
        {
          level = 1;
        }
        else
        {
          level = 0;
        }
        busiest = Math.max(busiest, level);
      }
    }
    return new FreeBusy(codes[busiest]);
  }

  // ---------------------------------------------------------------- changes of existing items

  public void delete(@Nullable OperationContext octxt, int id, byte type)
  {
    final Item.UnderlyingData data = loadData(id, false);
    if (data == null || (type != TYPE_UNKNOWN && !typeMatches(type, data.type)))
    {
      throw new NoSuchItemException("no such item: " + mAccountId + ":" + id);
    }
    if (id <= HIGHEST_SYSTEM_ID && isFolderType(data.type))
    {
      throw new PermissionDeniedException("cannot delete system folder " + id);
    }
    checkWrite(octxt, data.folderId);
    final List<Item.UnderlyingData> removed = new ArrayList<Item.UnderlyingData>();
    final int sequence = transaction(new SqlWork<Integer>()
    {
      public Integer run(java.sql.Connection c) throws SQLException
      {
        int change = nextCheckpoint(c, "change_checkpoint");
        collectSubtree(c, data, removed);
        Map<Byte, StringBuilder> idsByType = new LinkedHashMap<Byte, StringBuilder>();
        for (Item.UnderlyingData row : removed)
        {
          row.modMetadata = change;
          row.dateChanged = System.currentTimeMillis();
          writeRow(c, row, true);
          PreparedStatement stmt = c.prepareStatement("DELETE FROM " + itemTable(false) + " WHERE mailbox_id = ? AND id = ?");
          try
          {
            stmt.setInt(1, mId);
            stmt.setInt(2, row.id);
            stmt.executeUpdate();
          }
          finally
          {
            stmt.close();
          }
          StringBuilder ids = idsByType.get(row.type);
          if (ids == null)
          {
            idsByType.put(row.type, ids = new StringBuilder());
          }
          ids.append(ids.length() == 0 ? "" : ",").append(row.id);
        }
        for (Map.Entry<Byte, StringBuilder> entry : idsByType.entrySet())
        {
          PreparedStatement stmt = c.prepareStatement("INSERT INTO " + ZimbraDatabase.getTombstoneTable(Mailbox.this)
            + " (mailbox_id, sequence, date, type, ids) VALUES (?, ?, ?, ?, ?)");
          try
          {
            stmt.setInt(1, mId);
            stmt.setInt(2, change);
            stmt.setLong(3, System.currentTimeMillis() / 1000L);
            stmt.setByte(4, entry.getKey());
            stmt.setString(5, entry.getValue().toString());
            stmt.executeUpdate();
          }
          finally
          {
            stmt.close();
          }
        }
        return change;
      }
    });
    log(OP_DELETE, new RedoLogManager.Payload()
    {
      public void write(DataOutputStream out) throws IOException
      {
        out.writeInt(removed.size() == 1 ? data.id : -1);
        out.writeByte(data.type);
        out.writeBoolean(false);
        if (removed.size() != 1)
        {
          out.writeInt(removed.size());
          for (Item.UnderlyingData row : removed)
          {
            out.writeInt(row.id);
          }
        }
      }
    });
    for (Item.UnderlyingData row : removed)
    {
      notifyListeners(new ItemChange(row.id, row.folderId, sequence, row.date, row.type, true));
    }
  }

  public void move(@Nullable OperationContext octxt, int id, byte type, final int targetFolderId)
  {
    checkWrite(octxt, folderOf(id));
    checkWrite(octxt, targetFolderId);
    Item.UnderlyingData target = loadData(targetFolderId, false);
    if (target == null || !isFolderType(target.type))
    {
      throw new NoSuchFolderException("no such folder: " + mAccountId + ":" + targetFolderId);
    }
    modify(id, type, OP_MOVE, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        if (isFolderType(data.type))
        {
          if (data.id <= HIGHEST_SYSTEM_ID)
          {
            throw new ImmutableChangeAttempt("cannot move system folder " + data.id);
          }
          if (isInSubtree(targetFolderId, data.id))
          {
            throw new InvalidRequestException("cannot move folder " + data.id + " into " + targetFolderId);
          }
          data.parentId = targetFolderId;
        }
        else if (data.parentId == data.folderId)
        {
          data.parentId = targetFolderId;
        }
        data.folderId = targetFolderId;
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
        out.writeByte(data.type);
        out.writeInt(targetFolderId);
        out.writeBoolean(false);
      }
    });
  }

  public void rename(@Nullable OperationContext octxt, int id, byte type, @NotNull final String name, final int folderId)
  {
    checkWrite(octxt, folderId);
    Item.UnderlyingData sibling = findChild(folderId, name);
    if (sibling != null && sibling.id != id)
    {
      throw new AlreadyExistsException("item " + name + " already exists in " + folderId);
    }
    modify(id, type, OP_RENAME, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        data.name = name;
        if (data.type != TYPE_MESSAGE && data.type != TYPE_CHAT)
        {
          data.subject = name;
        }
        if (data.type != TYPE_TAG && data.folderId != folderId)
        {
          if (isFolderType(data.type))
          {
            data.parentId = folderId;
          }
          data.folderId = folderId;
        }
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
        out.writeInt(folderId);
        out.writeUTF(name);
      }
    });
  }

  public void setTags(@Nullable OperationContext octxt, int id, byte type, @Nullable final Collection<String> tags)
  {
    checkWrite(octxt, folderOf(id));
    modify(id, type, OP_SET_TAGS, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        data.tags = joinTags(tags);
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        writeSetTags(out, data);
      }
    });
  }

  public void setTags(@Nullable OperationContext octxt, int id, byte type, long tagBitmask)
  {
    setTags(octxt, id, type, tagNamesOf(tagBitmask));
  }

  public void setFlags(@Nullable OperationContext octxt, int id, byte type, final int flags)
  {
    checkWrite(octxt, folderOf(id));
    modify(id, type, OP_SET_TAGS, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        data.flags = flags;
        data.unreadCount = (flags & FLAG_UNREAD) != 0 ? 1 : 0;
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        writeSetTags(out, data);
      }
    });
  }

  /** Sets or clears a flag (a negative id, e.g. Flag.ID_UNREAD) or adds/removes a tag (a tag item id). */
  public void alterTag(@Nullable OperationContext octxt, int id, byte type, final int tagId, final boolean addTag)
  {
    checkWrite(octxt, folderOf(id));
    final String tagName;
    final int bit;
    if (tagId < 0)
    {
      bit = 1 << (-tagId - 1);
      tagName = String.valueOf(tagId);
    }
    else
    {
      bit = 0;
      tagName = getTagById(octxt, tagId).getName();
    }
    modify(id, type, OP_ALTER_TAG, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        if (bit != 0)
        {
          data.flags = addTag ? data.flags | bit : data.flags & ~bit;
          if (bit == FLAG_UNREAD)
          {
            data.unreadCount = addTag ? 1 : 0;
          }
        }
        else
        {
          Set<String> names = new LinkedHashSet<String>(splitTags(data.tags));
          if (addTag)
          {
            names.add(tagName);
          }
          else
          {
            names.remove(tagName);
          }
          data.tags = joinTags(names);
        }
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
        out.writeByte(data.type);
        out.writeUTF(tagName);
        out.writeBoolean(addTag);
        out.writeBoolean(false);
      }
    });
  }

  public void setColor(@Nullable OperationContext octxt, @NotNull final int[] ids, final byte type,
                       @Nullable final Item.Color color)
  {
    for (int id : ids)
    {
      checkWrite(octxt, folderOf(id));
    }
    for (int i = 0; i < ids.length; i++)
    {
      final boolean last = i == ids.length - 1;
      modify(ids[i], type, last ? OP_SET_COLOR : 0, new Change()
      {
        public void apply(Item.UnderlyingData data)
        {
          Metadata metadata = new Metadata(data.metadata);
          putColor(metadata, color);
          data.metadata = metadata.toString();
        }

        public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
        {
          out.writeInt(ids.length == 1 ? ids[0] : -1);
          out.writeByte(type);
          out.writeLong(colorValue(color));
          if (ids.length != 1)
          {
            out.writeInt(ids.length);
            for (int id : ids)
            {
              out.writeInt(id);
            }
          }
        }
      });
    }
  }

  public void setDate(@Nullable OperationContext octxt, int id, byte type, final long date)
  {
    checkWrite(octxt, folderOf(id));
    modify(id, type, OP_SET_DATE, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        data.date = date;
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
        out.writeLong(date);
      }
    });
  }

  public void setCustomData(@Nullable OperationContext octxt, int id, byte type, @NotNull final Item.CustomMetadata custom)
  {
    checkWrite(octxt, folderOf(id));
    modify(id, type, OP_SET_CUSTOM_DATA, new Change()
    {
      public void apply(Item.UnderlyingData data)
      {
        Metadata metadata = new Metadata(data.metadata);
        putCustomData(metadata, custom);
        data.metadata = metadata.toString();
      }

      public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
      {
        out.writeInt(data.id);
        out.writeUTF(custom.getSectionKey());
      }
    });
  }

  // ---------------------------------------------------------------- search

  @NotNull
  public QueryResults search(@Nullable OperationContext octxt, @NotNull String query, @Nullable byte[] types,
                             @NotNull SortedBy sortBy, int limit)
  {
    return search(octxt, query, types, sortBy, limit, 0, false, false);
  }

  /**
   * Finds the items of the types matching every term of the query: "in:path" / "inid:id" (folder), "before:" /
   * "after:" (a date as yyyy-MM-dd, MM/dd/yyyy, milliseconds or -N day|week|month|year from now), "is:unread|read|
   * flagged|anywhere", "tag:name", "larger:"/"smaller:" (bytes); any other word must be in the subject or name, or
   * (but for "subject:") in a message's text body.
   * Items in Trash and Junk are left out unless the query says is:anywhere or names the folder.
   */
  @NotNull
  public QueryResults search(@Nullable OperationContext octxt, @NotNull String query, @Nullable byte[] types,
                             @NotNull final SortedBy sortBy, int limit, int offset, boolean prefetch,
                             boolean inDumpster)
  {
    // The host runs the query against its full-text index, while this stub loads every row of the
    // mailbox and matches each term by comparing strings in memory.
    List<String> terms = tokenize(query);
    boolean anywhere = inDumpster;
    Integer folderId = null;
    for (String term : terms)
    {
      String lower = term.toLowerCase(Locale.ROOT);
      if (lower.equals("is:anywhere"))
      {
        anywhere = true;
      }
      else if (lower.startsWith("in:"))
      {
        folderId = getFolderByPath(octxt, term.substring(3)).getId();
      }
      else if (lower.startsWith("inid:"))
      {
        folderId = Integer.parseInt(term.substring(5).trim());
      }
    }
    List<Item.UnderlyingData> rows = loadWhere("1 = 1", Collections.emptyList(), inDumpster);
    List<Item.UnderlyingData> hits = new ArrayList<Item.UnderlyingData>();
    for (Item.UnderlyingData data : rows)
    {
      if (types != null && types.length > 0 && !containsType(types, data.type))
      {
        continue;
      }
      if (folderId != null && data.folderId != folderId)
      {
        continue;
      }
      if (folderId == null && !anywhere && (isInSubtree(data.folderId, ID_TRASH) || isInSubtree(data.folderId, ID_SPAM)))
      {
        continue;
      }
      if (matches(data, terms))
      {
        hits.add(data);
      }
    }
    if (sortBy != SortedBy.NONE)
    {
      Collections.sort(hits, new Comparator<Item.UnderlyingData>()
      {
        public int compare(Item.UnderlyingData a, Item.UnderlyingData b)
        {
          int order = a.date < b.date ? -1 : (a.date == b.date ? 0 : 1);
          return sortBy == SortedBy.DATE_DESC ? -order : order;
        }
      });
    }
    else
    {
      Collections.sort(hits, new Comparator<Item.UnderlyingData>()
      {
        public int compare(Item.UnderlyingData a, Item.UnderlyingData b)
        {
          return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
        }
      });
    }
    List<Item> items = new ArrayList<Item>();
    for (int i = Math.max(0, offset); i < hits.size() && (limit <= 0 || items.size() < limit); i++)
    {
      items.add(Item.constructItem(this, hits.get(i)));
    }
    return new QueryResults(items);
  }

  private boolean matches(@NotNull Item.UnderlyingData data, @NotNull List<String> terms)
  {
    for (String term : terms)
    {
      String lower = term.toLowerCase(Locale.ROOT);
      int colon = lower.indexOf(':');
      String field = colon > 0 ? lower.substring(0, colon) : "";
      String value = colon > 0 ? term.substring(colon + 1) : term;
      if (field.equals("in") || field.equals("inid") || lower.equals("is:anywhere"))
      {
        continue;
      }
      boolean ok;
      if (field.equals("before"))
      {
        ok = data.date < parseDate(value);
      }
      else if (field.equals("after"))
      {
        ok = data.date > parseDate(value);
      }
      else if (field.equals("larger"))
      {
        ok = data.size > Long.parseLong(value.trim());
      }
      else if (field.equals("smaller"))
      {
        ok = data.size < Long.parseLong(value.trim());
      }
      else if (field.equals("tag"))
      {
        ok = false;
        for (String tag : splitTags(data.tags))
        {
          ok |= tag.equalsIgnoreCase(value);
        }
      }
      else if (field.equals("is"))
      {
        String what = value.toLowerCase(Locale.ROOT);
        if (what.equals("unread"))
        {
          ok = (data.flags & FLAG_UNREAD) != 0;
        }
        else if (what.equals("read"))
        {
          ok = (data.flags & FLAG_UNREAD) == 0;
        }
        else if (what.equals("flagged"))
        {
          ok = (data.flags & 4) != 0;
        }
        else
        {
          throw new InvalidRequestException("unsupported search term: " + term);
        }
      }
      else if (!field.isEmpty() && !field.equals("subject") && !field.equals("content"))
      {
        throw new InvalidRequestException("unsupported search term: " + term);
      }
      else
      {
        String text = ((data.subject == null ? "" : data.subject) + " " + (data.name == null ? "" : data.name))
          .toLowerCase(Locale.ROOT);
        ok = text.contains(value.toLowerCase(Locale.ROOT))
          || !field.equals("subject") && bodyText(data).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
      }
      if (!ok)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The text body of a message, as the host's index holds it; empty for other items.
   */
  @NotNull
  private String bodyText(@NotNull Item.UnderlyingData data)
  {
    if (data.type != TYPE_MESSAGE)
    {
      return "";
    }
    try
    {
      MPartInfo body = Mime.getTextBody(((Message) Item.constructItem(this, data)).getMimeMessage(), false);
      return body == null ? "" : Mime.getText(body.getMimePart());
    }
    catch (ZimbraException e)
    {
      return "";
    }
  }

  private static long parseDate(@NotNull String value)
  {
    String v = value.trim();
    if (v.startsWith("-") || v.startsWith("+"))
    {
      int i = 1;
      while (i < v.length() && Character.isDigit(v.charAt(i)))
      {
        i++;
      }
      int amount = Integer.parseInt(v.substring(1, i)) * (v.charAt(0) == '-' ? -1 : 1);
      String unit = v.substring(i).toLowerCase(Locale.ROOT);
      Calendar calendar = Calendar.getInstance();
      if (unit.startsWith("w"))
      {
        calendar.add(Calendar.WEEK_OF_YEAR, amount);
      }
      else if (unit.startsWith("mi"))
      {
        calendar.add(Calendar.MINUTE, amount);
      }
      else if (unit.startsWith("m"))
      {
        calendar.add(Calendar.MONTH, amount);
      }
      else if (unit.startsWith("y"))
      {
        calendar.add(Calendar.YEAR, amount);
      }
      else if (unit.startsWith("h"))
      {
        calendar.add(Calendar.HOUR_OF_DAY, amount);
      }
      else
      {
        calendar.add(Calendar.DAY_OF_YEAR, amount);
      }
      return calendar.getTimeInMillis();
    }
    if (v.matches("\\d{9,}"))
    {
      return Long.parseLong(v);
    }
    for (String pattern : new String[]{"yyyy-MM-dd", "MM/dd/yyyy", "yyyyMMdd"})
    {
      try
      {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setLenient(false);
        return format.parse(v).getTime();
      }
      catch (ParseException ignore)
      {
        // next pattern
      }
    }
    throw new InvalidRequestException("invalid date in search: " + value);
  }

  @NotNull
  private static List<String> tokenize(@NotNull String query)
  {
    List<String> terms = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    for (char ch : query.toCharArray())
    {
      if (ch == '"')
      {
        quoted = !quoted;
      }
      else if (Character.isWhitespace(ch) && !quoted)
      {
        if (current.length() > 0)
        {
          terms.add(current.toString());
          current.setLength(0);
        }
      }
      else
      {
        current.append(ch);
      }
    }
    if (current.length() > 0)
    {
      terms.add(current.toString());
    }
    return terms;
  }

  // ---------------------------------------------------------------- listeners

  public void registerListener(@NotNull Listener listener)
  {
    if (!mListeners.contains(listener))
    {
      mListeners.add(listener);
    }
  }

  public void unregisterListener(@NotNull Listener listener)
  {
    if (mListeners.remove(listener))
    {
      listener.sessionClosed();
    }
  }

  public boolean hasListener(@NotNull String name)
  {
    for (Listener listener : mListeners)
    {
      MailboxSessionProxy proxy = listener.getStoreContext();
      if (proxy != null && name.equals(proxy.getName()))
      {
        return true;
      }
    }
    return false;
  }

  private void notifyListeners(@NotNull ItemChange change)
  {
    for (Listener listener : mListeners)
    {
      try
      {
        listener.notifyChanges(mId, change);
      }
      catch (RuntimeException e)
      {
        System.err.println("mailbox " + mId + ": listener failed: " + e);
      }
    }
  }

  // ---------------------------------------------------------------- creation of the mailbox (MailboxManagerImp)

  /** Inserts the system folders of a new mailbox. */
  void createSystemFolders()
  {
    final Object[][] folders = {
      {ID_ROOT, ID_ROOT, "ROOT", TYPE_FOLDER},
      {ID_USER_ROOT, ID_ROOT, "USER_ROOT", TYPE_FOLDER},
      {ID_INBOX, ID_USER_ROOT, "Inbox", TYPE_MESSAGE},
      {ID_TRASH, ID_USER_ROOT, "Trash", TYPE_UNKNOWN},
      {ID_SPAM, ID_USER_ROOT, "Junk", TYPE_MESSAGE},
      {ID_SENT, ID_USER_ROOT, "Sent", TYPE_MESSAGE},
      {6, ID_USER_ROOT, "Drafts", TYPE_MESSAGE},
      {7, ID_USER_ROOT, "Contacts", TYPE_CONTACT},
      {ID_TAGS, ID_ROOT, "Tags", TYPE_TAG},
      {9, ID_ROOT, "Conversations", TYPE_CONVERSATION},
      {10, ID_USER_ROOT, "Calendar", TYPE_APPOINTMENT},
      {13, ID_USER_ROOT, "Emailed Contacts", TYPE_CONTACT},
      {14, ID_USER_ROOT, "Chats", TYPE_MESSAGE},
      {15, ID_USER_ROOT, "Tasks", TYPE_TASK},
      {16, ID_USER_ROOT, "Briefcase", TYPE_DOCUMENT},
    };
    transaction(new SqlWork<Void>()
    {
      public Void run(java.sql.Connection c) throws SQLException
      {
        int change = nextCheckpoint(c, "change_checkpoint");
        long now = System.currentTimeMillis();
        for (Object[] folder : folders)
        {
          Metadata metadata = new Metadata();
          metadata.put("view", (long) (Byte) folder[3]);
          Item.UnderlyingData data = newData((Integer) folder[0], TYPE_FOLDER, (Integer) folder[1], (Integer) folder[1],
            (String) folder[2], (String) folder[2], 0, "", metadata.toString(), change, now);
          writeRow(c, data, false);
        }
        return null;
      }
    });
  }

  // ---------------------------------------------------------------- internals: rows

  private interface SqlWork<T>
  {
    T run(java.sql.Connection connection) throws SQLException;
  }

  private interface Logged
  {
    void log(DataOutputStream out, Item.UnderlyingData data) throws IOException;
  }

  private interface Change extends Logged
  {
    void apply(Item.UnderlyingData data);
  }

  private static final Logged sIdOnly = new Logged()
  {
    public void log(DataOutputStream out, Item.UnderlyingData data) throws IOException
    {
      out.writeInt(data.id);
    }
  };

  private <T> T query(@NotNull SqlWork<T> work)
  {
    if (mFake)
    {
      throw new NoSuchItemException("mailbox of " + mAccountId + " holds no items");
    }
    Connection connection = new ZimbraConnectionProvider().getConnection();
    try
    {
      return work.run(connection.getSqlConnection());
    }
    catch (SQLException e)
    {
      throw new ZimbraException("mailbox " + mId + ": " + e.getMessage(), e);
    }
    finally
    {
      connection.close();
    }
  }

  private <T> T transaction(@NotNull SqlWork<T> work)
  {
    if (mFake)
    {
      throw new PermissionDeniedException("mailbox of " + mAccountId + " is read only");
    }
    synchronized (ZimbraDatabase.getSynchronizer(this))
    {
      Connection connection = new ZimbraConnectionProvider().getConnection();
      try
      {
        T result = work.run(connection.getSqlConnection());
        connection.commit();
        return result;
      }
      catch (SQLException e)
      {
        connection.rollback();
        throw new ZimbraException("mailbox " + mId + ": " + e.getMessage(), e);
      }
      catch (RuntimeException e)
      {
        connection.rollback();
        throw e;
      }
      finally
      {
        connection.close();
      }
    }
  }

  private int readCheckpoint(@NotNull java.sql.Connection c, @NotNull String column) throws SQLException
  {
    PreparedStatement stmt = c.prepareStatement("SELECT " + column + " FROM zimbra.mailbox WHERE id = ?");
    try
    {
      stmt.setInt(1, mId);
      ResultSet rs = stmt.executeQuery();
      return rs.next() ? rs.getInt(1) : 0;
    }
    finally
    {
      stmt.close();
    }
  }

  private int nextCheckpoint(@NotNull java.sql.Connection c, @NotNull String column) throws SQLException
  {
    PreparedStatement stmt = c.prepareStatement("UPDATE zimbra.mailbox SET " + column + " = " + column + " + 1 WHERE id = ?");
    try
    {
      stmt.setInt(1, mId);
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
    return readCheckpoint(c, column);
  }

  @NotNull
  private String itemTable(boolean dumpster)
  {
    return ZimbraDatabase.getItemTableName(this, dumpster);
  }

  @Nullable
  Item.UnderlyingData loadData(int id, boolean dumpster)
  {
    List<Item.UnderlyingData> rows = loadWhere("id = ?", Collections.<Object>singletonList(id), dumpster);
    return rows.isEmpty() ? null : rows.get(0);
  }

  @NotNull
  private List<Item.UnderlyingData> loadWhere(@NotNull final String condition, @NotNull final List<?> values,
                                              final boolean dumpster)
  {
    if (mFake)
    {
      return new ArrayList<Item.UnderlyingData>();
    }
    return query(new SqlWork<List<Item.UnderlyingData>>()
    {
      public List<Item.UnderlyingData> run(java.sql.Connection c) throws SQLException
      {
        return loadWhere(c, condition, values, dumpster);
      }
    });
  }

  @NotNull
  private List<Item.UnderlyingData> loadWhere(@NotNull java.sql.Connection c, @NotNull String condition,
                                              @NotNull List<?> values, boolean dumpster) throws SQLException
  {
    List<Item.UnderlyingData> rows = new ArrayList<Item.UnderlyingData>();
    PreparedStatement stmt = c.prepareStatement("SELECT " + COLUMNS + " FROM " + itemTable(dumpster)
      + " WHERE mailbox_id = ? AND " + condition + " ORDER BY id");
    try
    {
      stmt.setInt(1, mId);
      for (int i = 0; i < values.size(); i++)
      {
        stmt.setObject(i + 2, values.get(i));
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
      {
        rows.add(readData(rs));
      }
      rs.close();
    }
    finally
    {
      stmt.close();
    }
    return rows;
  }

  @NotNull
  private static Item.UnderlyingData readData(@NotNull ResultSet rs) throws SQLException
  {
    Item.UnderlyingData data = new Item.UnderlyingData();
    data.id = rs.getInt(1);
    data.type = rs.getByte(2);
    data.parentId = rs.getInt(3);
    data.folderId = rs.getInt(4);
    data.indexId = rs.getInt(5);
    if (rs.wasNull())
    {
      data.indexId = -1;
    }
    data.imapId = rs.getInt(6);
    data.date = rs.getLong(7) * 1000L;
    data.size = rs.getLong(8);
    data.locator = rs.getString(9);
    data.blobDigest = rs.getString(10);
    data.unreadCount = rs.getInt(11);
    data.flags = rs.getInt(12);
    data.tags = isV8() ? (rs.getString(13) == null ? "" : rs.getString(13)) : "";
    data.subject = rs.getString(14);
    data.name = rs.getString(15);
    data.metadata = rs.getString(16);
    data.modMetadata = rs.getInt(17);
    data.dateChanged = rs.getLong(18) * 1000L;
    data.modContent = rs.getInt(19);
    data.uuid = isV8() ? rs.getString(20) : null;
    return data;
  }

  private void writeRow(@NotNull java.sql.Connection c, @NotNull Item.UnderlyingData data, boolean dumpster)
    throws SQLException
  {
    int columns = isV8() ? 21 : 20;
    StringBuilder marks = new StringBuilder("?");
    for (int i = 1; i < columns; i++)
    {
      marks.append(", ?");
    }
    PreparedStatement stmt = c.prepareStatement("REPLACE INTO " + itemTable(dumpster) + " (mailbox_id, " + COLUMNS
      + ") VALUES (" + marks + ")");
    try
    {
      int n = 1;
      stmt.setInt(n++, mId);
      stmt.setInt(n++, data.id);
      stmt.setByte(n++, data.type);
      stmt.setInt(n++, data.parentId);
      stmt.setInt(n++, data.folderId);
      if (data.indexId > 0)
      {
        stmt.setInt(n++, data.indexId);
      }
      else
      {
        stmt.setNull(n++, java.sql.Types.INTEGER);
      }
      stmt.setInt(n++, data.imapId);
      stmt.setLong(n++, data.date / 1000L);
      stmt.setLong(n++, data.size);
      stmt.setString(n++, data.locator);
      stmt.setString(n++, data.blobDigest);
      stmt.setInt(n++, data.unreadCount);
      stmt.setInt(n++, data.flags);
      if (isV8())
      {
        stmt.setString(n++, data.tags == null || data.tags.isEmpty() ? null : data.tags);
      }
      else
      {
        stmt.setLong(n++, 0L);
      }
      stmt.setString(n++, data.subject);
      stmt.setString(n++, data.name);
      stmt.setString(n++, data.metadata);
      stmt.setInt(n++, data.modMetadata);
      stmt.setLong(n++, data.dateChanged / 1000L);
      stmt.setInt(n++, data.modContent);
      if (isV8())
      {
        stmt.setString(n, data.uuid);
      }
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }

  @NotNull
  private static Item.UnderlyingData newData(int id, byte type, int folderId, int parentId, @Nullable String subject,
                                             @Nullable String name, int flags, @Nullable String tags,
                                             @Nullable String metadata, int change, long date)
  {
    Item.UnderlyingData data = new Item.UnderlyingData();
    data.id = id;
    data.type = type;
    data.folderId = folderId;
    data.parentId = parentId;
    data.indexId = -1;
    data.imapId = id;
    data.date = date;
    data.size = 0;
    data.locator = null;
    data.blobDigest = null;
    data.unreadCount = (flags & FLAG_UNREAD) != 0 ? 1 : 0;
    data.flags = flags;
    data.tags = tags == null ? "" : tags;
    data.subject = subject;
    data.name = name;
    data.metadata = metadata;
    data.modMetadata = change;
    data.dateChanged = System.currentTimeMillis();
    data.modContent = change;
    data.uuid = UUID.randomUUID().toString();
    return data;
  }

  /** Inserts a new item (with its content as a blob), logs it and tells the listeners. */
  @NotNull
  private Item create(final byte type, final int folderId, final int parentId, @Nullable final String subject,
                      @Nullable final String name, final int flags, @Nullable final String tags,
                      @NotNull final Metadata metadata, @Nullable final byte[] content, @Nullable final Long date,
                      int opCode, @NotNull final Logged logged)
  {
    final Item.UnderlyingData data = transaction(new SqlWork<Item.UnderlyingData>()
    {
      public Item.UnderlyingData run(java.sql.Connection c) throws SQLException
      {
        int change = nextCheckpoint(c, "change_checkpoint");
        int id = nextCheckpoint(c, "item_id_checkpoint");
        Item.UnderlyingData row = newData(id, type, folderId, parentId, subject, name, flags, tags,
          metadata.toString(), change, date == null ? System.currentTimeMillis() : date);
        if (content != null)
        {
          storeContent(row, content);
        }
        writeRow(c, row, false);
        return row;
      }
    });
    finish(opCode, data, logged, false);
    return Item.constructItem(this, data);
  }

  /** Changes an existing item in place, bumping its change sequence; logs it and tells the listeners. */
  @NotNull
  private Item modify(final int id, final byte type, int opCode, @NotNull final Change change)
  {
    final Item.UnderlyingData data = transaction(new SqlWork<Item.UnderlyingData>()
    {
      public Item.UnderlyingData run(java.sql.Connection c) throws SQLException
      {
        List<Item.UnderlyingData> rows = loadWhere(c, "id = ?", Collections.<Object>singletonList(id), false);
        if (rows.isEmpty() || (type != TYPE_UNKNOWN && !typeMatches(type, rows.get(0).type)))
        {
          throw new NoSuchItemException("no such item: " + mAccountId + ":" + id);
        }
        Item.UnderlyingData row = rows.get(0);
        change.apply(row);
        row.modMetadata = nextCheckpoint(c, "change_checkpoint");
        row.dateChanged = System.currentTimeMillis();
        writeRow(c, row, false);
        return row;
      }
    });
    if (opCode != 0)
    {
      finish(opCode, data, change, false);
    }
    else
    {
      notifyListeners(new ItemChange(data.id, data.folderId, data.modMetadata, data.date, data.type, false));
    }
    return Item.constructItem(this, data);
  }

  private void finish(int opCode, @NotNull final Item.UnderlyingData data, @NotNull final Logged logged, boolean deleted)
  {
    log(opCode, new RedoLogManager.Payload()
    {
      public void write(DataOutputStream out) throws IOException
      {
        logged.log(out, data);
      }
    });
    notifyListeners(new ItemChange(data.id, data.folderId, data.modMetadata, data.date, data.type, deleted));
  }

  void log(int opCode, @NotNull RedoLogManager.Payload payload)
  {
    RedoLogManager manager = new RedoLogProvider().getRedoLogManager();
    if (manager != null)
    {
      manager.log(opCode, mId, payload);
    }
  }

  /** Writes the content as a blob of the current message volume and records it in the row. */
  private void storeContent(@NotNull Item.UnderlyingData data, @NotNull byte[] content)
  {
    try
    {
      StoreVolume volume = new VolumeManager().getCurrentMessageVolume();
      Store store = new StoreManager().getStore(volume.getId());
      File temp = File.createTempFile("zal-blob-", ".tmp");
      try
      {
        OutputStream out = new FileOutputStream(temp);
        try
        {
          out.write(content);
        }
        finally
        {
          out.close();
        }
        MailboxBlob blob = store.link(new ZalBlob(temp, volume.getId()), this, data.id, data.modContent);
        data.locator = volume.getId();
        data.blobDigest = blob.getDigest();
        data.size = content.length;
      }
      finally
      {
        temp.delete();
      }
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot store the content of item " + data.id + ": " + e.getMessage(), e);
    }
  }

  private void collectSubtree(@NotNull java.sql.Connection c, @NotNull Item.UnderlyingData root,
                              @NotNull List<Item.UnderlyingData> out) throws SQLException
  {
    out.add(root);
    if (isFolderType(root.type) || root.type == TYPE_TAG)
    {
      if (root.type == TYPE_TAG)
      {
        return;
      }
      for (Item.UnderlyingData child : loadWhere(c, "folder_id = ? AND id <> ?", Arrays.<Object>asList(root.id, root.id), false))
      {
        collectSubtree(c, child, out);
      }
    }
    else
    {
      for (Item.UnderlyingData child : loadWhere(c, "parent_id = ? AND type = 17", Collections.<Object>singletonList(root.id), false))
      {
        collectSubtree(c, child, out);
      }
    }
  }

  @Nullable
  private Item.UnderlyingData findChild(int parentId, @NotNull String name)
  {
    for (Item.UnderlyingData data : loadWhere("folder_id = ? AND id <> ?", Arrays.<Object>asList(parentId, parentId), false))
    {
      if (data.type != TYPE_TAG && data.type != TYPE_MESSAGE && name.equalsIgnoreCase(data.name))
      {
        return data;
      }
    }
    return null;
  }

  /** True when the folder is the ancestor itself or lies below it. */
  private boolean isInSubtree(int folderId, int ancestorId)
  {
    int current = folderId;
    for (int depth = 0; depth < 256; depth++)
    {
      if (current == ancestorId)
      {
        return true;
      }
      if (current == ID_ROOT || current <= 0)
      {
        return false;
      }
      Item.UnderlyingData data = loadData(current, false);
      if (data == null || data.folderId == current)
      {
        return false;
      }
      current = data.folderId;
    }
    return false;
  }

  private int folderOf(int id)
  {
    Item.UnderlyingData data = loadData(id, false);
    if (data == null)
    {
      throw new NoSuchItemException("no such item: " + mAccountId + ":" + id);
    }
    return isFolderType(data.type) ? data.id : data.folderId;
  }

  // ---------------------------------------------------------------- internals: values

  private static boolean isV8()
  {
    return ZimbraVersion.current.isAtLeast(8);
  }

  private static String tagColumn()
  {
    return isV8() ? "tag_names" : "tags";
  }

  private static boolean isFolderType(byte type)
  {
    return type == TYPE_FOLDER || type == TYPE_SEARCHFOLDER || type == TYPE_MOUNTPOINT;
  }

  private static boolean typeMatches(byte wanted, byte actual)
  {
    return wanted == actual
      || (wanted == TYPE_FOLDER && isFolderType(actual))
      || (wanted == TYPE_DOCUMENT && actual == TYPE_WIKI)
      || ((wanted == TYPE_APPOINTMENT || wanted == TYPE_TASK) && (actual == TYPE_APPOINTMENT || actual == TYPE_TASK));
  }

  private static boolean containsType(@NotNull byte[] types, byte type)
  {
    for (byte t : types)
    {
      if (t == type)
      {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static Folder asFolder(@NotNull Item item)
  {
    return item instanceof Folder ? (Folder) item : new Folder(item);
  }

  private static long colorValue(@Nullable Item.Color color)
  {
    return color == null ? -1L : color.getValue();
  }

  private static void putColor(@NotNull Metadata metadata, @Nullable Item.Color color)
  {
    if (color != null)
    {
      metadata.put("c", color.getValue());
    }
  }

  private static void putCustomData(@NotNull Metadata metadata, @Nullable Item.CustomMetadata custom)
  {
    if (custom == null)
    {
      return;
    }
    Metadata sections = metadata.getMap("meta");
    if (sections == null)
    {
      sections = new Metadata();
    }
    Metadata section = new Metadata();
    for (Map.Entry<String, String> entry : custom.asMap().entrySet())
    {
      section.put(entry.getKey(), entry.getValue());
    }
    sections.put(custom.getSectionKey(), section);
    metadata.put("meta", sections);
  }

  @NotNull
  static String joinTags(@Nullable Collection<String> tags)
  {
    StringBuilder sb = new StringBuilder();
    if (tags != null)
    {
      for (String tag : new LinkedHashSet<String>(tags))
      {
        if (tag != null && !tag.isEmpty())
        {
          sb.append(sb.length() == 0 ? "" : ",").append(tag);
        }
      }
    }
    return sb.toString();
  }

  @NotNull
  static List<String> splitTags(@Nullable String tags)
  {
    List<String> names = new ArrayList<String>();
    if (tags != null)
    {
      for (String tag : tags.split(","))
      {
        if (!tag.isEmpty())
        {
          names.add(tag);
        }
      }
    }
    return names;
  }

  /** Tag names of a pre-8 tag bitmask: bit n is the tag with id 64 + n. */
  @NotNull
  private List<String> tagNamesOf(long bitmask)
  {
    List<String> names = new ArrayList<String>();
    for (int bit = 0; bit < 63; bit++)
    {
      if ((bitmask & (1L << bit)) != 0)
      {
        Item.UnderlyingData tag = loadData(64 + bit, false);
        if (tag != null && tag.type == TYPE_TAG)
        {
          names.add(tag.name);
        }
      }
    }
    return names;
  }

  private static void writeSetTags(@NotNull DataOutputStream out, @NotNull Item.UnderlyingData data) throws IOException
  {
    List<String> tags = splitTags(data.tags);
    out.writeInt(data.id);
    out.writeByte(data.type);
    out.writeInt(data.flags);
    out.writeInt(tags.size());
    for (String tag : tags)
    {
      out.writeUTF(tag);
    }
    out.writeBoolean(false);
  }

  @NotNull
  private static String contactName(@NotNull Map<String, String> fields)
  {
    String first = fields.get("firstName");
    String last = fields.get("lastName");
    String full = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    if (full.isEmpty() && fields.get("fullName") != null)
    {
      full = fields.get("fullName");
    }
    if (full.isEmpty() && fields.get("company") != null)
    {
      full = fields.get("company");
    }
    if (full.isEmpty() && fields.get("email") != null)
    {
      full = fields.get("email");
    }
    return full;
  }

  @NotNull
  private static byte[] readAll(@NotNull InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0)
    {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  @NotNull
  private static MimeMessage parseMime(@NotNull byte[] content)
  {
    try
    {
      return new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()), new ByteArrayInputStream(content));
    }
    catch (MessagingException e)
    {
      throw new InvalidRequestException("invalid message: " + e.getMessage(), e);
    }
  }

  @NotNull
  private static byte[] mimeBytes(@NotNull MimeMessage mm)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      mm.writeTo(out);
      return out.toByteArray();
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot write the message: " + e.getMessage(), e);
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot write the message: " + e.getMessage(), e);
    }
  }

  /**
   * The host's indexing of a new message: the text the registered indexers extract from each attachment, one
   * attachment after the other; null when none gave text.
   */
  @Nullable
  private static String indexAttachments(@NotNull MimeMessage mm)
  {
    StringBuilder text = new StringBuilder();
    for (MPartInfo part : Mime.getParts(mm))
    {
      if (!part.isFilterableAttachment() || part.isMessage())
      {
        continue;
      }
      String fileName = part.getFilename();
      String extension = "";
      if (fileName != null && fileName.lastIndexOf('.') >= 0)
      {
        extension = fileName.substring(fileName.lastIndexOf('.') + 1);
      }
      String extracted = IndexerManager.extractPlainText(new MimePartDataSource(part.getMimePart()),
        part.getContentType(), extension, fileName == null ? "" : fileName);
      if (extracted != null && !extracted.trim().isEmpty())
      {
        text.append(text.length() == 0 ? "" : "\n").append(extracted.trim());
      }
    }
    return text.length() == 0 ? null : text.toString();
  }

  @Nullable
  private static String subjectOf(@NotNull MimeMessage mm)
  {
    try
    {
      return mm.getSubject();
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  @Override
  public String toString()
  {
    return "Mailbox{id=" + mId + ", account=" + mAccountId + "}";
  }
}
