// Stand-in for the host mail server's API (org.openzal.zal): an external data source (imap, pop3, rss, gal) of an account;
// passwords are kept encrypted with a key made from the data source id.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class DataSource extends Entry
{
  private static final String sCipher = "AES/CBC/PKCS5Padding";

  private final Account mAccount;

  public DataSource(@NotNull Account account, @NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.DATASOURCE, name, attrs);
    mAccount = account;
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraDataSourceId);
  }

  public Account getAccount()
  {
    return mAccount;
  }

  public DataSourceType getType()
  {
    return DataSourceType.fromString(getAttr(ProvisioningImp.A_zimbraDataSourceType));
  }

  public int getFolderId()
  {
    return getIntAttr(ProvisioningImp.A_zimbraDataSourceFolderId, -1);
  }

  @Override
  public void modify(Map<String, ?> attrs)
  {
    mAccount.modifyDataSource(getId(), new HashMap<String, Object>(attrs));
  }

  private static SecretKeySpec key(String dataSourceId) throws Exception
  {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(dataSourceId.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
  }

  public static String encryptData(String dataSourceId, String data)
  {
    try
    {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(sCipher);
      cipher.init(Cipher.ENCRYPT_MODE, key(dataSourceId), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      byte[] all = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, all, 0, iv.length);
      System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
      return Base64.getEncoder().encodeToString(all);
    }
    catch (Exception e)
    {
      throw new ZimbraException("unable to encrypt the data of data source " + dataSourceId, e);
    }
  }

  public static String decryptData(String dataSourceId, String data)
  {
    try
    {
      byte[] all = Base64.getDecoder().decode(data);
      if (all.length < 17)
      {
        throw new ZimbraException("invalid encrypted data for data source " + dataSourceId);
      }
      Cipher cipher = Cipher.getInstance(sCipher);
      cipher.init(Cipher.DECRYPT_MODE, key(dataSourceId), new IvParameterSpec(all, 0, 16));
      return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
    catch (ZimbraException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ZimbraException("unable to decrypt the data of data source " + dataSourceId, e);
    }
  }
}
