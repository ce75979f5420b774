// Stand-in for the host mail server's API (org.openzal.zal): finds and creates the mailboxes of local accounts
// (rows of zimbra.mailbox) and tells the registered MailboxManagerListeners about them.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.redolog.RedoLogManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailboxManagerImp implements MailboxManager
{
  private static final Map<Integer, Mailbox> sById = new HashMap<Integer, Mailbox>();
  private static final Map<String, Mailbox> sByAccountId = new HashMap<String, Mailbox>();
  private static final List<MailboxManagerListener> sListeners = new CopyOnWriteArrayList<MailboxManagerListener>();

  public MailboxManagerImp()
  {
  }

  @Override
  public Mailbox getMailboxByAccount(@NotNull Account account)
  {
    return getOrCreate(account, true);
  }

  @Override
  public Mailbox getMailboxByAccountId(@NotNull String accountId)
  {
    Account account = new ProvisioningImp().getAccountById(accountId);
    if (account == null)
    {
      throw new NoSuchAccountException(accountId);
    }
    return getOrCreate(account, true);
  }

  @Override
  public Mailbox getMailboxById(long mailboxId)
  {
    return getById((int) mailboxId);
  }

  @Override
  public int getMailboxCount()
  {
    return getMailboxIds().length;
  }

  @Override
  public Set<Integer> getMailboxGroupSet()
  {
    Set<Integer> groups = new TreeSet<Integer>();
    for (Object[] row : listRows())
    {
      groups.add(ZimbraDatabase.getMailboxGroupId((Integer) row[0]));
    }
    return groups;
  }

  @Override
  public int[] getMailboxIds()
  {
    List<Object[]> rows = listRows();
    int[] ids = new int[rows.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = (Integer) rows.get(i)[0];
    }
    return ids;
  }

  /** Registers the listener and tells it about the mailboxes already loaded. */
  @Override
  public void addListener(@NotNull MailboxManagerListener listener)
  {
    sListeners.add(listener);
    List<Mailbox> loaded;
    synchronized (sById)
    {
      loaded = new ArrayList<Mailbox>(sById.values());
    }
    for (Mailbox mailbox : loaded)
    {
      listener.mailboxAvailable(mailbox);
    }
  }

  @Override
  public void removeListener(@NotNull MailboxManagerListener listener)
  {
    sListeners.remove(listener);
  }

  /**
   * Deletes the mailbox of the account (its rows, config sections and blobs stay to the backup) and tells the
   * listeners.
   */
  public void deleteMailbox(@NotNull String accountId)
  {
    Mailbox mailbox;
    synchronized (sById)
    {
      mailbox = findMailbox(accountId);
      if (mailbox == null)
      {
        return;
      }
      Connection connection = new ZimbraConnectionProvider().getConnection();
      try
      {
        java.sql.Connection c = connection.getSqlConnection();
        for (String sql : new String[]{
          "DELETE FROM " + ZimbraDatabase.getItemTableName(mailbox) + " WHERE mailbox_id = ?",
          "DELETE FROM " + ZimbraDatabase.getTombstoneTable(mailbox) + " WHERE mailbox_id = ?",
          "DELETE FROM zimbra.mailbox_metadata WHERE mailbox_id = ?",
          "DELETE FROM zimbra.mailbox WHERE id = ?"})
        {
          PreparedStatement stmt = c.prepareStatement(sql);
          try
          {
            stmt.setInt(1, mailbox.getId());
            stmt.executeUpdate();
          }
          finally
          {
            stmt.close();
          }
        }
        connection.commit();
      }
      catch (SQLException e)
      {
        connection.rollback();
        throw new ZimbraException("cannot delete the mailbox of " + accountId + ": " + e.getMessage(), e);
      }
      finally
      {
        connection.close();
      }
      sById.remove(mailbox.getId());
      sByAccountId.remove(accountId);
    }
    mailbox.log(Mailbox.OP_DELETE_MAILBOX, new RedoLogManager.Payload()
    {
      public void write(DataOutputStream out)
      {
      }
    });
    for (MailboxManagerListener listener : sListeners)
    {
      listener.mailboxDeleted(accountId);
    }
  }

  // ---------------------------------------------------------------- used by Mailbox

  @Nullable
  static Mailbox getOrCreate(@NotNull Account account, boolean autoCreate)
  {
    final String accountId = account.getId();
    Mailbox mailbox;
    boolean loaded = false;
    boolean created = false;
    synchronized (sById)
    {
      mailbox = sByAccountId.get(accountId);
      if (mailbox == null)
      {
        mailbox = findMailbox(accountId);
        if (mailbox == null)
        {
          if (!autoCreate)
          {
            return null;
          }
          mailbox = createMailbox(accountId);
          created = true;
        }
        loaded = true;
        sById.put(mailbox.getId(), mailbox);
        sByAccountId.put(accountId, mailbox);
      }
    }
    if (created)
    {
      mailbox.log(Mailbox.OP_CREATE_MAILBOX, new RedoLogManager.Payload()
      {
        public void write(DataOutputStream out) throws IOException
        {
          out.writeUTF(accountId);
        }
      });
      for (MailboxManagerListener listener : sListeners)
      {
        listener.mailboxCreated(mailbox);
      }
    }
    else if (loaded)
    {
      for (MailboxManagerListener listener : sListeners)
      {
        listener.mailboxLoaded(mailbox);
      }
    }
    return mailbox;
  }

  @NotNull
  static Mailbox getById(int mailboxId)
  {
    synchronized (sById)
    {
      Mailbox mailbox = sById.get(mailboxId);
      if (mailbox != null)
      {
        return mailbox;
      }
    }
    for (Object[] row : listRows())
    {
      if ((Integer) row[0] == mailboxId)
      {
        Account account = new ProvisioningImp().getAccountById((String) row[1]);
        if (account == null)
        {
          throw new NoSuchAccountException((String) row[1]);
        }
        return getOrCreate(account, false);
      }
    }
    throw new NoSuchItemException("no such mailbox: " + mailboxId);
  }

  @Nullable
  private static Mailbox findMailbox(@NotNull String accountId)
  {
    for (Object[] row : listRows())
    {
      if (accountId.equals(row[1]))
      {
        return new Mailbox((Integer) row[0], accountId, false);
      }
    }
    return null;
  }

  /** Rows of zimbra.mailbox as {id, account id}, by id. */
  @NotNull
  private static List<Object[]> listRows()
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    Connection connection = new ZimbraConnectionProvider().getConnection();
    try
    {
      PreparedStatement stmt = connection.prepareStatement("SELECT id, account_id FROM zimbra.mailbox ORDER BY id");
      try
      {
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          rows.add(new Object[]{rs.getInt(1), rs.getString(2)});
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
    finally
    {
      connection.close();
    }
    return rows;
  }

  @NotNull
  private static Mailbox createMailbox(@NotNull String accountId)
  {
    int id;
    Connection connection = new ZimbraConnectionProvider().getConnection();
    try
    {
      java.sql.Connection c = connection.getSqlConnection();
      PreparedStatement insert = c.prepareStatement("INSERT INTO zimbra.mailbox "
        + "(group_id, account_id, item_id_checkpoint, change_checkpoint) VALUES (0, ?, ?, 0)", Statement.RETURN_GENERATED_KEYS);
      try
      {
        insert.setString(1, accountId);
        insert.setInt(2, Mailbox.HIGHEST_SYSTEM_ID);
        insert.executeUpdate();
        ResultSet keys = insert.getGeneratedKeys();
        keys.next();
        id = keys.getInt(1);
        keys.close();
      }
      finally
      {
        insert.close();
      }
      int groupId = ZimbraDatabase.getMailboxGroupId(id);
      PreparedStatement update = c.prepareStatement("UPDATE zimbra.mailbox SET group_id = ? WHERE id = ?");
      try
      {
        update.setInt(1, groupId);
        update.setInt(2, id);
        update.executeUpdate();
      }
      finally
      {
        update.close();
      }
      connection.commit();
      ZimbraDatabase.ensureMailboxGroup(c, groupId);
    }
    catch (SQLException e)
    {
      connection.rollback();
      throw new ZimbraException("cannot create the mailbox of " + accountId + ": " + e.getMessage(), e);
    }
    finally
    {
      connection.close();
    }
    Mailbox mailbox = new Mailbox(id, accountId, false);
    mailbox.createSystemFolders();
    return mailbox;
  }
}
