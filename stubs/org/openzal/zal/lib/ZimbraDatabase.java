// Stand-in for the host mail server's API (org.openzal.zal): the host's database: schema, table names, helpers.
package org.openzal.zal.lib;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout: database "zimbra" holds the mailbox list (mailbox), per-mailbox metadata sections
 * (mailbox_metadata), the mobile devices (mobile_devices) and the old IM rosters (jiveRoster,
 * jiveRosterGroups) and the volumes (volume, current_volumes). Items live in the databases "mboxgroupN" (N = getMailboxGroupId(mailbox id)):
 * mail_item, mail_item_dumpster, revision, revision_dumpster, tombstone.
 * From version 8 the blob's volume is in the column "locator" and tags in "tag_names" (plus "uuid");
 * before it, "volume_id" and "tags" (bitmask). StoreManagerConst.getVolumeField() names the volume column.
 */
public class ZimbraDatabase
{
  public static final String ZIMBRA_DB = "zimbra";
  public static final String IN_THIS_MAILBOX_AND = "mailbox_id = ? AND ";
  public static final int MAILBOX_GROUPS = 100;

  private static final Object sSynchronizer = new Object();
  private static final Object sMailboxSynchronizer = new Object();
  private static final Map<Integer, Object> sMailboxLocks = new HashMap<Integer, Object>();
  private static final Set<Integer> sCreatedGroups = new HashSet<Integer>();

  public interface ConnectionProvider
  {
    Connection getConnection();
  }

  // ---- schema ----

  private static String itemColumns()
  {
    return "mailbox_id INT UNSIGNED NOT NULL, " +
      "id INT UNSIGNED NOT NULL, " +
      "type TINYINT NOT NULL, " +
      "parent_id INT UNSIGNED, " +
      "folder_id INT UNSIGNED, " +
      "index_id INT UNSIGNED, " +
      "imap_id INT UNSIGNED, " +
      "date INT UNSIGNED NOT NULL, " +
      "size BIGINT UNSIGNED NOT NULL DEFAULT 0, " +
      volumeColumn() +
      "blob_digest VARCHAR(44) BINARY, " +
      "unread INT UNSIGNED, " +
      "flags INT NOT NULL DEFAULT 0, " +
      tagColumns() +
      "subject TEXT, " +
      "name VARCHAR(255), " +
      "metadata MEDIUMTEXT, " +
      "mod_metadata INT UNSIGNED NOT NULL, " +
      "change_date INT UNSIGNED, " +
      "mod_content INT UNSIGNED NOT NULL, " +
      (isV8() ? "uuid VARCHAR(127), " : "") +
      "PRIMARY KEY (mailbox_id, id), " +
      "INDEX i_folder_id (mailbox_id, folder_id), " +
      "INDEX i_mod_metadata (mailbox_id, mod_metadata)";
  }

  private static String revisionColumns()
  {
    return "mailbox_id INT UNSIGNED NOT NULL, " +
      "item_id INT UNSIGNED NOT NULL, " +
      "version INT UNSIGNED NOT NULL, " +
      "date INT UNSIGNED NOT NULL, " +
      "size BIGINT UNSIGNED NOT NULL DEFAULT 0, " +
      volumeColumn() +
      "blob_digest VARCHAR(44) BINARY, " +
      "name VARCHAR(255), " +
      "metadata MEDIUMTEXT, " +
      "mod_metadata INT UNSIGNED NOT NULL, " +
      "change_date INT UNSIGNED, " +
      "mod_content INT UNSIGNED NOT NULL, " +
      "PRIMARY KEY (mailbox_id, item_id, version)";
  }

  private static boolean isV8()
  {
    return ZimbraVersion.current.isAtLeast(8);
  }

  private static String volumeColumn()
  {
    return isV8() ? "locator VARCHAR(1024), " : "volume_id TINYINT UNSIGNED, ";
  }

  private static String tagColumns()
  {
    return isV8() ? "tag_names TEXT, " : "tags BIGINT NOT NULL DEFAULT 0, ";
  }

  /**
   * Creates (if missing) the "zimbra" database, its tables and the group databases of the mailboxes
   * already listed in zimbra.mailbox.
   */
  public static void ensureSchema(@NotNull java.sql.Connection connection) throws SQLException
  {
    // A real host's installer creates the zimbra database and every mboxgroup database; this stub
    // creates them itself, here and in ensureMailboxGroup, and only when they are missing.
    Statement stmt = connection.createStatement();
    try
    {
      stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS " + ZIMBRA_DB + " DEFAULT CHARACTER SET utf8mb4");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.mailbox (" +
        "id INT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY, " +
        "group_id INT UNSIGNED NOT NULL, " +
        "account_id VARCHAR(127) NOT NULL, " +
        "item_id_checkpoint INT UNSIGNED NOT NULL DEFAULT 0, " +
        "change_checkpoint INT UNSIGNED NOT NULL DEFAULT 0, " +
        "UNIQUE INDEX i_account_id (account_id))");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.mailbox_metadata (" +
        "mailbox_id INT UNSIGNED NOT NULL, " +
        "section VARCHAR(64) NOT NULL, " +
        "metadata MEDIUMTEXT, " +
        "PRIMARY KEY (mailbox_id, section))");
      // SELECT * is read by position: the first 14 columns keep this order.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.mobile_devices (" +
        "mailbox_id INT UNSIGNED NOT NULL, " +
        "device_id VARCHAR(64) NOT NULL, " +
        "device_type VARCHAR(64) NOT NULL, " +
        "user_agent VARCHAR(64), " +
        "protocol_version VARCHAR(64), " +
        "provisionable BOOLEAN NOT NULL DEFAULT 0, " +
        "status TINYINT UNSIGNED NOT NULL DEFAULT 0, " +
        "policy_key INT UNSIGNED, " +
        "recovery_password VARCHAR(64), " +
        "first_req_received INT UNSIGNED NOT NULL, " +
        "last_policy_update INT UNSIGNED, " +
        "remote_wipe_req INT UNSIGNED, " +
        "remote_wipe_ack INT UNSIGNED, " +
        "policy_values VARCHAR(512), " +
        "approved_appl_list TEXT, " +
        "unapproved_appl_list TEXT, " +
        "model VARCHAR(64), " +
        "imei VARCHAR(64), " +
        "friendly_name VARCHAR(512), " +
        "os VARCHAR(64), " +
        "os_language VARCHAR(64), " +
        "phone_number VARCHAR(64), " +
        "PRIMARY KEY (mailbox_id, device_id))");
      // The stand-in's own volume list (VolumeManager).
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.volume (" +
        "id SMALLINT NOT NULL PRIMARY KEY, " +
        "type SMALLINT NOT NULL, " +
        "name VARCHAR(255) NOT NULL, " +
        "path TEXT NOT NULL, " +
        "mailbox_bits SMALLINT NOT NULL, " +
        "mailbox_group_bits SMALLINT NOT NULL, " +
        "file_bits SMALLINT NOT NULL, " +
        "file_group_bits SMALLINT NOT NULL, " +
        "compress_blobs BOOLEAN NOT NULL, " +
        "compression_threshold BIGINT NOT NULL)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.current_volumes (" +
        "message_volume_id SMALLINT NOT NULL, " +
        "secondary_message_volume_id SMALLINT, " +
        "index_volume_id SMALLINT NOT NULL)");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.jiveRoster (" +
        "rosterID BIGINT NOT NULL PRIMARY KEY, " +
        "username VARCHAR(64) NOT NULL, " +
        "jid VARCHAR(1024) NOT NULL, " +
        "sub TINYINT NOT NULL, " +
        "nick VARCHAR(255))");
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS zimbra.jiveRosterGroups (" +
        "rosterID BIGINT NOT NULL, " +
        "groupName VARCHAR(255) NOT NULL)");
    }
    finally
    {
      stmt.close();
    }

    List<Integer> groups = new ArrayList<Integer>();
    PreparedStatement select = connection.prepareStatement("SELECT DISTINCT group_id FROM zimbra.mailbox");
    try
    {
      ResultSet rs = select.executeQuery();
      while (rs.next())
      {
        groups.add(rs.getInt(1));
      }
      rs.close();
    }
    finally
    {
      select.close();
    }
    for (int group : groups)
    {
      ensureMailboxGroup(connection, group);
    }
  }

  /**
   * Creates (if missing) the database mboxgroupN with its item, revision and tombstone tables.
   */
  public static void ensureMailboxGroup(@NotNull java.sql.Connection connection, int groupId) throws SQLException
  {
    synchronized (sCreatedGroups)
    {
      if (sCreatedGroups.contains(groupId))
      {
        return;
      }
      String db = getMailboxGroupDatabase(groupId);
      Statement stmt = connection.createStatement();
      try
      {
        stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS " + db + " DEFAULT CHARACTER SET utf8mb4");
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + db + ".mail_item (" + itemColumns() + ")");
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + db + ".mail_item_dumpster (" + itemColumns() + ")");
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + db + ".revision (" + revisionColumns() + ")");
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + db + ".revision_dumpster (" + revisionColumns() + ")");
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + db + ".tombstone (" +
          "mailbox_id INT UNSIGNED NOT NULL, " +
          "sequence INT UNSIGNED NOT NULL, " +
          "date INT UNSIGNED NOT NULL, " +
          "type TINYINT, " +
          "ids TEXT, " +
          "INDEX i_sequence (mailbox_id, sequence))");
      }
      finally
      {
        stmt.close();
      }
      sCreatedGroups.add(groupId);
    }
  }

  public static int getMailboxGroupId(int mailboxId)
  {
    return ((mailboxId - 1) % MAILBOX_GROUPS) + 1;
  }

  @NotNull
  public static String getMailboxGroupDatabase(int groupId)
  {
    return "mboxgroup" + groupId;
  }

  // ---- table names ----

  @NotNull
  public static String getItemTableName(@NotNull Mailbox mailbox)
  {
    return getItemTableName(mailbox, false);
  }

  @NotNull
  public static String getItemTableName(@NotNull Mailbox mailbox, boolean dumpster)
  {
    return groupDatabase(mailbox) + (dumpster ? ".mail_item_dumpster" : ".mail_item");
  }

  @NotNull
  public static String getRevisionTableName(@NotNull Mailbox mailbox, boolean dumpster)
  {
    return groupDatabase(mailbox) + (dumpster ? ".revision_dumpster" : ".revision");
  }

  @NotNull
  public static String getTombstoneTable(@NotNull Mailbox mailbox)
  {
    return groupDatabase(mailbox) + ".tombstone";
  }

  private static String groupDatabase(Mailbox mailbox)
  {
    return getMailboxGroupDatabase(getMailboxGroupId(mailbox.getId()));
  }

  // ---- connections and locks ----

  @NotNull
  public static Connection getConnectionLegacy()
  {
    return new ZimbraConnectionProvider().getConnection();
  }

  @NotNull
  public static Connection legacyGetConnection()
  {
    return getConnectionLegacy();
  }

  @NotNull
  public static Object getSynchronizer()
  {
    return sSynchronizer;
  }

  @NotNull
  public static Object getMailboxSynchronizer()
  {
    return sMailboxSynchronizer;
  }

  @NotNull
  public static Object getSynchronizer(@NotNull Mailbox mailbox)
  {
    synchronized (sMailboxLocks)
    {
      Object lock = sMailboxLocks.get(mailbox.getId());
      if (lock == null)
      {
        lock = new Object();
        sMailboxLocks.put(mailbox.getId(), lock);
      }
      return lock;
    }
  }

  // ---- statement helpers ----

  /**
   * "(?, ?, ?)" with one placeholder per element.
   */
  @NotNull
  public static String suitableNumberOfVariables(@NotNull Collection<?> values)
  {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < values.size(); i++)
    {
      sb.append(i == 0 ? "?" : ", ?");
    }
    return sb.append(')').toString();
  }

  /**
   * Binds the mailbox id at position pos and returns the next position.
   */
  public static int setMailboxId(@NotNull PreparedStatement stmt, @NotNull Mailbox mailbox, int pos)
  {
    try
    {
      stmt.setInt(pos, mailbox.getId());
      return pos + 1;
    }
    catch (SQLException e)
    {
      throw new ZimbraException("cannot bind mailbox id: " + e.getMessage(), e);
    }
  }

  @NotNull
  public static Set<String> listAccountIds(@NotNull Connection connection)
  {
    Set<String> ids = new HashSet<String>();
    try
    {
      PreparedStatement stmt = connection.prepareStatement("SELECT account_id FROM zimbra.mailbox");
      try
      {
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          ids.add(rs.getString(1));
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
      throw new ZimbraException("cannot list the accounts' mailboxes: " + e.getMessage(), e);
    }
    return ids;
  }

  public static void closeStatement(PreparedStatement stmt)
  {
    if (stmt == null)
    {
      return;
    }
    try
    {
      stmt.close();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("cannot close statement: " + e.getMessage(), e);
    }
  }

  public static void quietCloseStatement(PreparedStatement stmt)
  {
    try
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    catch (SQLException ignored)
    {
    }
  }

  public static void closeResults(ResultSet rs)
  {
    if (rs == null)
    {
      return;
    }
    try
    {
      rs.close();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("cannot close results: " + e.getMessage(), e);
    }
  }
}
