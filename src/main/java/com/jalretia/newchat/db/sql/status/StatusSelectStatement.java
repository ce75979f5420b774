/*
 * Describes a query for all Status rows belonging to one user. The SQL is constant and the user id
 * is bound at position 1.
 */
package com.jalretia.newchat.db.sql.status;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class StatusSelectStatement implements SqlStatement
{

  private static final String SQL = "SELECT * FROM Status WHERE userId=?";

  private Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>(1);

  public StatusSelectStatement(int userId)
  {
    // Raw-typed parameter; the int userId is autoboxed to Integer.
    mParameters.add(
      new SqlParameter(1, "id", userId)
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
