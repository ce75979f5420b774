// Stand-in for the host mail server's API (org.openzal.zal): a mailbox item, read from its item-table row (UnderlyingData).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Item
{
  static final int ID_TRASH = 3;
  static final int ID_SPAM = 4;

  @Nullable protected final Mailbox mMailbox;
  @NotNull protected final UnderlyingData mData;

  public Item(@Nullable Mailbox mailbox, @NotNull UnderlyingData data)
  {
    mMailbox = mailbox;
    mData = data;
  }

  /**
   * The item object of the class that fits the row's type.
   */
  @NotNull
  public static Item constructItem(@Nullable Mailbox mailbox, @NotNull UnderlyingData data)
  {
    switch (data.type)
    {
      case Mailbox.TYPE_FOLDER:
        return new Folder(mailbox, data);
      case Mailbox.TYPE_SEARCHFOLDER:
        return new SearchFolder(mailbox, data);
      case Mailbox.TYPE_TAG:
        return new Tag(mailbox, data);
      case Mailbox.TYPE_MESSAGE:
        return new Message(mailbox, data);
      case Mailbox.TYPE_CONTACT:
        return new Contact(mailbox, data);
      case Mailbox.TYPE_DOCUMENT:
        return new Document(mailbox, data);
      case Mailbox.TYPE_NOTE:
        return new Note(mailbox, data);
      case 10:
        return new Flag(mailbox, data);
      case Mailbox.TYPE_APPOINTMENT:
        return new Appointment(mailbox, data);
      case Mailbox.TYPE_MOUNTPOINT:
        return new Mountpoint(mailbox, data);
      case Mailbox.TYPE_WIKI:
        return new WikiPage(mailbox, data);
      case Mailbox.TYPE_TASK:
        return new Task(mailbox, data);
      case Mailbox.TYPE_CHAT:
        return new Chat(mailbox, data);
      case Mailbox.TYPE_COMMENT:
        return new Comment(mailbox, data);
      case Mailbox.TYPE_LINK:
        return new Link(mailbox, data);
      default:
        return new Item(mailbox, data);
    }
  }

  @NotNull
  public static String getNameForType(byte type)
  {
    return MailItemType.of(type);
  }

  public static byte getTypeForName(@Nullable String name)
  {
    return MailItemType.of(name).toByte();
  }

  /**
   * Reads back a row written by encodeZimbraMetadata. Before version 8 the tags ("tg") were a bitmask;
   * such a value is kept as its number.
   */
  @NotNull
  public static UnderlyingData decodeZimbraMetadata(@Nullable ZimbraVersion version, @NotNull String encoded)
  {
    Map<String, Object> map = Utils.decode(encoded);
    UnderlyingData data = new UnderlyingData();
    data.id = (int) longOf(map, UnderlyingData.FN_ID, 0);
    data.type = (byte) longOf(map, UnderlyingData.FN_TYPE, -1);
    data.parentId = (int) longOf(map, UnderlyingData.FN_PARENT_ID, -1);
    data.folderId = (int) longOf(map, UnderlyingData.FN_FOLDER_ID, -1);
    data.indexId = (int) longOf(map, UnderlyingData.FN_INDEX_ID, -1);
    data.imapId = (int) longOf(map, UnderlyingData.FN_IMAP_ID, -1);
    data.locator = stringOf(map, UnderlyingData.FN_LOCATOR);
    data.blobDigest = stringOf(map, UnderlyingData.FN_BLOB_DIGEST);
    data.date = longOf(map, UnderlyingData.FN_DATE, 0) * 1000L;
    data.size = longOf(map, UnderlyingData.FN_SIZE, 0);
    data.unreadCount = (int) longOf(map, UnderlyingData.FN_UNREAD_COUNT, 0);
    data.flags = (int) longOf(map, UnderlyingData.FN_FLAGS, 0);
    data.tags = tagsFromEncoded(map.get(UnderlyingData.FN_TAGS));
    data.subject = stringOf(map, UnderlyingData.FN_SUBJECT);
    data.name = stringOf(map, UnderlyingData.FN_NAME);
    data.metadata = stringOf(map, UnderlyingData.FN_METADATA);
    data.modMetadata = (int) longOf(map, UnderlyingData.FN_MOD_METADATA, 0);
    data.modContent = (int) longOf(map, UnderlyingData.FN_MOD_CONTENT, 0);
    data.dateChanged = longOf(map, UnderlyingData.FN_DATE_CHANGED, 0) * 1000L;
    data.uuid = stringOf(map, UnderlyingData.FN_UUID);
    return data;
  }

  @NotNull
  public String encodeZimbraMetadata()
  {
    return Utils.encode(getAttrsMap());
  }

  /**
   * The row as a map with the keys of the encoded form (dates in seconds, tags as "\0name\0name\0").
   */
  @NotNull
  public Map<String, Object> getAttrsMap()
  {
    return mData.toMap();
  }

  public int getId()
  {
    return mData.id;
  }

  public byte getType()
  {
    return mData.type;
  }

  public int getFolderId()
  {
    return mData.folderId;
  }

  public int getParentId()
  {
    return mData.parentId;
  }

  public int getMailboxId()
  {
    return mMailbox == null ? -1 : mMailbox.getId();
  }

  @Nullable
  public Mailbox getMailbox()
  {
    return mMailbox;
  }

  @Nullable
  public String getName()
  {
    return mData.name == null ? "" : mData.name;
  }

  @Nullable
  public String getSubject()
  {
    return mData.subject == null ? "" : mData.subject;
  }

  /**
   * Milliseconds.
   */
  public long getDate()
  {
    return mData.date;
  }

  /**
   * Milliseconds.
   */
  public long getChangeDate()
  {
    return mData.dateChanged;
  }

  public long getSize()
  {
    return mData.size;
  }

  public int getModifiedSequence()
  {
    return mData.modMetadata;
  }

  public int getSavedSequence()
  {
    return mData.modContent;
  }

  @Nullable
  public String getDigest()
  {
    return mData.blobDigest;
  }

  @Nullable
  public String getLocator()
  {
    return mData.locator;
  }

  public int getFlagBitmask()
  {
    return mData.flags;
  }

  public boolean isTagged(int flagBitmask)
  {
    return (mData.flags & flagBitmask) != 0;
  }

  public void unsetFlag(int flagBitmask)
  {
    mData.unsetFlag(flagBitmask);
  }

  @NotNull
  public String[] getTags()
  {
    List<String> tags = mData.getTagNames();
    return tags.toArray(new String[tags.size()]);
  }

  /**
   * Bitmask of the item's tags: bit (id - 64) for each tag of the mailbox the item carries.
   */
  public long getTagBitmask()
  {
    long bitmask = 0L;
    if (mMailbox == null)
    {
      return bitmask;
    }
    for (String name : mData.getTagNames())
    {
      try
      {
        Tag tag = mMailbox.getTagByName(null, name);
        if (tag != null)
        {
          bitmask |= tag.getBitmask();
        }
      }
      catch (ZimbraException e)
      {
        // a tag that is gone has no bit
      }
    }
    return bitmask;
  }

  @NotNull
  public Color getColor()
  {
    return new Color(getMetadata().getLong("c", Color.DEFAULT_VALUE));
  }

  public boolean inTrash()
  {
    return inFolderTree(ID_TRASH);
  }

  public boolean inSpam()
  {
    return mData.folderId == ID_SPAM;
  }

  private boolean inFolderTree(int rootId)
  {
    if (mData.id == rootId || mData.folderId == rootId)
    {
      return true;
    }
    if (mMailbox == null)
    {
      return false;
    }
    int folderId = mData.folderId;
    for (int depth = 0; depth < 64 && folderId > 1; depth++)
    {
      if (folderId == rootId)
      {
        return true;
      }
      Folder folder;
      try
      {
        folder = mMailbox.getFolderById(null, folderId);
      }
      catch (ZimbraException e)
      {
        return false;
      }
      if (folder.getId() == folder.getParentId())
      {
        return false;
      }
      folderId = folder.getParentId();
    }
    return folderId == rootId;
  }

  /**
   * Path of the item: the folder path followed by the item's name ("/Inbox/name").
   */
  @NotNull
  public String getPath()
  {
    String name = mData.name == null || mData.name.isEmpty() ? String.valueOf(mData.id) : mData.name;
    if (mMailbox == null || mData.folderId <= 1 || mData.folderId == mData.id)
    {
      return "/" + name;
    }
    String parentPath;
    try
    {
      parentPath = mMailbox.getFolderById(null, mData.folderId).getPath();
    }
    catch (ZimbraException e)
    {
      parentPath = "";
    }
    return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
  }

  /**
   * The item's own grants, else its folder's (up the tree); an empty list when none is found.
   */
  @NotNull
  public Acl getEffectiveACL()
  {
    Acl acl = Acl.fromItemMetadata(mData.metadata);
    if (acl != null)
    {
      return acl;
    }
    if (mMailbox == null || mData.folderId == mData.id || mData.folderId <= 0
      || (mData.type == Mailbox.TYPE_FOLDER || mData.type == Mailbox.TYPE_MOUNTPOINT) && (mData.flags & Flag.BITMASK_NO_INHERIT) != 0)
    {
      return new Acl();
    }
    try
    {
      return mMailbox.getFolderById(null, mData.folderId).getEffectiveACL();
    }
    catch (ZimbraException e)
    {
      return new Acl();
    }
  }

  /**
   * Custom data section of the item ("meta" map of the metadata), null when the section is not there.
   */
  @Nullable
  public CustomMetadata getCustomData(@NotNull String section)
  {
    Metadata sections = getMetadata().getMap("meta");
    if (sections == null)
    {
      return null;
    }
    Metadata values = sections.getMap(section);
    if (values == null)
    {
      return null;
    }
    CustomMetadata custom = new CustomMetadata(section);
    for (Map.Entry<String, Object> entry : values.asMap().entrySet())
    {
      custom.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
    }
    return custom;
  }

  /**
   * The blob holding the item's content, null when the item has none.
   */
  @Nullable
  public MailboxBlob getBlob()
  {
    if (mData.blobDigest == null || mData.locator == null || mMailbox == null)
    {
      return null;
    }
    MailboxBlob blob = new StoreManager().getStore(mData.locator).getMailboxBlob(mMailbox, mData.id, mData.modContent);
    if (blob == null)
    {
      return null;
    }
    blob.setDigest(mData.blobDigest);
    return blob;
  }

  @NotNull
  public InputStream getContentStream()
  {
    MailboxBlob blob = getBlob();
    if (blob == null)
    {
      throw new NoSuchBlobException("no blob for item " + mData.id + " (mailbox " + getMailboxId() + ", digest "
        + mData.blobDigest + ", revision " + mData.modContent + ")");
    }
    try
    {
      return blob.getInputStream();
    }
    catch (IOException e)
    {
      throw new NoSuchBlobException("cannot read the blob of item " + mData.id + ": " + e.getMessage(), e);
    }
  }

  @NotNull
  public byte[] getContent()
  {
    InputStream in = getContentStream();
    try
    {
      try
      {
        return readAll(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read the content of item " + mData.id + ": " + e.getMessage(), e);
    }
  }

  @NotNull
  static byte[] readAll(@NotNull InputStream in) throws IOException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) >= 0)
    {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * The item's metadata column as a Metadata map.
   */
  @NotNull
  protected Metadata getMetadata()
  {
    try
    {
      return new Metadata(mData.metadata);
    }
    catch (RuntimeException e)
    {
      return new Metadata();
    }
  }

  @NotNull
  UnderlyingData getUnderlyingData()
  {
    return mData;
  }

  public Message toMessage()
  {
    return (Message) convert(Message.class, Mailbox.TYPE_MESSAGE);
  }

  public CalendarItem toCalendarItem()
  {
    if (this instanceof CalendarItem)
    {
      return (CalendarItem) this;
    }
    if (mData.type == Mailbox.TYPE_APPOINTMENT || mData.type == Mailbox.TYPE_TASK)
    {
      return (CalendarItem) constructItem(mMailbox, mData);
    }
    throw notA("calendar item");
  }

  public Appointment toAppointment()
  {
    return (Appointment) convert(Appointment.class, Mailbox.TYPE_APPOINTMENT);
  }

  public Task toTask()
  {
    return (Task) convert(Task.class, Mailbox.TYPE_TASK);
  }

  public Contact toContact()
  {
    return (Contact) convert(Contact.class, Mailbox.TYPE_CONTACT);
  }

  public Mountpoint toMountpoint()
  {
    return (Mountpoint) convert(Mountpoint.class, Mailbox.TYPE_MOUNTPOINT);
  }

  public Folder toFolder()
  {
    if (this instanceof Folder)
    {
      return (Folder) this;
    }
    if (mData.type == Mailbox.TYPE_FOLDER || mData.type == Mailbox.TYPE_MOUNTPOINT || mData.type == Mailbox.TYPE_SEARCHFOLDER)
    {
      return (Folder) constructItem(mMailbox, mData);
    }
    throw notA("folder");
  }

  public Document toDocument()
  {
    if (this instanceof Document)
    {
      return (Document) this;
    }
    if (mData.type == Mailbox.TYPE_DOCUMENT || mData.type == Mailbox.TYPE_WIKI)
    {
      return (Document) constructItem(mMailbox, mData);
    }
    throw notA("document");
  }

  public Note toNote()
  {
    return (Note) convert(Note.class, Mailbox.TYPE_NOTE);
  }

  public Tag toTag()
  {
    if (this instanceof Tag)
    {
      return (Tag) this;
    }
    if (mData.type == Mailbox.TYPE_TAG || mData.type == 10)
    {
      return (Tag) constructItem(mMailbox, mData);
    }
    throw notA("tag");
  }

  public Flag toFlag()
  {
    return (Flag) convert(Flag.class, 10);
  }

  public Chat toChat()
  {
    return (Chat) convert(Chat.class, Mailbox.TYPE_CHAT);
  }

  public Comment toComment()
  {
    return (Comment) convert(Comment.class, Mailbox.TYPE_COMMENT);
  }

  public Link toLink()
  {
    return (Link) convert(Link.class, Mailbox.TYPE_LINK);
  }

  public SearchFolder toSearchFolder()
  {
    return (SearchFolder) convert(SearchFolder.class, Mailbox.TYPE_SEARCHFOLDER);
  }

  @NotNull
  private Item convert(@NotNull Class<? extends Item> cls, int type)
  {
    if (cls.isInstance(this))
    {
      return this;
    }
    if (mData.type == type)
    {
      return constructItem(mMailbox, mData);
    }
    throw notA(cls.getSimpleName().toLowerCase());
  }

  @NotNull
  private ZimbraException notA(@NotNull String what)
  {
    return new ZimbraException("item " + mData.id + " of type " + getNameForType(mData.type) + " is not a " + what);
  }

  @Override
  public String toString()
  {
    return getNameForType(mData.type) + " " + mData.id + " (" + getName() + ") in folder " + mData.folderId
      + (mMailbox == null ? "" : " of mailbox " + mMailbox.getId());
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Item))
    {
      return false;
    }
    Item other = (Item) o;
    return other.mData.id == mData.id && other.getMailboxId() == getMailboxId();
  }

  @Override
  public int hashCode()
  {
    return 31 * getMailboxId() + mData.id;
  }

  private static long longOf(@NotNull Map<String, Object> map, @NotNull String key, long defaultValue)
  {
    Object value = map.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    if (value instanceof Number)
    {
      return ((Number) value).longValue();
    }
    try
    {
      return Long.parseLong(value.toString().trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  @Nullable
  private static String stringOf(@NotNull Map<String, Object> map, @NotNull String key)
  {
    Object value = map.get(key);
    if (value == null)
    {
      return null;
    }
    if (value instanceof Map)
    {
      return Utils.encode((Map<?, ?>) value);
    }
    return value.toString();
  }

  /**
   * "tg" holds tag names ("\0a\0b\0") from version 8 on, a bitmask of tag ids before: the bitmask is kept as its
   * number text.
   */
  @NotNull
  private static String tagsFromEncoded(@Nullable Object value)
  {
    if (value == null)
    {
      return "";
    }
    if (value instanceof Number)
    {
      long bitmask = ((Number) value).longValue();
      return bitmask == 0L ? "" : String.valueOf(bitmask);
    }
    return joinTagNames(splitTagNames(value.toString()));
  }

  /**
   * Tag names of a tags column: names separated by NUL ("\0a\0b\0") or by commas.
   */
  @NotNull
  static List<String> splitTagNames(@Nullable String tags)
  {
    if (tags == null || tags.isEmpty())
    {
      return Collections.emptyList();
    }
    String separator = tags.indexOf('\0') >= 0 ? "\u0000" : ",";
    List<String> names = new ArrayList<String>();
    for (String name : tags.split(separator))
    {
      if (!name.isEmpty())
      {
        names.add(name);
      }
    }
    return names;
  }

  @NotNull
  static String joinTagNames(@NotNull List<String> names)
  {
    StringBuilder sb = new StringBuilder();
    for (String name : names)
    {
      sb.append(sb.length() == 0 ? "" : ",").append(name);
    }
    return sb.toString();
  }

  public static class UnderlyingData
  {
    static final String FN_ID = "id";
    static final String FN_TYPE = "tp";
    static final String FN_PARENT_ID = "pid";
    static final String FN_FOLDER_ID = "fid";
    static final String FN_INDEX_ID = "idx";
    static final String FN_IMAP_ID = "imap";
    static final String FN_LOCATOR = "loc";
    static final String FN_BLOB_DIGEST = "dgst";
    static final String FN_DATE = "dt";
    static final String FN_SIZE = "sz";
    static final String FN_UNREAD_COUNT = "uc";
    static final String FN_FLAGS = "fg";
    static final String FN_TAGS = "tg";
    static final String FN_SUBJECT = "sbj";
    static final String FN_NAME = "nm";
    static final String FN_METADATA = "meta";
    static final String FN_MOD_METADATA = "modm";
    static final String FN_MOD_CONTENT = "modc";
    static final String FN_DATE_CHANGED = "dc";
    static final String FN_UUID = "uuid";

    public int id;
    public byte type = -1;
    public int parentId = -1;
    public int folderId = -1;
    public int indexId = -1;
    public int imapId = -1;
    /** milliseconds (the item table holds seconds) */
    public long date;
    public long size;
    @Nullable public String locator;
    @Nullable public String blobDigest;
    public int unreadCount;
    public int flags;
    /** tag names joined with "," ("" = none) */
    @Nullable public String tags = "";
    @Nullable public String subject;
    @Nullable public String name;
    /** Metadata (Utils.encode) text */
    @Nullable public String metadata;
    public int modMetadata;
    public int modContent;
    /** milliseconds (the item table holds seconds) */
    public long dateChanged;
    @Nullable public String uuid;

    public UnderlyingData()
    {
    }

    /**
     * Seconds, as the item table and the encoded form hold it.
     */
    public long getDate()
    {
      return toSeconds(date);
    }

    public byte getType()
    {
      return type;
    }

    @NotNull
    public String getMetadata()
    {
      return metadata == null ? "" : metadata;
    }

    public void setFlag(int flagBitmask)
    {
      flags |= flagBitmask;
    }

    public void unsetFlag(int flagBitmask)
    {
      flags &= ~flagBitmask;
    }

    public boolean isSet(int flagBitmask)
    {
      return (flags & flagBitmask) != 0;
    }

    @NotNull
    List<String> getTagNames()
    {
      return splitTagNames(tags);
    }

    @NotNull
    Map<String, Object> toMap()
    {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      map.put(FN_ID, (long) id);
      map.put(FN_TYPE, (long) type);
      map.put(FN_PARENT_ID, (long) parentId);
      map.put(FN_FOLDER_ID, (long) folderId);
      if (indexId != -1)
      {
        map.put(FN_INDEX_ID, (long) indexId);
      }
      if (imapId != -1)
      {
        map.put(FN_IMAP_ID, (long) imapId);
      }
      if (locator != null)
      {
        map.put(FN_LOCATOR, locator);
      }
      if (blobDigest != null)
      {
        map.put(FN_BLOB_DIGEST, blobDigest);
      }
      map.put(FN_DATE, toSeconds(date));
      map.put(FN_SIZE, size);
      if (unreadCount != 0)
      {
        map.put(FN_UNREAD_COUNT, (long) unreadCount);
      }
      map.put(FN_FLAGS, (long) flags);
      List<String> tagNames = getTagNames();
      if (!tagNames.isEmpty())
      {
        StringBuilder sb = new StringBuilder("\u0000");
        for (String tag : tagNames)
        {
          sb.append(tag).append('\u0000');
        }
        map.put(FN_TAGS, sb.toString());
      }
      if (subject != null)
      {
        map.put(FN_SUBJECT, subject);
      }
      if (name != null)
      {
        map.put(FN_NAME, name);
      }
      if (metadata != null)
      {
        map.put(FN_METADATA, metadata);
      }
      map.put(FN_MOD_METADATA, (long) modMetadata);
      map.put(FN_MOD_CONTENT, (long) modContent);
      map.put(FN_DATE_CHANGED, toSeconds(dateChanged));
      if (uuid != null)
      {
        map.put(FN_UUID, uuid);
      }
      return map;
    }

    private static long toSeconds(long millis)
    {
      return millis / 1000L;
    }
  }

  public static class Color
  {
    static final long DEFAULT_VALUE = 0L;
    private static final long RGB_BIT = 1L << 56;

    public static final Color BLUE = new Color(0x5B9BF2);
    public static final Color GREEN = new Color(0x7FBA25);
    public static final Color ORANGE = new Color(0xF7A72A);
    public static final Color PURPLE = new Color(0xBA86E5);
    public static final Color RED = new Color(0xE5262A);
    public static final Color YELLOW = new Color(0xF8C81F);

    private final long mValue;

    /**
     * A stored color value: an RGB value (bit 56 set or above the 0-9 palette) or a palette index.
     */
    public Color(long value)
    {
      if ((value & RGB_BIT) != 0 || value > 0xFF || value < 0)
      {
        mValue = RGB_BIT | (value & 0xFFFFFFL);
      }
      else
      {
        mValue = value;
      }
    }

    /**
     * An RGB value 0xRRGGBB.
     */
    public Color(int rgb)
    {
      mValue = RGB_BIT | (rgb & 0xFFFFFFL);
    }

    /**
     * "#RRGGBB".
     */
    public Color(@NotNull String rgb)
    {
      String hex = rgb.trim();
      if (hex.startsWith("#"))
      {
        hex = hex.substring(1);
      }
      try
      {
        mValue = RGB_BIT | (Long.parseLong(hex, 16) & 0xFFFFFFL);
      }
      catch (NumberFormatException e)
      {
        throw new ZimbraException("invalid color: " + rgb, e);
      }
    }

    public long getValue()
    {
      return mValue;
    }

    public boolean hasRgb()
    {
      return (mValue & RGB_BIT) != 0;
    }

    public long getRgb()
    {
      return mValue & 0xFFFFFFL;
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof Color && ((Color) o).mValue == mValue;
    }

    @Override
    public int hashCode()
    {
      return (int) (mValue ^ (mValue >>> 32));
    }

    @Override
    public String toString()
    {
      return hasRgb() ? String.format("#%06X", getRgb()) : String.valueOf(mValue);
    }
  }

  public static class CustomMetadata
  {
    @NotNull private final String mSectionKey;
    @NotNull private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CustomMetadata(@NotNull String sectionKey)
    {
      mSectionKey = sectionKey;
    }

    @NotNull
    public String getSectionKey()
    {
      return mSectionKey;
    }

    @Nullable
    public String get(@NotNull String key)
    {
      return mValues.get(key);
    }

    public void put(@NotNull String key, @Nullable String value)
    {
      if (value == null)
      {
        mValues.remove(key);
      }
      else
      {
        mValues.put(key, value);
      }
    }

    @NotNull
    public Map<String, String> asMap()
    {
      return mValues;
    }

    @Override
    public String toString()
    {
      return mSectionKey + mValues;
    }
  }
}
