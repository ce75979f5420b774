/*
 * Describes deletion of one Status row by its id. It pairs constant SQL with a one-element
 * parameter list whose index 1 fills the placeholder.
 */
package com.jalretia.newchat.db.sql.status;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class StatusDeleteStatement implements SqlStatement
{
  private final Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>(1);
  private static final String SQL = "DELETE FROM Status WHERE id=?;";
  public StatusDeleteStatement(int statusId)
  {
    // Raw-typed parameter; the int statusId is autoboxed to Integer.
    mParameters.add(
      new SqlParameter(1, "id", statusId)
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
