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
public class LegacyMessageProvider extends AbstractMapper<Collection<MessageInfo>>
{
  private final static String SELECT_MESSAGES_STRING = "SELECT * FROM MESSAGES WHERE is_read=FALSE";

  @Inject
  public LegacyMessageProvider(LegacyDbHandler dbHandler)
  {
    super(dbHandler);
  }

  public Collection<MessageInfo> getAll() throws ChatDbException {
    GenericStatement selectStatement = new GenericStatement(SELECT_MESSAGES_STRING);
    return abstractFind(selectStatement);
  }

  @Override
  protected Collection<MessageInfo> load(ResultSet rs) throws ChatDbException {
    ArrayList<MessageInfo> messageInfoList = new ArrayList<>(0);
    try {
      while (rs.next()) {
        messageInfoList.add(new MessageInfo(rs).build());
      }
    } catch (SQLException e) {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return messageInfoList;
  }
}
