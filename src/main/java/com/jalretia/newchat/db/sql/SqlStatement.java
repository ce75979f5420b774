/*
 * Contract for SQL text plus the parameters bound to its placeholders.
 */
package com.jalretia.newchat.db.sql;

import java.util.Collection;

public interface SqlStatement {
  String sql();
  Collection<SqlParameter> parameters();
}
