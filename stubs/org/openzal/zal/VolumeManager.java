// Stand-in for the host mail server's API (org.openzal.zal): the host's volumes, kept in zimbra.volume / zimbra.current_volumes.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.VolumeServiceException;
import org.openzal.zal.exceptions.ZimbraException;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All instances share the same volumes. On first use they are loaded from the database; with no
 * volume there the host's defaults are created: message volume "message1" at /opt/zimbra/store and
 * index volume "index1" at /opt/zimbra/index. Without a database the volumes live in memory only.
 */
public class VolumeManager
{
  public static final String DEFAULT_MESSAGE_PATH = "/opt/zimbra/store";
  public static final String DEFAULT_INDEX_PATH = "/opt/zimbra/index";

  private static final Object                   sLock = new Object();
  private static final Map<Short, StoreVolume>  sVolumes = new TreeMap<Short, StoreVolume>();
  private static short   sCurrentMessage = -1;
  private static short   sCurrentSecondary = -1;
  private static short   sCurrentIndex = -1;
  private static boolean sLoaded = false;
  private static boolean sPersistent = false;

  public VolumeManager()
  {
  }

  // ---- lookups ----

  @NotNull
  public List<StoreVolume> getAll()
  {
    return all();
  }

  @NotNull
  static List<StoreVolume> all()
  {
    synchronized (sLock)
    {
      load();
      return new ArrayList<StoreVolume>(sVolumes.values());
    }
  }

  @NotNull
  static List<StoreVolume> byType(short type)
  {
    List<StoreVolume> list = new ArrayList<StoreVolume>();
    for (StoreVolume volume : all())
    {
      if (volume.getType() == type)
      {
        list.add(volume);
      }
    }
    return list;
  }

  @NotNull
  public StoreVolume getById(String id)
  {
    synchronized (sLock)
    {
      load();
      StoreVolume volume = find(id);
      if (volume == null)
      {
        throw new VolumeServiceException("no such volume: " + id);
      }
      return volume;
    }
  }

  public boolean isValidVolume(String id)
  {
    synchronized (sLock)
    {
      load();
      return find(id) != null;
    }
  }

  @Nullable
  public StoreVolume getVolumeByName(String name)
  {
    for (StoreVolume volume : all())
    {
      if (volume.getName().equals(name))
      {
        return volume;
      }
    }
    return null;
  }

  @Nullable
  public StoreVolume getCurrentMessageVolume()
  {
    synchronized (sLock)
    {
      load();
      return sVolumes.get(sCurrentMessage);
    }
  }

  @Nullable
  public StoreVolume getCurrentSecondaryMessageVolume()
  {
    synchronized (sLock)
    {
      load();
      return sVolumes.get(sCurrentSecondary);
    }
  }

  public boolean hasSecondaryMessageVolume()
  {
    return getCurrentSecondaryMessageVolume() != null;
  }

  @Nullable
  public StoreVolume getCurrentIndex()
  {
    synchronized (sLock)
    {
      load();
      return sVolumes.get(sCurrentIndex);
    }
  }

  // ---- changes ----

  /**
   * id -1 picks the next free id. Absolute paths are created when missing.
   */
  @NotNull
  public StoreVolume create(short id, short type, String name, String path, boolean compressBlobs, long compressionThreshold)
  {
    synchronized (sLock)
    {
      load();
      checkType(type);
      if (name == null || name.isEmpty() || path == null || path.isEmpty())
      {
        throw new VolumeServiceException("volume name and path are required");
      }
      if (getVolumeByName(name) != null)
      {
        throw new VolumeServiceException("volume name already in use: " + name);
      }
      if (id < 0)
      {
        id = 1;
        while (sVolumes.containsKey(id))
        {
          id++;
        }
      }
      else if (sVolumes.containsKey(id))
      {
        throw new VolumeServiceException("volume id already in use: " + id);
      }
      StoreVolume volume = new StoreVolume(id, type, name, path, compressBlobs, compressionThreshold,
        StoreVolume.DEFAULT_MBOX_BITS, StoreVolume.DEFAULT_MBOX_GROUP_BITS,
        StoreVolume.DEFAULT_FILE_BITS, StoreVolume.DEFAULT_FILE_GROUP_BITS);
      makeDirectory(path);
      sVolumes.put(id, volume);
      save();
      return volume;
    }
  }

  @NotNull
  public StoreVolume update(String id, short type, String name, String path, boolean compressBlobs, long compressionThreshold)
  {
    synchronized (sLock)
    {
      StoreVolume old = getById(id);
      checkType(type);
      StoreVolume sameName = getVolumeByName(name);
      if (sameName != null && sameName.getShortId() != old.getShortId())
      {
        throw new VolumeServiceException("volume name already in use: " + name);
      }
      if (type != old.getType() && isCurrent(old.getShortId()))
      {
        throw new VolumeServiceException("cannot change the type of a current volume: " + id);
      }
      StoreVolume volume = new StoreVolume(old.getShortId(), type, name, path, compressBlobs, compressionThreshold,
        old.getMboxBits(), old.getMboxGroupBits(), old.getFileBits(), old.getFileGroupBits());
      makeDirectory(path);
      sVolumes.put(volume.getShortId(), volume);
      save();
      return volume;
    }
  }

  /**
   * False when the volume does not exist or is a current volume.
   */
  public boolean delete(String id)
  {
    synchronized (sLock)
    {
      load();
      StoreVolume volume = find(id);
      if (volume == null || isCurrent(volume.getShortId()))
      {
        return false;
      }
      sVolumes.remove(volume.getShortId());
      save();
      return true;
    }
  }

  public void setCurrentVolume(short type, short id)
  {
    synchronized (sLock)
    {
      StoreVolume volume = getById(String.valueOf(id));
      if (volume.getType() != type)
      {
        throw new VolumeServiceException("volume " + id + " is not of type " + type);
      }
      switch (type)
      {
        case StoreVolume.TYPE_MESSAGE:
          sCurrentMessage = id;
          break;
        case StoreVolume.TYPE_MESSAGE_SECONDARY:
          sCurrentSecondary = id;
          break;
        case StoreVolume.TYPE_INDEX:
          sCurrentIndex = id;
          break;
        default:
          checkType(type);
      }
      save();
    }
  }

  public void setCurrentSecondaryVolume(String id)
  {
    setCurrentVolume(StoreVolume.TYPE_MESSAGE_SECONDARY, getById(id).getShortId());
  }

  static void setDefaultBits(short id)
  {
    synchronized (sLock)
    {
      StoreVolume old = new VolumeManager().getById(String.valueOf(id));
      sVolumes.put(id, new StoreVolume(id, old.getType(), old.getName(), old.getRootPath(), old.getCompressBlobs(),
        old.getCompressionThreshold(), StoreVolume.DEFAULT_MBOX_BITS, StoreVolume.DEFAULT_MBOX_GROUP_BITS,
        StoreVolume.DEFAULT_FILE_BITS, StoreVolume.DEFAULT_FILE_GROUP_BITS));
      save();
    }
  }

  // ---- internals ----

  @Nullable
  private static StoreVolume find(String id)
  {
    try
    {
      return sVolumes.get(Short.parseShort(id));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  private static boolean isCurrent(short id)
  {
    return id == sCurrentMessage || id == sCurrentSecondary || id == sCurrentIndex;
  }

  private static void checkType(short type)
  {
    if (type != StoreVolume.TYPE_MESSAGE && type != StoreVolume.TYPE_MESSAGE_SECONDARY && type != StoreVolume.TYPE_INDEX)
    {
      throw new VolumeServiceException("invalid volume type: " + type);
    }
  }

  private static void makeDirectory(String path)
  {
    File dir = new File(path);
    if (dir.isAbsolute() && !dir.isDirectory() && !dir.mkdirs())
    {
      throw new VolumeServiceException("cannot create the volume directory " + path);
    }
  }

  /**
   * This stub reads and writes the zimbra.volume tables itself, and creates default volumes when
   * there are none; the real VolumeManager hands these calls to the host server's own volume
   * manager.
   */
  private static void load()
  {
    if (sLoaded)
    {
      return;
    }
    sLoaded = true;
    try
    {
      Connection connection = new ZimbraConnectionProvider().getConnection();
      try
      {
        PreparedStatement stmt = connection.prepareStatement(
          "SELECT id, type, name, path, mailbox_bits, mailbox_group_bits, file_bits, file_group_bits, " +
            "compress_blobs, compression_threshold FROM zimbra.volume");
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          StoreVolume volume = new StoreVolume(rs.getShort(1), rs.getShort(2), rs.getString(3), rs.getString(4),
            rs.getBoolean(9), rs.getLong(10), rs.getShort(5), rs.getShort(6), rs.getShort(7), rs.getShort(8));
          sVolumes.put(volume.getShortId(), volume);
        }
        rs.close();
        stmt.close();
        stmt = connection.prepareStatement(
          "SELECT message_volume_id, secondary_message_volume_id, index_volume_id FROM zimbra.current_volumes");
        rs = stmt.executeQuery();
        if (rs.next())
        {
          sCurrentMessage = rs.getShort(1);
          short secondary = rs.getShort(2);
          sCurrentSecondary = rs.wasNull() ? -1 : secondary;
          sCurrentIndex = rs.getShort(3);
        }
        rs.close();
        stmt.close();
      }
      finally
      {
        connection.close();
      }
      sPersistent = true;
    }
    catch (SQLException e)
    {
      System.err.println("volumes kept in memory only: " + e.getMessage());
    }
    catch (ZimbraException e)
    {
      System.err.println("volumes kept in memory only: " + e.getMessage());
    }
    if (sVolumes.isEmpty())
    {
      short message = 1;
      short index = 2;
      sVolumes.put(message, new StoreVolume(message, StoreVolume.TYPE_MESSAGE, "message1", DEFAULT_MESSAGE_PATH, false, 4096,
        StoreVolume.DEFAULT_MBOX_BITS, StoreVolume.DEFAULT_MBOX_GROUP_BITS, StoreVolume.DEFAULT_FILE_BITS, StoreVolume.DEFAULT_FILE_GROUP_BITS));
      sVolumes.put(index, new StoreVolume(index, StoreVolume.TYPE_INDEX, "index1", DEFAULT_INDEX_PATH, false, 4096,
        StoreVolume.DEFAULT_MBOX_BITS, StoreVolume.DEFAULT_MBOX_GROUP_BITS, StoreVolume.DEFAULT_FILE_BITS, StoreVolume.DEFAULT_FILE_GROUP_BITS));
      sCurrentMessage = message;
      sCurrentSecondary = -1;
      sCurrentIndex = index;
      makeDirectory(DEFAULT_MESSAGE_PATH);
      makeDirectory(DEFAULT_INDEX_PATH);
      save();
    }
  }

  private static void save()
  {
    if (!sPersistent)
    {
      return;
    }
    Connection connection = new ZimbraConnectionProvider().getConnection();
    try
    {
      PreparedStatement stmt = connection.prepareStatement("DELETE FROM zimbra.volume");
      stmt.executeUpdate();
      stmt.close();
      stmt = connection.prepareStatement("INSERT INTO zimbra.volume (id, type, name, path, mailbox_bits, " +
        "mailbox_group_bits, file_bits, file_group_bits, compress_blobs, compression_threshold) VALUES (?,?,?,?,?,?,?,?,?,?)");
      for (StoreVolume volume : sVolumes.values())
      {
        stmt.setShort(1, volume.getShortId());
        stmt.setShort(2, volume.getType());
        stmt.setString(3, volume.getName());
        stmt.setString(4, volume.getRootPath());
        stmt.setShort(5, volume.getMboxBits());
        stmt.setShort(6, volume.getMboxGroupBits());
        stmt.setShort(7, volume.getFileBits());
        stmt.setShort(8, volume.getFileGroupBits());
        stmt.setBoolean(9, volume.getCompressBlobs());
        stmt.setLong(10, volume.getCompressionThreshold());
        stmt.executeUpdate();
      }
      stmt.close();
      stmt = connection.prepareStatement("DELETE FROM zimbra.current_volumes");
      stmt.executeUpdate();
      stmt.close();
      stmt = connection.prepareStatement("INSERT INTO zimbra.current_volumes " +
        "(message_volume_id, secondary_message_volume_id, index_volume_id) VALUES (?,?,?)");
      stmt.setShort(1, sCurrentMessage);
      if (sCurrentSecondary < 0)
      {
        stmt.setNull(2, java.sql.Types.SMALLINT);
      }
      else
      {
        stmt.setShort(2, sCurrentSecondary);
      }
      stmt.setShort(3, sCurrentIndex);
      stmt.executeUpdate();
      stmt.close();
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new VolumeServiceException("cannot save the volumes: " + e.getMessage(), e);
    }
    finally
    {
      connection.close();
    }
  }
}
