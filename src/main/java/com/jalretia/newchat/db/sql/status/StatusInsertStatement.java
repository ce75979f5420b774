/*
 * Builds an insert into the Status table through GenericInsertStatement. It adds the status type
 * as its byte code, the owning user id and the text as parameters 1 to 3.
 */
package com.jalretia.newchat.db.sql.status;

import com.jalretia.newchat.db.sql.GenericInsertStatement;
import com.jalretia.newchat.db.sql.SqlParameter;
import com.jalretia.newchat.status.Status;

public class StatusInsertStatement extends GenericInsertStatement
{
  public StatusInsertStatement(Status.StatusType type, int userId, String text)
  {
    super("Status");
    mParameters.add(
      new SqlParameter<Byte>(1, "type", type.toByte())
    );
    mParameters.add(
      new SqlParameter<Integer>(2, "userId", userId)
    );
    mParameters.add(
      new SqlParameter<String>(3, "text", text)
    );

  }
}
