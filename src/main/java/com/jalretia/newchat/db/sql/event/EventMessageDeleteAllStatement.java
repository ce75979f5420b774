/*
 * Deletes every EventMessage row for one user, binding the user id to the sole placeholder at
 * index 1; parameters() returns the list built in the constructor.
 */
package com.jalretia.newchat.db.sql.event;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class EventMessageDeleteAllStatement implements SqlStatement {

  private Collection<SqlParameter> mParameters;

  public EventMessageDeleteAllStatement( int userId ) {
    mParameters = new ArrayList<>();
    mParameters.add( new SqlParameter<>( 1, "userId", userId ) );
  }

  @Override
  public String sql() {
    return "DELETE FROM EventMessage WHERE userId=?";
  }

  @Override
  public Collection<SqlParameter> parameters() {
    return mParameters;
  }

}
