package com.jalretia.newchat.db.migration;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.db.mappers.AbstractMapper;
import com.jalretia.newchat.db.sql.GenericStatement;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

@Singleton
public class LegacyFriendshipProvider extends AbstractMapper<Collection<FriendshipInfo>>
{
  private final static String SELECT_FRIEND_STRING = "SELECT * FROM FRIENDS_LIST";

  @Inject
  public LegacyFriendshipProvider(LegacyDbHandler dbHandler)
  {
    super(dbHandler);
  }

  public Collection<FriendshipInfo> getAll() throws ChatDbException {
    GenericStatement selectStatement = new GenericStatement(SELECT_FRIEND_STRING);
    return abstractFind(selectStatement);
  }

  @Override
  protected Collection<FriendshipInfo> load(ResultSet rs) throws ChatDbException {
    ArrayList<FriendshipInfo> friendshipInfoList = new ArrayList<>(0);
    try {
      while (rs.next()) {
        friendshipInfoList.add(new FriendshipInfo(rs).build());
      }
    } catch (SQLException e) {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return friendshipInfoList;
  }
}
