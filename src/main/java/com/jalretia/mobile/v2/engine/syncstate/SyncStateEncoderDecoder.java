/*
 * Serializes sync states to a JSON array string and reads them back. The first element holds the
 * current state with its whole item map packed into a base64 binary blob. An optional second
 * element holds the previous state, whose items are stored only as a difference against the
 * current map and rebuilt from that map on decode. Item records are four ints (item id,
 * mountpoint, sequence, date in seconds), grouped in pairs behind a header byte whose bits mark
 * which ints take four bytes instead of three. The encode and decode paths must stay in step on
 * field names, pairing and header layout.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.utils.FastBase64;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.ItemStatus;

public class SyncStateEncoderDecoder
{
  /**
   * Any failure is rethrown as UnableToDecodeSyncState. This covers a missing key, folderType,
   * jalretiaCommit, lastModification or badItems, a bad key string, bad item bytes, or an unknown
   * enum name. Optional fields fall back to 0 or false.
   */
  public List<SyncStateReadable> decode(String data) throws UnableToDecodeSyncState
  {
    // Capacity 2 because at most two states are read; array elements after index 1 are ignored.
    List<SyncStateReadable> list = new ArrayList<SyncStateReadable>(2);
    try
    {
      JSONArray  jsonArray = JSONArray.fromString(data);
      // An empty array fails here, and the catch below turns that into UnableToDecodeSyncState.
      JSONObject jsonObject = jsonArray.getJSONObject(0);

      SyncStateKey arrayKey                      = SyncStateKey.fromString(jsonObject.getString("key"));
      byte         folderType                    = (byte) jsonObject.getInt("folderType");
      String       jalretiaCommit                 = jsonObject.getString("jalretiaCommit");
      long         lastModification              = jsonObject.getLong("lastModification");
      int          sequence                      = jsonObject.optInt("sequence", 0);
      String       items                         = jsonObject.optString("items", "");
      long         timeWindow                    = jsonObject.optLong("timeWindow", 0);
      boolean      firstOptmizedQuery            = jsonObject.optBoolean("firstOptmizedQuery", false);
      SupportedSync supported                    = getSupported(jsonObject);
      boolean      isPartiallySynchronized       = jsonObject.optBoolean("isPartiallySynchronized", false);
      Set<ItemId>  badItems                      = decodeItemIdJSONArray(jsonObject.getJSONArray("badItems"));
      Map<ItemId, ItemStatus> itemsMap           = decodeItems(items);

      SyncStateReadable lastSyncState = new SyncStateReadableImpl(
          arrayKey,
          itemsMap,
          badItems,
          folderType,
          jalretiaCommit,
          sequence,
          lastModification,
          timeWindow,
          firstOptmizedQuery,
          supported,
          isPartiallySynchronized
      );
      list.add(lastSyncState);

      // The second element is present only when encode had an original state to write.
      if (jsonArray.length() >= 2) {
        jsonObject = jsonArray.getJSONObject(1);

        SyncStateKey    key                   = SyncStateKey.fromString(jsonObject.getString("key"));
        byte            folderType2           = (byte) jsonObject.getInt("folderType");
        String          jalretiaCommit2        = jsonObject.getString("jalretiaCommit");
        long            lastModification2     = jsonObject.getLong("lastModification");
        int             sequence2             = jsonObject.optInt("sequence", 0);
        long            timeWindow2           = jsonObject.optLong("timeWindow", 0);
        boolean         firstOptmizedQuery2   = jsonObject.optBoolean("firstOptmizedQuery", false);
        Set<ItemId>     badItems2             = decodeItemIdJSONArray(jsonObject.getJSONArray("badItems"));
        SupportedSync   supported2            = getSupported(jsonObject);
        boolean         isPartiallySynchronized2 = jsonObject.optBoolean("isPartiallySynchronized", false);
        // The previous state has no "items" key, only "itemdiff", which is applied to the current
        // state's map.
        String          differenceItems       = jsonObject.optString("itemdiff", "");

        // This depends on the first element having been decoded already, because the previous map
        // is derived from the current one.
        Map<ItemId, ItemStatus> previousItemsMap = applyDifference(lastSyncState.getItems(), differenceItems);

        SyncStateReadableImpl previousSyncState = new SyncStateReadableImpl(
            key,
            previousItemsMap,
            badItems2,
            folderType2,
            jalretiaCommit2,
            sequence2,
            lastModification2,
            timeWindow2,
            firstOptmizedQuery2,
            supported2,
            isPartiallySynchronized2
        );
        list.add(previousSyncState);
      }
    }
    catch (Exception ex)
    {
      // Runtime failures such as cast errors, bad numbers and buffer underflow are wrapped as
      // well, so callers see a single exception type.
      UnableToDecodeSyncState newEx = new UnableToDecodeSyncState();
      newEx.initCause(ex);
      throw newEx;
    }
    return list;
  }

  /**
   * Without "supportedSync" the no-argument SupportedSync is returned, and a missing sub-array
   * gives an empty set. Names go through valueOf, so an unknown name throws, and decode wraps
   * that.
   */
  private SupportedSync getSupported(JSONObject jsonObject)
      throws JSONException
  {
    if (jsonObject.has("supportedSync")) {
      JSONObject supportedSyncObject         = jsonObject.getJSONObject("supportedSync");
      Set<SupportedSync.SupportedCalendar> supportedCalendarSet = Collections.emptySet();
      if (supportedSyncObject.has("supportedCalendar")) {
        JSONArray array = supportedSyncObject.getJSONArray("supportedCalendar");
        supportedCalendarSet = new HashSet<SupportedSync.SupportedCalendar>();
        for (Object supportedCalendarString : array) {
          supportedCalendarSet.add(
              SupportedSync.SupportedCalendar.valueOf((String) supportedCalendarString)
          );
        }
      }
      Set<SupportedSync.SupportedContact> supportedContactSet = Collections.emptySet();
      if (supportedSyncObject.has("supportedContact")) {
        JSONArray array = supportedSyncObject.getJSONArray("supportedContact");
        supportedContactSet = new HashSet<SupportedSync.SupportedContact>();
        for (Object supportedContactString : array) {
          supportedContactSet.add(
              SupportedSync.SupportedContact.valueOf((String) supportedContactString)
          );
        }
      }
      return new SupportedSync(supportedCalendarSet, supportedContactSet);
    }
    return new SupportedSync();
  }

  /**
   * Starts from a copy of the current map and applies the decoded diff: sequence 0 marks an item
   * to drop, and any other status replaces or adds the entry. Example: current {A:5, B:3} with
   * diff {A:0, B:4, C:2} gives {B:4, C:2}.
   */
  private Map<ItemId, ItemStatus> applyDifference(Map<ItemId, ItemStatus> items, String itemdiff) throws
      UnableToDecodeSyncState
  {
    Map<ItemId, ItemStatus> newMap = new HashMap<ItemId, ItemStatus>(items);
    Map<ItemId, ItemStatus> difference = decodeItems(itemdiff);

    for(Map.Entry<ItemId, ItemStatus> entry : difference.entrySet())
    {
      ItemId     itemId     = entry.getKey();
      ItemStatus itemStatus = entry.getValue();

      if(itemStatus.sequence == 0)
      {
        newMap.remove(itemId);
      }
      else
      {
        newMap.put(itemId, itemStatus);
      }
    }

    return newMap;
  }

  public String encode(final SyncStateWritable syncState)
  {
    // A state with an original produces two array elements; otherwise one.
    if (syncState.hasOriginal())
    {
      return encodeDouble(syncState, syncState.getOriginalState());
    }
    return encodeSingle(syncState);
  }

  private String encodeSingle(SyncStateWritable syncState)
  {
    JSONArray jsonArray = new JSONArray();
    // Only the current state's element carries the full items blob.
    String items = encodeItems(syncState.getItems());
    JSONObject jsonObject = partialEncodeSyncState(syncState);
    jsonObject.put("items", items);
    jsonObject.put("timeWindow", syncState.getTimeWindow());
    jsonObject.put("firstOptmizedQuery", syncState.firstOptmizedQuery());

    SupportedSync supportedSyncs = syncState.getSupported();
    if (supportedSyncs.hasSupported())
    {
      jsonObject.put("supportedSync", encodeSupported(supportedSyncs));
    }

    jsonArray.add(jsonObject);

    return jsonArray.toString();
  }

  /**
   * Writes the fields shared by both array elements; each caller adds "items" or "itemdiff"
   * itself.
   */
  private JSONObject partialEncodeSyncState(SyncStateReadable syncState)
  {
    JSONObject jsonObject   = new JSONObject();
    List<ItemId>     badItems     = new ArrayList<ItemId>(syncState.getBadItems());
    jsonObject.put("folderType", syncState.getFolderType());
    jsonObject.put("jalretiaCommit", syncState.getLastJalretiaCommit());
    jsonObject.put("badItems", badItems);
    // Stored in SyncStateKey's text form, which decode parses back with SyncStateKey.fromString.
    jsonObject.put("key", syncState.key().toString());
    jsonObject.put("sequence", syncState.getSequence());
    jsonObject.put("lastModification", syncState.getLastModification());
    jsonObject.put("timeWindow", syncState.getTimeWindow());
    jsonObject.put("firstOptmizedQuery", syncState.firstOptmizedQuery());
    jsonObject.put("isPartiallySynchronized", syncState.isPartiallySynchronized());

    SupportedSync supportedSyncs = syncState.getSupported();
    if (supportedSyncs.hasSupported())
    {
      jsonObject.put("supportedSync", encodeSupported(supportedSyncs));
    }

    return jsonObject;
  }

  /**
   * Both arrays are written even when empty; getSupported then reads them back as empty sets.
   */
  private JSONObject encodeSupported(SupportedSync supportedSyncs)
  {
    JSONObject jsonObject = new JSONObject();
    JSONArray supportedStrings = new JSONArray();
    for (SupportedSync.SupportedCalendar supportedField : supportedSyncs.getSupportedCalendar())
    {
      supportedStrings.add(supportedField.name());
    }
    jsonObject.put("supportedCalendar", supportedStrings);
    supportedStrings = new JSONArray();
    for (SupportedSync.SupportedContact supportedField : supportedSyncs.getSupportedContact())
    {
      supportedStrings.add(supportedField.name());
    }
    jsonObject.put("supportedContact", supportedStrings);

    return jsonObject;
  }

  private String encodeDouble(
      SyncStateReadable currentSyncState,
      SyncStateReadable   previousSyncState
  )
  {

    JSONArray jsonArray = new JSONArray();

    JSONObject currentJsonObject = partialEncodeSyncState(currentSyncState);
    String items = encodeItems(currentSyncState.getItems());
    currentJsonObject.put("items", items);
    JSONObject previousJsonObject = partialEncodeSyncState(previousSyncState);

    // The difference is taken from current toward previous, so decode can rebuild the previous map
    // from the current one.
    final Map<ItemId, ItemStatus> itemdiff = calcDifference(currentSyncState.getItems(), previousSyncState.getItems());
    previousJsonObject.put("itemdiff", encodeItems(itemdiff));

    jsonArray.add(currentJsonObject);
    jsonArray.add(previousJsonObject);

    return jsonArray.toString();
  }

  /**
   * Returns what applyDifference needs to turn current into previous. Previous-only and changed
   * entries keep their previous status, unchanged entries are dropped, and current-only entries
   * get a zero marker. Example: current {A:5, B:3} and previous {B:4, C:2} give {A:0, B:4, C:2}.
   */
  private Map<ItemId, ItemStatus> calcDifference(
      Map<ItemId, ItemStatus> current,
      Map<ItemId, ItemStatus> fullPrevious)
  {
    Map<ItemId, ItemStatus> previous = new HashMap<ItemId, ItemStatus>(fullPrevious);

    Iterator<Map.Entry<ItemId, ItemStatus>> it = current.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<ItemId, ItemStatus> entry = it.next();
      ItemId     itemId      = entry.getKey();
      ItemStatus itemStatus  = entry.getValue();
      ItemStatus pStatus     = previous.get(itemId);

      if (pStatus != null)
      {
        // the Item already exists. Check if the status is the same
        if (itemStatus.equals(pStatus))
        {
          // the item in the same state, delete entry
          previous.remove(itemId);
        }
      }
      else
      {
        // Sequence 0 tells applyDifference to remove this item, because it did not exist in the
        // previous state.
        previous.put(itemId, new ItemStatus(0, 0));
      }
    }
    return previous;
  }

  /**
   * The four-byte form is big-endian through readInt. The three-byte form is low byte first,
   * matching writePacked, and yields 0 to 0xFFFFFF with no sign extension.
   */
  private int readInt(ByteBuf byteArray, final int isFourBytes)
  {
    if (isFourBytes != 0)
    {
      return byteArray.readInt();
    }
    else
    {
      return (byteArray.readUnsignedByte() & 0xFF) |
             ((byteArray.readUnsignedByte() & 0xFF) << 8) |
             ((byteArray.readUnsignedByte() & 0xFF) << 16);
    }
  }

  /**
   * Records come in pairs sharing one header byte, so a header is read only before every odd
   * record. The second record of a pair uses the four bits left after the first record's shifts.
   * Example: header 0x12 gives record one a 3-byte id and a 4-byte mountpoint, and record two a
   * 4-byte id with 3 bytes for everything else. Data that ends mid-record makes a read throw.
   */
  @VisibleForTesting
  public Map<ItemId, ItemStatus> decodeItems(String encoded) throws UnableToDecodeSyncState
  {
    ByteBuf     byteBuffer = null;
    try
    {
      final byte[] rawBytes = FastBase64.decode(encoded.getBytes());
      byteBuffer = Unpooled.wrappedBuffer(rawBytes);
      Map<ItemId, ItemStatus> map = new HashMap<ItemId, ItemStatus>(4096);

      int  head = 0;
      int  item_id;
      int  item_mountpoint;
      int  item_sequence;
      long item_date;
      // Toggles each record so that the header byte is consumed once per pair.
      boolean firstByte = true;

      while (byteBuffer.isReadable())
      {
        if (firstByte)
        {
          head = byteBuffer.readUnsignedByte();
          firstByte = false;
        }
        else
        {
          firstByte = true;
        }

        item_id = readInt(byteBuffer, head & 0x01);
        head >>= 1;

        item_mountpoint = readInt(byteBuffer, head & 0x01);
        head >>= 1;

        item_sequence = readInt(byteBuffer, head & 0x01);
        head >>= 1;

        // Dates are stored in whole seconds; multiplying restores milliseconds, so any sub-second
        // part dropped by encodeItems stays lost.
        item_date = readInt(byteBuffer, head & 0x01) * 1000L;
        head >>= 1;

        map.put(new ItemId(item_id, item_mountpoint), new ItemStatus(item_sequence, item_date));
      }

      return map;
    }
    finally
    {
      // Released in finally so the wrapped buffer is freed even when a truncated blob makes a read
      // fail.
      if (byteBuffer != null)
      {
        byteBuffer.release();
      }
    }
  }

  /*
   * Returns 1 when any of the top 8 bits is set (value needs four bytes),
   * 0 when it fits in three bytes
   */
  private int useFourBytes(int x)
  {
    // The loop tests bits 31 down to 24 by shifting left. For example, 0x01000000 is caught on the
    // eighth pass and returns 1, while 0x00FFFFFF returns 0. Any negative value returns 1 on the
    // first pass.
    final int topBit = 0x80000000;
    for (int n = 0; n < 8; ++n)
    {
      if ((x & topBit) != 0)
      {
        return 1;
      }

      x <<= 1;
    }

    return 0;
  }

  /**
   * The three-byte form writes the low byte first and drops the top byte, which useFourBytes has
   * confirmed is zero. The four-byte form is big-endian.
   */
  private void writePacked(ByteBuf byteBuffer, int x, final int len)
  {
    if (len != 0)
    {
      byteBuffer.writeInt(x);
    }
    else
    {
      byteBuffer.writeByte((byte) x);
      byteBuffer.writeByte((byte) (x >> 8));
      byteBuffer.writeByte((byte) (x >> 16));
    }
  }

  /**
   * Used for a trailing unpaired record; only the low four header bits are set. The decoder reads
   * this header as the start of a pair and stops when the buffer runs out.
   */
  private void writeFourInteger(
      ByteBuf byteBuffer,
      final int x1,
      final int x2,
      final int x3,
      final int x4
  )
  {
    final int len1 = useFourBytes(x1);
    final int len2 = useFourBytes(x2);
    final int len3 = useFourBytes(x3);
    final int len4 = useFourBytes(x4);
    final int head = (len1 << 0) | (len2 << 1) | (len3 << 2) | (len4 << 3);

    byteBuffer.writeByte(head);
    writePacked(byteBuffer, x1, len1);
    writePacked(byteBuffer, x2, len2);
    writePacked(byteBuffer, x3, len3);
    writePacked(byteBuffer, x4, len4);
  }

  private void writeEightInteger(
      ByteBuf byteBuffer,
      final int x1,
      final int x2,
      final int x3,
      final int x4,
      final int x5,
      final int x6,
      final int x7,
      final int x8
  )
  {
    final int len1 = useFourBytes(x1);
    final int len2 = useFourBytes(x2);
    final int len3 = useFourBytes(x3);
    final int len4 = useFourBytes(x4);
    final int len5 = useFourBytes(x5);
    final int len6 = useFourBytes(x6);
    final int len7 = useFourBytes(x7);
    final int len8 = useFourBytes(x8);

    // Bit n marks int n+1: bits 0-3 cover the first record and bits 4-7 the second, in the order
    // the decoder shifts them out.
    final int head = (len1 << 0) | (len2 << 1) | (len3 << 2) | (len4 << 3) | (len5 << 4) | (len6 << 5) | (len7 << 6) | (len8 << 7);

    byteBuffer.writeByte(head);
    writePacked(byteBuffer, x1, len1);
    writePacked(byteBuffer, x2, len2);
    writePacked(byteBuffer, x3, len3);
    writePacked(byteBuffer, x4, len4);
    writePacked(byteBuffer, x5, len5);
    writePacked(byteBuffer, x6, len6);
    writePacked(byteBuffer, x7, len7);
    writePacked(byteBuffer, x8, len8);
  }

  @VisibleForTesting
  public String encodeItems(Map<ItemId, ItemStatus> itemsMap)
  {
    // A heap buffer, so array() below is available. It is sized at 16 bytes per record and grows
    // if the pair headers push past that.
    ByteBuf byteBuffer = Unpooled.buffer(itemsMap.size() * 16);
    try
    {
      Iterator<Map.Entry<ItemId, ItemStatus>> it = itemsMap.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<ItemId, ItemStatus> entry = it.next();
        ItemId itemId1       = entry.getKey();
        int    itemSequence1 = entry.getValue().sequence;
        // Milliseconds become seconds, truncated, so the value fits the int slots read back by
        // decodeItems.
        int    itemDate1     = (int) (entry.getValue().date / 1000);
        // Items without a mountpoint are written with mountpoint 0.
        int    mountPoint1   = itemId1.hasMountpoint() ? itemId1.getMountpointId() : 0;

        // Entries are consumed two at a time to share one header byte. An odd count ends with one
        // four-int group, and an empty map writes no bytes.
        if (it.hasNext())
        {
          entry = it.next();
          ItemId itemId2       = entry.getKey();
          int    itemSequence2 = entry.getValue().sequence;
          int    itemDate2     = (int) (entry.getValue().date / 1000);
          int    mountPoint2   = itemId2.hasMountpoint() ? itemId2.getMountpointId() : 0;
          writeEightInteger(byteBuffer, itemId1.getItemId(), mountPoint1, itemSequence1, itemDate1,
                            itemId2.getItemId(), mountPoint2, itemSequence2, itemDate2);
        }
        else
        {
          writeFourInteger(byteBuffer, itemId1.getItemId(), mountPoint1, itemSequence1, itemDate1);
        }
      }
      // Only bytes up to writerIndex are encoded, because the backing array can be longer than the
      // data written.
      return FastBase64.encodeToString(byteBuffer.array(), byteBuffer.writerIndex(), false);
    }
    finally
    {
      byteBuffer.release();
    }
  }

  /**
   * Each string goes through ItemId.fromString; duplicates collapse in the set.
   */
  private Set<ItemId> decodeItemIdJSONArray(JSONArray itemIdArray)
  {
    Set<ItemId> itemIdSet = new HashSet<ItemId>();
    for (int i = 0; i < itemIdArray.size(); i++)
    {
      itemIdSet.add(ItemId.fromString(itemIdArray.getString(i)));
    }
    return itemIdSet;
  }
}
