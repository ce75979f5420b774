/*
 * The domain parameter has no @Assisted name because it is the only Domain argument; the two
 * strings need names to reach origin and requester.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Domain;

/**
 * Factory to produce ResetDomainOperation objects.
 */
public interface ResetDomainOperationFactory
{

  ResetDomainOperation create(
      Domain domain,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
