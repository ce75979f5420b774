/*
 * Assisted-inject factory for the repair operation; the two String arguments are matched to the
 * constructor by name.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

public interface RepairFromHazelcastToLdapAdminOperationFactory
{

  RepairFromHazelcastToLdapAdminOperation create(
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );

}
