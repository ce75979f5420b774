/*
 * Wraps raw SQL text as a statement whose parameter list starts empty; SqlScriptFromResourceReader
 * builds one per script line, and parameters() returns the list itself.
 */
package com.jalretia.newchat.db.sql;

import java.util.ArrayList;
import java.util.Collection;

public class GenericStatement implements SqlStatement {
  private String mSqlStatement;
  private Collection<SqlParameter> mParameters;

  public GenericStatement( String sqlStatement ) {
    mSqlStatement = sqlStatement;
    mParameters = new ArrayList<>();
  }

  @Override
  public String sql() {
    return mSqlStatement;
  }

  @Override
  public Collection<SqlParameter> parameters() {
    return mParameters;
  }
}
