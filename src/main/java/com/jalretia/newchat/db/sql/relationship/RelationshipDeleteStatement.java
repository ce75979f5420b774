/*
 * Describes a single-row delete from the Relationship table. The SQL text is constant and there is
 * one positional parameter; callers read sql() and parameters() and bind the parameter at index 1
 * to the placeholder.
 */
package com.jalretia.newchat.db.sql.relationship;

import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.db.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Collection;

public class RelationshipDeleteStatement implements SqlStatement
{

  /**
   * Only the row id selects what is removed.
   */
  private static final String SQL = "DELETE FROM Relationship WHERE id=?";
  private final Collection<SqlParameter> mParameters  = new ArrayList<SqlParameter>();

  public RelationshipDeleteStatement(int relationshipId)
  {
    mParameters.add(
      new SqlParameter<Integer>(1, "id", relationshipId)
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
