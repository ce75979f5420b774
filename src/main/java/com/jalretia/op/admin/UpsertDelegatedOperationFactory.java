/*
 * Assisted-inject factory whose create feeds UpsertDelegatedOperation; viewMail and
 * canEditFeatures are named because both are boolean, while account, domain and the long quota are
 * unique by type.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

/**
 * Factory to produce UpsertDelegatedOperation objects.
 */
public interface UpsertDelegatedOperationFactory
{

  UpsertDelegatedOperation create(
      Account account,
      Domain domain,
      @Assisted("viewMail") boolean viewMail,
      @Assisted("canEditFeatures") boolean canEditFeatures,
      long zimbraDomainAdminMaxMailQuota,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
