/*
 * Builds a parameterised INSERT from the column names in mParameters, one placeholder per column.
 * It returns the same collection as the values to bind, so bind order follows column order.
 */
package com.jalretia.newchat.db.sql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * INSERT INTO the table of the columns the subclass adds to mParameters, in their order.
 */
public abstract class GenericInsertStatement implements SqlStatement
{
  private final String                     mTable;
  protected final Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>();

  public GenericInsertStatement(String table)
  {
    mTable = table;
  }

  @Override
  public String sql()
  {
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();
    // Example: table Relationship with columns a and b gives INSERT INTO Relationship (a,b) VALUES
    // (?,?);. A comma goes before every column except the first. With no parameters the lists are
    // empty: "() VALUES ()".
    for (SqlParameter parameter : mParameters)
    {
      if (columns.length() > 0)
      {
        columns.append(",");
        values.append(",");
      }
      columns.append(parameter.getColumnName());
      values.append("?");
    }
    return "INSERT INTO " + mTable + " (" + columns + ") VALUES (" + values + ");";
  }

  @Override
  public Collection<SqlParameter> parameters()
  {
    return mParameters;
  }
}
