/*
 * Builds a five-column insert into the Relationship table. It passes the table name to
 * GenericInsertStatement and appends the column values to the inherited mParameters collection,
 * indexed 1 to 5.
 */
package com.jalretia.newchat.db.sql.relationship;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.GenericInsertStatement;
import com.jalretia.newchat.db.sql.SqlParameter;

public class RelationshipInsertStatement extends GenericInsertStatement
{

  public RelationshipInsertStatement(
    int userId,
    Relationship.RelationshipType type,
    SpecificAddress buddyAddress,
    String buddyNickname,
    String group)
  {
    super("Relationship");
    mParameters.add(
      new SqlParameter<Integer>(1, "userId", userId)
    );
    // Enum and address values are stored in converted form: the relationship type as its byte code
    // and the buddy address as its string.
    mParameters.add(
      new SqlParameter<Byte>(2, "type", type.toByte())
    );
    mParameters.add(
      new SqlParameter<String>(3, "buddyAddress", buddyAddress.toString())
    );
    mParameters.add(
      new SqlParameter<String>(4, "buddyNickname", buddyNickname)
    );
    mParameters.add(
      new SqlParameter<String>(5, "group", group)
    );
  }
}
