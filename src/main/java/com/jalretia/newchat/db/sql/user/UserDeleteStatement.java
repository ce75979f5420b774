/*
 * Describes deletion of one User row by id. It holds constant SQL and a single parameter at index
 * 1 that fills the placeholder, read back through sql() and parameters().
 */
package com.jalretia.newchat.db.sql.user;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class UserDeleteStatement implements SqlStatement
{
  private static final String SQL = "DELETE FROM User WHERE id=?;";
  private final Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>(1);

  public UserDeleteStatement(int id)
  {
    mParameters.add(
      new SqlParameter<Integer>(1, "id", id)
    );
  }

  @Override
  public String sql()
  {
    return SQL;
  }

  @Override
  public Collection<SqlParameter> parameters()
  {
    return mParameters;
  }
}
