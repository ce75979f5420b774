/*
 * Deletes one user's EventMessage rows that match a given event id.
 */
package com.jalretia.newchat.db.sql.event;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class EventMessageDeleteStatement implements SqlStatement {

  private Collection<SqlParameter> mParameters;

  public EventMessageDeleteStatement( int userId, String eventId ) {
    mParameters = new ArrayList<>();
    // Indexes 1 and 2 follow the order of the two placeholders in sql(), userId first, then
    // eventId.
    mParameters.add( new SqlParameter<>( 1, "userId", userId ) );
    mParameters.add( new SqlParameter<>( 2, "eventId", eventId ) );
  }

  @Override
  public String sql() {
    return "DELETE FROM EventMessage WHERE userId=? AND eventId=?";
  }

  @Override
  public Collection<SqlParameter> parameters() {
    return mParameters;
  }
}
