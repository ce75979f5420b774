/*
 * Stores the user rows, one address and one active status id per user. Every call builds one
 * statement for the base mapper. Selects come back through load as UserInfo objects, and find
 * keeps only the first of them.
 */
package com.jalretia.newchat.db.mappers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.providers.UserInfo;
import com.jalretia.newchat.db.sql.user.UserDeleteStatement;
import com.jalretia.newchat.db.sql.user.UserInsertStatement;
import com.jalretia.newchat.db.sql.user.UserSelectAllStatement;
import com.jalretia.newchat.db.sql.user.UserSelectStatement;
import com.jalretia.newchat.db.sql.user.UserUpdateStatement;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.status.Status;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class UserInfoMapper extends AbstractMapper<List<UserInfo>>
{
  @Inject
  public UserInfoMapper(DbHandlerProvider dbHandlerProvider)
  {
    super(dbHandlerProvider);
  }

  /**
   * Returns the id of the new row.
   */
  public int insert(SpecificAddress address, int activeStatus) throws ChatDbException
  {
    // The active status is passed here as an int id, while update takes a Status.
    return abstractInsert(new UserInsertStatement(address, activeStatus));
  }

  public int update(int id, SpecificAddress address, Status status) throws ChatDbException
  {
    return abstractExecute(new UserUpdateStatement(id, address, status));
  }

  public int delete(int id) throws ChatDbException
  {
    return abstractExecute(new UserDeleteStatement(id));
  }

  /**
   * The stored user of the address, or an invalid UserInfo when there is none.
   */
  public UserInfo find(SpecificAddress address) throws ChatDbException
  {
    List<UserInfo> users = abstractFind(new UserSelectStatement(address));
    // Several matching rows give only the first in result order; no rows give UserInfo() instead
    // of null.
    return users.isEmpty() ? new UserInfo() : users.get(0);
  }

  public List<UserInfo> findAll() throws ChatDbException
  {
    return abstractFind(new UserSelectAllStatement());
  }

  @Override
  protected List<UserInfo> load(ResultSet rs) throws ChatDbException
  {
    List<UserInfo> users = new ArrayList<UserInfo>();
    try
    {
      while (rs.next())
      {
        // The stored address string is parsed again, so its account part is lower-cased as
        // SpecificAddress always does.
        users.add(new UserInfo(rs.getInt("id"), new SpecificAddress(rs.getString("address")), rs.getInt("activeStatus")));
      }
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return users;
  }
}
