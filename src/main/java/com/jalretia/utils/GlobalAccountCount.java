/*
 * Holds a cached count of all accounts, taken by visiting every account through Provisioning. get
 * performs the first count lazily under the lock and afterwards returns the cached value. update
 * recounts whenever it is called.
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.CountAccountVisitor;
import com.jalretia.lib.log.ZELog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class GlobalAccountCount
{
  private final Provisioning mProvisioning;
  private final Lock mLock;
  private boolean mFirstCountDone = false;
  private int mAccountCount = 0;

  @Inject
  public GlobalAccountCount(Provisioning provisioning)
  {
    this.mProvisioning = provisioning;
    this.mLock = new ReentrantLock();
  }

  public void update()
  {
    mAccountCount = countGlobalAccount();
  }

  public int get()
  {
    mLock.lock();
    try
    {
      if(!mFirstCountDone)
      {
        update();
        mFirstCountDone = true;
      }
    }
    finally
    {
      mLock.unlock();
    }

    return mAccountCount;
  }

  private int countGlobalAccount()
  {
    // The lock is reentrant, so get can hold it while its call to update re-enters here on the
    // same thread.
    mLock.lock();
    try
    {
      int numAccount = 0;
      CountAccountVisitor visitor = new CountAccountVisitor();
      try
      {
        mProvisioning.visitAllAccounts(visitor);
        numAccount = visitor.getNumAccount();
      }
      catch (ZimbraException ex)
      {
        // A ZimbraException is logged and the count becomes 0, because numAccount is assigned only
        // after a completed visit.
        ZELog.core.info("Exception: " + Utils.exceptionToString(ex));
      }

      return numAccount;
    }
    finally
    {
      mLock.unlock();
    }
  }
}
