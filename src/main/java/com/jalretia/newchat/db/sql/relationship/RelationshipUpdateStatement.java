/*
 * Builds an UPDATE of one Relationship row, selected by id, that sets its type, buddy address,
 * nickname and group. The same parameter list supplies both the SQL text and the values to bind.
 */
package com.jalretia.newchat.db.sql.relationship;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class RelationshipUpdateStatement implements SqlStatement
{
  /**
   * Parameters are kept in bind order 1 to 5. id comes last and is flagged DO_NO_UPDATE, so it
   * only fills the WHERE placeholder.
   */
  private final Collection<SqlParameter> mParameters = new ArrayList<SqlParameter>(5);

  public RelationshipUpdateStatement(int id, Relationship.RelationshipType type, SpecificAddress buddyAddress, String buddyNickname, String group)
  {
    mParameters.add(new SqlParameter<Byte>(1, "type", type.toByte()));
    mParameters.add(new SqlParameter<String>(2, "buddyAddress", buddyAddress.toString()));
    mParameters.add(new SqlParameter<String>(3, "buddyNickname", buddyNickname));
    mParameters.add(new SqlParameter<String>(4, "group", group));
    mParameters.add(new SqlParameter<Integer>(5, "id", id, SqlParameter.DO_NO_UPDATE));
  }

  @Override
  public String sql()
  {
    StringBuilder sqlBuilder = new StringBuilder("UPDATE Relationship SET ");
    // Only parameters marked for update become columns, so the SQL is: UPDATE Relationship SET
    // type=?,buddyAddress=?,buddyNickname=?,group=? WHERE id=?;
    for (SqlParameter parameter : mParameters)
    {
      if (parameter.isFieldToUpdate())
      {
        sqlBuilder.append(parameter.getColumnName()).append("=?,");
      }
    }
    // Cuts the comma after the last column. This relies on at least one updatable parameter, and
    // the constructor always adds four.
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
