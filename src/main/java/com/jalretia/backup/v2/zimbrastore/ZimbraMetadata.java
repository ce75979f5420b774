/*
 * Holds one item's metadata as a key-to-value map and turns it back into an encoded string with
 * encode. The map is built in one of three ways: by decoding an encoded string, from a caller's
 * map, or empty. Setters write values under short keys. The strip methods delete keys in place,
 * some of them inside the nested encoded string kept under "meta", and return this so calls can be
 * chained before encode. All methods share the one mutable map, so a strip cannot be undone on the
 * same instance.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.jalretia.lib.ContainerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Wrapper around the attribute map of an encoded Zimbra item metadata.
 */
public class ZimbraMetadata
{
  /**
   * The only state. The attrsMap constructor keeps the caller's map object itself, so changes made
   * here are visible to the caller.
   */
  private final Map<String, Object> mZimbraAttrsMap;
  private static final int FIXED_METADATA_VERSION = 10;

  /**
   * Short keys as they appear in the encoded map; the strip methods also use literal keys such as
   * "pfid", "tzm", "ais" and "c".
   */
  public static final String UNXT                = "unxt";
  public static final String MSEQ                = "mseq";
  public static final String ID                  = "id";
  public static final String TYPE                = "tp";
  public static final String PARENT_ID           = "pid";
  public static final String FOLDER_ID           = "fid";
  public static final String INDEX_ID            = "idx";
  public static final String IMAP_ID             = "imap";
  public static final String LOCATOR             = "loc";
  public static final String BLOB_DIGEST         = "dgst";
  public static final String DATE                = "dt";
  public static final String SIZE                = "sz";
  public static final String UNREAD_COUNT        = "uc";
  public static final String FLAGS               = "fg";
  public static final String TAGS                = "tg";
  public static final String SUBJECT             = "sbj";
  public static final String NAME                = "nm";
  public static final String METADATA            = "meta";
  public static final String MOD_METADATA        = "modm";
  public static final String MOD_CONTENT         = "modc";
  public static final String DATE_CHANGED        = "dc";
  public static final String METADATA_VERSION    = "v";
  public static final String METADATA_REVISION   = "mdver";
  public static final String USER_AGENT          = "ua";
  public static final String NUM_AT              = "numAt";
  public static final String SYNC_DATE           = "sd";
  public static final String TZID                = "tzid";

  public ZimbraMetadata(String metadata)
  {
    mZimbraAttrsMap = Utils.decode(metadata);
  }

  public ZimbraMetadata()
  {
    mZimbraAttrsMap = new HashMap<>(20);
  }

  public ZimbraMetadata(Map<String, Object> attrsMap)
  {
    // Only the literal key "metadata" is rejected; an entry under METADATA ("meta") is accepted.
    if (attrsMap.containsKey("metadata")) {
      throw new RuntimeException("Invalid metadata map: it cannot contain another metadata.");
    }
    mZimbraAttrsMap = attrsMap;
  }

  public void setId(int id) { mZimbraAttrsMap.put(ID, id); }

  public void setType(byte type)
  {
    mZimbraAttrsMap.put(TYPE, type);
  }

  public void setParentId(int parentId) { mZimbraAttrsMap.put(PARENT_ID,parentId); }

  public void setFolderId(int folderId) { mZimbraAttrsMap.put(FOLDER_ID, folderId); }

  public void setIndexId(int indexId) { mZimbraAttrsMap.put(INDEX_ID, indexId); }

  public void setImapId(int imapId) { mZimbraAttrsMap.put(IMAP_ID, imapId); }

  public void setLocator(String locator) { mZimbraAttrsMap.put(LOCATOR, locator); }

  public void setBlobDigest(String digest)  { mZimbraAttrsMap.put(BLOB_DIGEST, digest); }

  public void setDate(long date)
  {
    // Stored in seconds, and integer division truncates, so 5999 ms becomes 5.
    mZimbraAttrsMap.put(DATE, date / 1000);
  }

  public void setSize(long size)  { mZimbraAttrsMap.put(SIZE, size); }

  public void setUnreadCount(int unreadCount)  { mZimbraAttrsMap.put(UNREAD_COUNT, unreadCount); }

  public void setFlags(int flags)  { mZimbraAttrsMap.put(FLAGS, flags); }

  public void setTags(String tags)
  {
    // Before Zimbra 8 tags are kept as a number parsed from the string, so "12" becomes 12L and a
    // non-numeric string makes Long.valueOf throw NumberFormatException. From 8 on the string is
    // stored unchanged.
    if(ZimbraVersion.current.lessThan(8))
    {
      mZimbraAttrsMap.put(TAGS, Long.valueOf(tags));
    }
    else
    {
      mZimbraAttrsMap.put(TAGS, tags);
    }
  }

  public void setSubject(String subject)  { mZimbraAttrsMap.put(SUBJECT, subject); }

  public void setName(String name)  { mZimbraAttrsMap.put(NAME, name); }

  public void setMetadata(String metadata)  { mZimbraAttrsMap.put(METADATA, metadata); }

  public void setModMetadata(int modMetadata)  { mZimbraAttrsMap.put(MOD_METADATA, modMetadata); }

  public void setModContent(int modContent)  { mZimbraAttrsMap.put(MOD_CONTENT, modContent); }

  public void setDateChanged(long dateChanged)
  {
    // Same millisecond-to-second truncation as setDate.
    mZimbraAttrsMap.put(DATE_CHANGED, dateChanged / 1000L);
  }

  /**
   * Writes the fixed constant, replacing whatever version value was there.
   */
  public void setMetadataVersion()
  {
    mZimbraAttrsMap.put(METADATA_VERSION,FIXED_METADATA_VERSION);
  }

  public void setMetadataRevision(int revision)
  {
    mZimbraAttrsMap.put(METADATA_REVISION, revision);
  }

  /**
   * Strip methods remove the key if present and return this, so calls chain, e.g.
   * stripIndexId().stripUnreadCount().encode().
   */
  public ZimbraMetadata stripIndexId()
  {
    mZimbraAttrsMap.remove(INDEX_ID);
    return this;
  }

  public ZimbraMetadata stripUnreadCount()
  {
    mZimbraAttrsMap.remove(UNREAD_COUNT);
    return this;
  }

  /**
   * Removes SIZE only at the top level; the "sz" inside the nested meta is removed by
   * stripMetaForComparison.
   */
  public ZimbraMetadata stripFolderSize()
  {
    mZimbraAttrsMap.remove(SIZE);
    return this;
  }

  public ZimbraMetadata stripMeta()
  {
    // A ZimbraException from decode or encode is swallowed, and because the put comes last the
    // stored meta keeps its old value.
    try
    {
      // The nested metadata is itself an encoded string, so it is decoded, edited and encoded
      // again rather than edited in place.
      if(mZimbraAttrsMap.containsKey(METADATA))
      {
        String meta = (String)mZimbraAttrsMap.get(METADATA);
        Map<String, Object> metaAttrs = Utils.decode(meta);
        metaAttrs.remove(METADATA_REVISION);
        metaAttrs.remove(USER_AGENT);
        mZimbraAttrsMap.put(METADATA, Utils.encode(metaAttrs));
      }
    }
    catch (ZimbraException e)
    {
      // ignore
    }
    return this;
  }

  public String encode()
  {
    return Utils.encode(mZimbraAttrsMap);
  }

  public boolean containsIdx()
  {
    return mZimbraAttrsMap.containsKey(INDEX_ID);
  }

  public Map<String, Object> getMap()
  {
    // Returns a shallow copy: adding or removing keys does not affect this object, but nested maps
    // and lists are shared.
    return new HashMap<>(mZimbraAttrsMap);
  }

  /**
   * Resolves a nested map stored under key in one of three forms. An encoded string is decoded,
   * and a map is returned as is. A list yields its first element, or an immutable empty map when
   * the list is empty. A missing key or any other value type throws RuntimeException.
   */
  private Map<String,Object> getMap(Map<String, Object> map, String key)
  {
    if(map.containsKey(key))
    {
      Object object = map.get(key);
      if (object instanceof String)
      {
        return Utils.decode((String)object);
      }
      else if (object instanceof Map)
      {
        return (Map<String, Object>) object;
      }
      else if (object instanceof List)
      {
        List<Map<String, Object>> list = (List<Map<String, Object>>)object;
        if(list.size() > 0)
        {
          return list.get(0);
        }
        else
        {
          return Collections.emptyMap();
        }
      }
    }
    throw new RuntimeException(map + " does not contain " + key);
  }

  public ZimbraMetadata stripMetaForComparison()
  {
    // Top-level keys go first; then, if a meta entry exists, its decoded map is pruned and encoded
    // back into place.
    mZimbraAttrsMap.remove(DATE_CHANGED);
    mZimbraAttrsMap.remove(MOD_METADATA);
    mZimbraAttrsMap.remove("pfid");
    mZimbraAttrsMap.remove(TZID);
    if(mZimbraAttrsMap.containsKey(METADATA))
    {
      String meta = (String)mZimbraAttrsMap.get(METADATA);
      Map<String, Object> metaMap = Utils.decode(meta);
      metaMap.remove("sz");
      metaMap.remove(UNXT);
      metaMap.remove(MSEQ);
      // Drops entries "#0" and "#1" from the meta's own tzm map; the put writes back the same
      // object.
      if (metaMap.containsKey("tzm"))
      {
        Map<String, Object> tzm = (Map<String, Object>)metaMap.get("tzm");
        tzm.remove("#0");
        tzm.remove("#1");
        metaMap.put("tzm", tzm);
      }
      stripUnwantedInvsInMeta(metaMap);
      // Whatever form ais and its inv had, they are written back as encoded strings, so a
      // list-valued ais is reduced to its first element.
      if(metaMap.containsKey("ais"))
      {
        Map<String, Object> ais = getMap(metaMap, "ais");
        if (ais.containsKey("inv"))
        {
          Map<String, Object> inv = getMap(ais, "inv");
          if (inv.containsKey("tzm"))
          {
            Map<String, Object> tzm = (Map<String, Object>) inv.get("tzm");
            // Only TZID is dropped from the first timezone entry of the ais invite; the rest of
            // that entry stays.
            if (tzm.containsKey("#0"))
            {
              Map<String, Object> map0 = (Map<String, Object>) tzm.get("#0");
              map0.remove(TZID);
            }
          }
          ais.put("inv", Utils.encode(inv));
        }
        metaMap.put("ais", Utils.encode(ais));
      }
      // These removals run after the nested rewrites and before meta is encoded again, so they all
      // reach the stored string.
      metaMap.remove(MOD_CONTENT);
      metaMap.remove(SYNC_DATE);
      metaMap.remove(DATE_CHANGED);
      metaMap.remove(METADATA_REVISION);
      metaMap.remove(PARENT_ID);
      metaMap.remove("c");
      mZimbraAttrsMap.put(METADATA, Utils.encode(metaMap));
    }
    return this;
  }

  private void stripUnwantedInvsInMeta(Map<String, Object> map)
  {
    // Walks the numbered invites "inv0", "inv1"... until one is missing
    for(int c = 0; map.containsKey("inv" + c); c++)
    {
      final String key = "inv" + c;
      Map<String, Object> inv = (Map<String, Object>)map.get(key);
      // Each numbered invite loses only its "#0" timezone entry, unlike the meta-level tzm, which
      // also loses "#1". With inv0 and inv2 present, only inv0 is visited.
      if (inv.containsKey("tzm"))
      {
        Map<String, Object> tzm = (Map<String, Object>) inv.get("tzm");
        tzm.remove("#0");
        inv.put("tzm", tzm);
      }
    }
  }

  public ZimbraMetadata stripGalLastSync()
  {
    if (mZimbraAttrsMap.containsKey("datasources"))
    {
      // The value is cast to a list of ContainerImpl. Each datasource's private map is edited in
      // place, so the timestamp attribute also disappears from those shared containers.
      List<ContainerImpl> datasources = (List<ContainerImpl>)mZimbraAttrsMap.get("datasources");
      for (ContainerImpl datasource : datasources) {
        datasource.getPrivateMap().remove(ProvisioningImp.A_zimbraGalLastSuccessfulSyncTimestamp);
      }
    }
    return this;
  }

  public ZimbraMetadata stripTagMeta()
  {
    // Only top-level keys are removed; the nested meta is left untouched.
    mZimbraAttrsMap.remove(SUBJECT);
    mZimbraAttrsMap.remove(MOD_CONTENT);
    mZimbraAttrsMap.remove(PARENT_ID);
    return this;
  }
}
