/*
 * Assisted-inject factory: callers pass the per-call domain values, origin and requester, and the
 * injector fills in the remaining constructor services.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public interface UpsertDomainOperationFactory
{
  public UpsertDomainOperation create(
      Domain domain,
      int maxAccounts,
      long maxQuotaPerMailbox,
      Map<Cos, Long> cosLimits,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
