/*
 * Edits an account's configuration, held in the inherited mObjectMap, and writes it back to the
 * mailbox. Setters only change the map in memory. A close method stores the map as JSON under the
 * "jsonConfig" field of the mailbox's "accountConfig" metadata, then hands this instance back to
 * the provider. Mobile passwords are kept as salted PBKDF2 hashes.
 */
package com.jalretia.core.config;

import com.jalretia.lib.Error.UnableToSaveConfigurationOnMailboxError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.ItemId;

import java.security.SecureRandom;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountConfigSetter extends AccountConfig {
  public static final String MOBILE_PASSWORD_PREFIX = "PBKDF2:";
  private static final SecureRandom sRandom = new SecureRandom();
  /**
   * Guards mObjectMap in set, unset and the snapshot taken by save.
   */
  private final ReentrantLock mLock = new ReentrantLock();
  private final AccountConfigSetterProvider mProvider;

  public AccountConfigSetter(Mailbox mbox, AccountConfigSetterProvider provider) {
    super(mbox);
    mProvider = provider;
  }

  public void setMobilePassword(String value) {
    byte[] salt = new byte[16];
    // The salt is 16 random bytes, but its base64 text is what gets hashed and stored, so checking
    // a password means rehashing with the salt text found between the colons.
    sRandom.nextBytes(salt);
    set(AccountConfigKeys.MOBILE_PASSWORD, hashMobilePassword(value, Utils.encodeFSSafeBase64(salt)));
  }

  /**
   * The stored form "PBKDF2:salt:hash". Values stored before it are the bare SHA-1 of the password,
   * which AuthenticatorFactory still accepts.
   */
  public static String hashMobilePassword(String value, String salt) {
    try {
      // The salt text's UTF-8 bytes go into PBKDF2 with 100000 iterations and a 256-bit output,
      // giving 32 hash bytes.
      PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt.getBytes("UTF-8"), 100000, 256);
      byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return MOBILE_PASSWORD_PREFIX + salt + ":" + Utils.encodeFSSafeBase64(hash);
    } catch (Exception e) {
      // Checked failures such as a missing algorithm or encoding are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  public void unsetMobilePassword() {
    unset(AccountConfigKeys.MOBILE_PASSWORD);
  }

  public void changeAllowedSharedFolders(ItemId itemId, boolean allowed) {
    try {
      JSONArray array = mObjectMap.getJSONArray(AccountConfigKeys.ALLOWED_SHARED_FOLDERS.getKey());

      // Adding skips an id already listed. Removing repeats until remove reports no match, so
      // every duplicate copy is dropped.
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

  private void save(OperationContext ctxt) throws ZxError {
    String json;
    mLock.lock();
    try {
      // The JSON text is taken under the lock so that the mailbox calls below run without holding
      // it.
      json = mObjectMap.toString();
    } finally {
      mLock.unlock();
    }
    try {
      Metadata data = mMbox.getConfig(ctxt, "accountConfig");
      // Existing metadata is reused so its other fields survive. An empty one is made when none is
      // stored.
      if(data == null) {
        data = new Metadata();
      }
      data.put("jsonConfig", json);
      mMbox.setConfig(ctxt, "accountConfig", data);
    } catch (ZimbraException e) {
      // A Zimbra failure is reported with the mailbox id, keeping the original as cause.
      ZxError newEx = new UnableToSaveConfigurationOnMailboxError(mMbox.getId());
      newEx.initCause(e);
      throw newEx;
    }
  }


  public void close(OperationContext operationContext) throws ZxError {
    try {
      save(operationContext);
    } finally {
      // The provider gets the instance back even when save throws.
      mProvider.close(this);
    }
  }

  public void close() throws ZxError {
    try {
      save(new OperationContext(mMbox.getAccount()));
    } finally {
      mProvider.close(this);
    }
  }

}
