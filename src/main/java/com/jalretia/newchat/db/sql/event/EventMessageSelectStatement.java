/*
 * Selects every EventMessage row for one user.
 */
package com.jalretia.newchat.db.sql.event;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class EventMessageSelectStatement implements SqlStatement {

  private Collection<SqlParameter> mParameters;

  public EventMessageSelectStatement( int userId ) {
    this.mParameters = new ArrayList<>();
    // Bound at index 1 to the sole placeholder in sql().
    this.mParameters.add( new SqlParameter<>( 1, "id", userId ) );
  }

  @Override
  public String sql() {
    return "SELECT * FROM EventMessage WHERE userId=?";
  }

  @Override
  public Collection<SqlParameter> parameters() {
    return mParameters;
  }

}
