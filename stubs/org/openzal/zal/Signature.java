// Stand-in for the host mail server's API (org.openzal.zal): a signature of an account.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class Signature extends Entry
{
  private final Account mAccount;

  public Signature(@NotNull Account account, @NotNull String name, @NotNull Map<String, Object> attrs)
  {
    super(EntryType.SIGNATURE, name, attrs);
    mAccount = account;
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraSignatureId);
  }

  @Override
  public void modify(Map<String, ?> attrs)
  {
    mAccount.modifySignature(getId(), new HashMap<String, Object>(attrs));
  }
}
