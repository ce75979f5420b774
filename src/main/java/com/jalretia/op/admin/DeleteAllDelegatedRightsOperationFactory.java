/*
 * Guice assisted-inject factory; the named origin and requester keys match the operation
 * constructor's two String parameters.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

public interface DeleteAllDelegatedRightsOperationFactory
{
  DeleteAllDelegatedRightsOperation create(@Assisted("origin") String origin,
                                           @Assisted("requester") String requesterAddress);
}
