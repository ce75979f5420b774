/*
 * Assisted-injection factory for ItemScanOperation; origin, requester and account id are named to
 * keep the three String arguments apart.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public interface ItemScanOperationFactory
{
    ItemScanOperation create(
        @Assisted("origin") String origin,
        @Assisted("requester") String requesterAddress,
        @Assisted("accountId") String accountId,
        Set<Integer> items
    );
}
