/*
 * Guice assisted-inject factory: Account and Domain are told apart by type, while the two Strings
 * need the named origin and requester keys.
 */
package com.jalretia.op.admin;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public interface RemoveDelegatedOperationFactory
{
  RemoveDelegatedOperation create(Account account, Domain domain,
                                  @Assisted("origin") String origin,
                                  @Assisted("requester") String requesterAddress);
}
