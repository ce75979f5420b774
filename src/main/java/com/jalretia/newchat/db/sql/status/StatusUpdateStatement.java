/*
 * Describes an update of one Status row. The constructor records the new type, the new text and
 * the row id, and sql() builds the SET clause from whichever parameters report isFieldToUpdate.
 */
package com.jalretia.newchat.db.sql.status;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;
import com.jalretia.newchat.status.Status;

import java.util.ArrayList;
import java.util.Collection;

public class StatusUpdateStatement implements SqlStatement
{
  private final Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>();

  public StatusUpdateStatement(int statusId, Status.StatusType status, String text)
  {

    mParameters.add(
      new SqlParameter<Byte>(1, "type", status.toByte())
    );

    mParameters.add(
      new SqlParameter<String>(2, "text", text)
    );

    // Added last, at index 3, so it lines up with the trailing WHERE placeholder that sql()
    // appends.
    mParameters.add(
      new SqlParameter<Integer>(3, "id", statusId, SqlParameter.DO_NO_UPDATE)
    );
  }

  @Override
  public String sql()
  {
    StringBuilder sqlBuilder = new StringBuilder("UPDATE Status SET ");
    for (SqlParameter parameter : parameters())
    {
      if (parameter.isFieldToUpdate())
      {
        sqlBuilder.append(parameter.getColumnName()).append("=?,");
      }
    }
    // Drops the comma after the last appended column before the WHERE clause is added.
    sqlBuilder.setLength(sqlBuilder.length() - 1);
    sqlBuilder.append(" WHERE id=?;");
    return sqlBuilder.toString();
  }

  @Override
  public Collection<SqlParameter> parameters()
  {
    return mParameters;
  }
}
