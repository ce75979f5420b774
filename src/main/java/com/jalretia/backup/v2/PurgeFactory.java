/*
 * Builds the ordered purge chain DigestPurge, ItemPurge, AccountPurge, ServerPurge and then
 * LastPurge, each stage holding its successor. All stages share one GenericOperationStopper and
 * BackupStoreAccessor, and only ServerPurge receives mClock. When there are no digests, items or
 * accounts to purge, it clears every list instead and returns a bare LastPurge.
 */
package com.jalretia.backup.v2;

import com.jalretia.op.GenericOperationStopper;

public class PurgeFactory {
    public PurgeFactory(
            PurgeDigestList whiteDigestList,
      PurgeDigestList purgeDigestList,
      ItemPurgeList itemPurgeList,
      AccountPurgeList accountPurgeList,
      GenericOperationStopper genericOperationStopper,
      BackupStoreAccessor accessor,
      long clock
    ) {
      mWhiteDigestList = whiteDigestList;
        mPurgeDigestList = purgeDigestList;
      mItemPurgeList = itemPurgeList;
      mAccountPurgeList = accountPurgeList;
      mGenericOperationStopper = genericOperationStopper;
      mAccessor = accessor;
      mClock = clock;
    }

    public AbstractPurge getPurgeOperation() {
      // Only the purge-digest, item and account lists are counted here. A non-empty white digest
      // list alone still takes this branch, and its file is cleaned too.
      if (!contains_purge_objects()) {
          mPurgeDigestList.cleanFile();
            mWhiteDigestList.cleanFile();
          mItemPurgeList.clean();
          mAccountPurgeList.clean();
          return new LastPurge();
      }
      // Stages are built from the back because each constructor takes its successor, so the
      // DigestPurge created last is the one returned and runs first.
      ServerPurge purgeServer = new ServerPurge(
        new LastPurge(),
        mGenericOperationStopper,
        mAccessor,
        mClock
      );
      AccountPurge purgeAccounts = new AccountPurge(
        purgeServer,
        mAccountPurgeList,
        mGenericOperationStopper,
        mAccessor
      );
      ItemPurge purgeItems = new ItemPurge(
        purgeAccounts,
        mItemPurgeList,
        mGenericOperationStopper,
        mAccessor
      );
      return new DigestPurge(
        purgeItems,
          mWhiteDigestList,
        mPurgeDigestList,
        mGenericOperationStopper,
        mAccessor
      );
    }

    /**
     * True as soon as any one of the three lists has at least one entry.
     */
    private boolean contains_purge_objects() {
      return mPurgeDigestList.size() > 0
          || mItemPurgeList.size() > 0
          || mAccountPurgeList.size() > 0;
    }

  private final PurgeDigestList           mWhiteDigestList;
  private final PurgeDigestList         mPurgeDigestList;
  private final ItemPurgeList           mItemPurgeList;
  private final AccountPurgeList        mAccountPurgeList;
  private final GenericOperationStopper mGenericOperationStopper;
  private final BackupStoreAccessor     mAccessor;
  private final long                    mClock;
}
