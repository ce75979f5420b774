/*
 * Splits a list of account names into those hosted on this server and those hosted elsewhere. Each
 * getter wraps a fresh iterator over the same list in a FilteredIterator whose filter looks the
 * name up in provisioning. Every call starts a new pass from the head of the list, so callers can
 * iterate repeatedly. Names that provisioning cannot find are dropped from both the local and the
 * remote views, but they still appear in the full iteration. The list is kept by reference, so
 * changes made to it by the caller show up in later passes.
 */
package com.jalretia.chat.utils;

import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.ZELog;

import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Filter;

public class LocalAndRemoteUserIterator {

  private final Provisioning mProvisioning;
  private final List<String> mUserList;

  public LocalAndRemoteUserIterator(Provisioning provisioning, List<String> users) {
    mProvisioning = provisioning;
    mUserList = users;
  }

  public Iterator<String> getLocalUserIterator() {
    return new LocalUsersIterator(mUserList.iterator());
  }

  public Iterator<String> getRemoteUserIterator() {
    return new RemoteUsersIterator(mUserList.iterator());
  }

  /**
   * Unfiltered, so it also yields names that match no account.
   */
  public Iterator<String> getAllUserIterator() {
    return mUserList.iterator();
  }

  private class LocalUsersIterator extends FilteredIterator<String> {

    public LocalUsersIterator(Iterator<String> iterator) {
      super(new Filter<String>() {
        @Override
        public boolean filterOut(String user)
        {
          try {
            Account account = mProvisioning.assertAccountByName(user);
            // Returning true drops the name, so accounts not hosted here are removed from the
            // local view.
            return !mProvisioning.onLocalServer(account);
          } catch (NoSuchAccountException e) {
            ZELog.chat.info("Unable to find "+user+". Filtering out.");
            return true;
          }
        }

        // Left empty, so this filter ignores any child filter it is given.
        @Override
        public void setChildFilter(Filter<String> filter)
        {
        }
      }, iterator);
    }

  }

  private class RemoteUsersIterator extends FilteredIterator<String> {

    public RemoteUsersIterator(Iterator<String> iterator) {
      super(new Filter<String>() {
        @Override
        public boolean filterOut(String user)
        {
          try {
            Account account = mProvisioning.assertAccountByName(user);
            // This is the inverse of the local filter: accounts on this server are dropped and the
            // rest are kept.
            return mProvisioning.onLocalServer(account);
          } catch (NoSuchAccountException e) {
            ZELog.chat.info("Unable to find "+user+". Filtering out.");
            return true;
          }
        }

        @Override
        public void setChildFilter(Filter<String> filter)
        {
        }
      }, iterator);
    }

  }

}
