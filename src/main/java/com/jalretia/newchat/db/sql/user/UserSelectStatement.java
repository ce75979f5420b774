/*
 * Describes a lookup of at most one user by address. The address is converted to its string form
 * and bound to the single placeholder at index 1.
 */
package com.jalretia.newchat.db.sql.user;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class UserSelectStatement implements SqlStatement
{
  /**
   * LIMIT 1 keeps the result to one row even if several rows share an address.
   */
  private static final String SQL = "SELECT * FROM USER WHERE address=? LIMIT 1";

  private Collection <SqlParameter> mParameters = new ArrayList<SqlParameter>(1);

  public UserSelectStatement(SpecificAddress address)
  {
    mParameters.add(
      new SqlParameter<String>(1, "address", address.toString())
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
