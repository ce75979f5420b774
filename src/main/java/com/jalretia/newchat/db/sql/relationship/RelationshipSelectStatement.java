/*
 * Describes a query for every Relationship row owned by one user. The SQL text is constant and the
 * user id is the only bound value, at position 1.
 */
package com.jalretia.newchat.db.sql.relationship;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class RelationshipSelectStatement implements SqlStatement
{
  private static final String SQL = "SELECT * FROM Relationship WHERE userId=?";

  /**
   * Sized for the single placeholder in the query.
   */
  private Collection<SqlParameter> mParameters = new ArrayList <SqlParameter>(1);

  public RelationshipSelectStatement(int userId)
  {
    mParameters.add(
      new SqlParameter<Integer>(1, "id", userId)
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
