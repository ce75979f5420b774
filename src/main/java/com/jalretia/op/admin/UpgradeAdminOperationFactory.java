/*
 * Assisted-inject factory supplying the requester and the from and to versions; the two int
 * arguments are told apart by their names.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

public interface UpgradeAdminOperationFactory
{

  UpgradeAdminOperation create(
      @Assisted("requester") String requesterAddress,
      @Assisted("fromVersion") int fromVersion,
      @Assisted("toVersion") int toVersion
  );
}
