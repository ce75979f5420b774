/*
 * Describes an update of one user row's address and active status. The constructor records the
 * values and the row id, and sql() builds the SET clause from the parameters that report
 * isFieldToUpdate.
 */
package com.jalretia.newchat.db.sql.user;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;
import com.jalretia.newchat.status.Status;

import java.util.ArrayList;
import java.util.Collection;

public class UserUpdateStatement implements SqlStatement
{
  private Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>(3);

  public UserUpdateStatement(int id, SpecificAddress address, Status status)
  {
    mParameters.add(
      new SqlParameter<String>(1, "address", address.toString())
    );
    // The active status is stored as the id taken from the Status object, not as the object
    // itself.
    mParameters.add(
      new SqlParameter<Integer>(2, "activeStatus", status.getId().id())
    );
    mParameters.add(
      new SqlParameter<Integer>(3, "id", id, SqlParameter.DO_NO_UPDATE)
    );
  }

  @Override
  public String sql()
  {
    StringBuilder sqlBuilder = new StringBuilder("UPDATE USER SET ");
    for (SqlParameter parameter : mParameters)
    {
      if (parameter.isFieldToUpdate())
      {
        sqlBuilder.append(parameter.getColumnName()).append("=?,");
      }
    }
    // Removes the comma after the last column before appending the WHERE clause, whose placeholder
    // is filled by the id parameter at index 3.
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
