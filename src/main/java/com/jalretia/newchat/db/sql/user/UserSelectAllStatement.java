/*
 * Describes an unfiltered query over every user row. Since the SQL has no placeholders,
 * parameters() returns the immutable empty list from Collections.
 */
package com.jalretia.newchat.db.sql.user;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.Collection;
import java.util.Collections;

public class UserSelectAllStatement implements SqlStatement
{
  private final static String SQL = "SELECT * FROM USER";

  @Override
  public String sql()
  {
    return SQL;
  }

  @Override
  public Collection<SqlParameter> parameters()
  {
    return Collections.emptyList();
  }
}
