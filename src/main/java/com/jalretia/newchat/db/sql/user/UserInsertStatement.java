/*
 * Builds an insert into the User table via GenericInsertStatement. It stores the address as its
 * string form at index 1 and the active status id at index 2.
 */
package com.jalretia.newchat.db.sql.user;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.sql.GenericInsertStatement;
import com.jalretia.newchat.db.sql.SqlParameter;

public class UserInsertStatement extends GenericInsertStatement
{

  public UserInsertStatement(SpecificAddress address, int activeStatus)
  {
    super("User");
    mParameters.add(
      new SqlParameter<String>(1, "address", address.toString())
    );
    mParameters.add(
      new SqlParameter<Integer>(2, "activeStatus", activeStatus)
    );
  }
}
