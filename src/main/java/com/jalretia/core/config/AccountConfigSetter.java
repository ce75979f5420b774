/*
 * Holds one mailbox's account configuration so it can be changed and written back into the
 * mailbox's stored config. Callers get an instance from AccountConfigSetterProvider, change values
 * through the public methods, then call a close method. Closing saves the whole inherited
 * mObjectMap as JSON and hands the instance back to the provider. set, unset and the snapshot
 * taken in save all hold mLock while they touch the map.
 */
package com.jalretia.core.config;

import com.jalretia.lib.Error.UnableToSaveConfigurationOnMailboxError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.ItemId;

import java.security.MessageDigest;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountConfigSetter extends AccountConfig {
  private final ReentrantLock mLock = new ReentrantLock();
  private final AccountConfigSetterProvider mProvider;

  public AccountConfigSetter(Mailbox mbox, AccountConfigSetterProvider provider) {
    super(mbox);
    mProvider = provider;
  }

  /**
   * Only the SHA1 digest of the value is stored, encoded with Utils.encodeFSSafeBase64. Any
   * failure while hashing or encoding is rethrown unchecked, and nothing is stored.
   */
  public void setMobilePassword(String value) {
    String sha1password;
    try {
      MessageDigest md_sha1 = MessageDigest.getInstance("SHA1");
      md_sha1.update(value.getBytes("UTF-8"));
      sha1password = Utils.encodeFSSafeBase64(md_sha1.digest());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    set(AccountConfigKeys.MOBILE_PASSWORD, sha1password);
  }

  public void unsetMobilePassword() {
    unset(AccountConfigKeys.MOBILE_PASSWORD);
  }

  /**
   * When allowed, the id's string form is added only if absent. Otherwise remove is called until
   * it returns false, so an array holding the id twice ends up with no copies. The array is then
   * put back under the same key, and a JSONException is rethrown unchecked.
   */
  public void changeAllowedSharedFolders(ItemId itemId, boolean allowed) {
    try {
      JSONArray array = mObjectMap.getJSONArray(AccountConfigKeys.ALLOWED_SHARED_FOLDERS.getKey());

      if(allowed) {
        if(!array.contains(itemId.toString())) {
          array.add(itemId.toString());
        }
      }
      else {
        while(array.remove(itemId.toString()));
      }

      mObjectMap.put(AccountConfigKeys.ALLOWED_SHARED_FOLDERS.getKey(), array);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private <T> void set(AccountConfigKey<T> key, T value) {
    mLock.lock();
    try {
      mObjectMap.put(key.getKey(), value);
    } finally {
      mLock.unlock();
    }
  }

  private <T> void unset(AccountConfigKey<T> key) {
    mLock.lock();
    try {
      mObjectMap.remove(key.getKey());
    } finally {
      mLock.unlock();
    }
  }

  /**
   * The JSON text is taken under the lock and written outside it. An existing accountConfig
   * metadata is reused, so only its jsonConfig entry is replaced. A ZimbraException becomes
   * UnableToSaveConfigurationOnMailboxError carrying the mailbox id, with the original exception
   * as its cause.
   */
  private void save(OperationContext ctxt) throws ZxError {
    String json;
    mLock.lock();
    try {
      json = mObjectMap.toString();
    } finally {
      mLock.unlock();
    }
    try {
      Metadata data = mMbox.getConfig(ctxt, "accountConfig");
      if(data == null) {
        data = new Metadata();
      }
      data.put("jsonConfig", json);
      mMbox.setConfig(ctxt, "accountConfig", data);
    } catch (ZimbraException e) {
      ZxError newEx = new UnableToSaveConfigurationOnMailboxError(mMbox.getId());
      newEx.initCause(e);
      throw newEx;
    }
  }


  /**
   * The release runs in finally, so the provider's count drops even when saving fails.
   */
  public void close(OperationContext operationContext) throws ZxError {
    try {
      save(operationContext);
    } finally {
      mProvider.close(this);
    }
  }

  /**
   * Behaves like close(OperationContext), using a context built from the mailbox's account.
   */
  public void close() throws ZxError {
    try {
      save(new OperationContext(mMbox.getAccount()));
    } finally {
      mProvider.close(this);
    }
  }

}
