// Stand-in for the host mail server's API (org.openzal.zal): the answer to a quota usage request.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.AccountQuotaInfo;

import java.util.List;

public class GetQuotaResponse
{
  private final List<AccountQuotaInfo> mAccountQuotas;

  public GetQuotaResponse(@NotNull List<AccountQuotaInfo> accountQuotas)
  {
    mAccountQuotas = accountQuotas;
  }

  @NotNull
  public List<AccountQuotaInfo> getAccountQuotas()
  {
    return mAccountQuotas;
  }
}
