/*
 * Fixed query returning at most one row of the DbInfo table, with no bound parameters.
 */
package com.jalretia.newchat.db.sql;

import java.util.ArrayList;
import java.util.Collection;

public class DbInfoSelectStatement implements SqlStatement {
  @Override
  public String sql() {
    return "SELECT * FROM DbInfo LIMIT 1;";
  }

  @Override
  public Collection<SqlParameter> parameters() {
    return new ArrayList<>();
  }

}
