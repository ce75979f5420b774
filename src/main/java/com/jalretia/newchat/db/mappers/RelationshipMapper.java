/*
 * Stores a user's buddy relationships. Each public method builds one statement object and hands it
 * to the base mapper, which runs it and, for selects, passes the result to load. Rows become
 * Relationship objects whose entity id is the row id, and RelationshipType.fromByte decodes the
 * type byte.
 */
package com.jalretia.newchat.db.mappers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.sql.relationship.RelationshipDeleteStatement;
import com.jalretia.newchat.db.sql.relationship.RelationshipInsertStatement;
import com.jalretia.newchat.db.sql.relationship.RelationshipSelectStatement;
import com.jalretia.newchat.db.sql.relationship.RelationshipUpdateStatement;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class RelationshipMapper extends AbstractMapper<List<Relationship>>
{
  @Inject
  public RelationshipMapper(DbHandlerProvider dbHandlerProvider)
  {
    super(dbHandlerProvider);
  }

  /**
   * Returns the id of the new row.
   */
  public int insert(int userId, Relationship.RelationshipType type, SpecificAddress buddyAddress, String buddyNickname, String group) throws ChatDbException
  {
    return abstractInsert(new RelationshipInsertStatement(userId, type, buddyAddress, buddyNickname, group));
  }

  public int update(int id, Relationship.RelationshipType type, SpecificAddress buddyAddress, String buddyNickname, String group) throws ChatDbException
  {
    // All four fields are written together, so callers pass the current values of the fields they
    // keep.
    return abstractExecute(new RelationshipUpdateStatement(id, type, buddyAddress, buddyNickname, group));
  }

  public int delete(int id) throws ChatDbException
  {
    // Removes by row id, not by user or buddy address.
    return abstractExecute(new RelationshipDeleteStatement(id));
  }

  public List<Relationship> findAll(int userId) throws ChatDbException
  {
    return abstractFind(new RelationshipSelectStatement(userId));
  }

  @Override
  protected List<Relationship> load(ResultSet rs) throws ChatDbException
  {
    List<Relationship> relationships = new ArrayList<Relationship>();
    try
    {
      // Reads every row; an empty result gives an empty list, never null.
      while (rs.next())
      {
        relationships.add(new Relationship(
          rs.getInt("id"),
          new SpecificAddress(rs.getString("buddyAddress")),
          Relationship.RelationshipType.fromByte(rs.getByte("type")),
          rs.getString("buddyNickname"),
          rs.getString("group")
        ));
      }
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return relationships;
  }
}
