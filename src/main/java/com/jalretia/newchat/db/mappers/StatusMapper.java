/*
 * Stores a user's custom statuses the same way. Each call builds one statement object for the base
 * mapper, and load turns the selected rows into CustomStatus objects whose id is the row id.
 */
package com.jalretia.newchat.db.mappers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.sql.status.StatusDeleteStatement;
import com.jalretia.newchat.db.sql.status.StatusInsertStatement;
import com.jalretia.newchat.db.sql.status.StatusSelectStatement;
import com.jalretia.newchat.db.sql.status.StatusUpdateStatement;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.status.CustomStatus;
import com.jalretia.newchat.status.Status;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class StatusMapper extends AbstractMapper<List<CustomStatus>>
{
  @Inject
  public StatusMapper(DbHandlerProvider dbHandlerProvider)
  {
    super(dbHandlerProvider);
  }

  /**
   * Returns the id of the new row.
   */
  public int insert(Status.StatusType type, int userId, String text) throws ChatDbException
  {
    // Parameter order is type, then userId, then text.
    return abstractInsert(new StatusInsertStatement(type, userId, text));
  }

  public int update(int id, Status.StatusType type, String text) throws ChatDbException
  {
    // Rewrites both the type and the text of the row.
    return abstractExecute(new StatusUpdateStatement(id, type, text));
  }

  public int delete(int id) throws ChatDbException
  {
    return abstractExecute(new StatusDeleteStatement(id));
  }

  public List<CustomStatus> findAll(int userId) throws ChatDbException
  {
    return abstractFind(new StatusSelectStatement(userId));
  }

  @Override
  protected List<CustomStatus> load(ResultSet rs) throws ChatDbException
  {
    List<CustomStatus> statuses = new ArrayList<CustomStatus>();
    try
    {
      // Reads all rows; no rows give an empty list.
      while (rs.next())
      {
        // Status.StatusType.fromByte decodes the stored type byte.
        statuses.add(new CustomStatus(rs.getInt("id"), Status.StatusType.fromByte(rs.getByte("type")), rs.getString("text")));
      }
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return statuses;
  }
}
