// Stand-in for the host mail server's API (org.openzal.zal): a sender identity of an account.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class Identity extends Entry
{
  public static final String DEFAULT_IDENTITY_NAME = "DEFAULT";

  private final Account mAccount;

  public Identity(@NotNull Account account, @NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.IDENTITY, name, attrs);
    mAccount = account;
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraPrefIdentityId);
  }

  @Override
  public void modify(Map<String, ?> attrs)
  {
    mAccount.modifyIdentity(getName(), attrs);
  }

  public InternetAddress getFriendlyEmailAddress()
  {
    String address = getAttr(ProvisioningImp.A_zimbraPrefFromAddress, mAccount.getName());
    String display = getAttr(ProvisioningImp.A_zimbraPrefFromDisplay);
    try
    {
      InternetAddress internetAddress = new InternetAddress(address);
      if (display != null)
      {
        internetAddress.setPersonal(display, "utf-8");
      }
      return internetAddress;
    }
    catch (AddressException e)
    {
      throw new ZimbraException("invalid address " + address, e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ZimbraException("invalid display name " + display, e);
    }
  }
}
