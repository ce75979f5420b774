/*
 * Handles the admin DeleteCosRequest. The base proxy's handling runs first. Then every domain's
 * per-COS account-limit list is scanned, and any entry for the deleted COS is removed and written
 * back. The nested InfoExtractor, handed to the base class, resolves the COS name for the activity
 * log. It also strips that COS's limits from the domains through ZxAdminCosUtils, using the
 * resolved id when the COS exists and the raw request value when it does not.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminCosUtils;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class ZxDeleteCos extends AdminProxy
{
  @Inject
  public ZxDeleteCos(
      Provisioning provisioning,
      ZxAdminActivityLogger adminActivityLogger,
      EmptyAdditionalInformationExtractor stubInformationExtractor,
      Clock clock,
      ConfigProvider configProvider
  )
  {
    // The request name and both extractors go to AdminProxy. Here the COS-specific extractor comes
    // before the empty one; ZxDeployZimlet passes them in the reverse order.
    super(
        provisioning, adminActivityLogger,
        clock, "DeleteCosRequest",
        new InfoExtractor(), stubInformationExtractor
    );
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  @Override
  public void handleRequest(
      ZimbraContext context,
      SoapResponse soapResponse,
      ZimbraExceptionContainer zimbraExceptionContainer
  )
  {
    // Delegation runs before the cleanup, so the domain limits are touched only after the base
    // handling returns. An empty id skips the cleanup but not the delegation.
    super.handleRequest(context, soapResponse, zimbraExceptionContainer);

    String cosId = context.getParameter("id", "");
    if (cosId == null || cosId.equals(""))
    {
      return;
    }

    try
    {
      mProvisioning.visitAllDomains(new SimpleVisitor<Domain>()
      {
        @Override
        public void visit(Domain entry)
        {
          DomainConfig domainConfig = mConfigProvider.getDomainConfig(entry);
          DomainCOSMaxAccounts domainCOSMaxAccounts = domainConfig.getDomainCOSMaxAccounts();
          // Only domains whose limit list already holds this id are rewritten; the others are read
          // and left unchanged.
          if (domainCOSMaxAccounts.hasCOS(cosId))
          {
            domainCOSMaxAccounts.removeCOS(cosId);
            try
            {
              domainConfig.setDomainCOSMaxAccounts(domainCOSMaxAccounts);
            }
            catch (InvalidValueForAttributeError e)
            {
              ZELog.admin.info("Exception: " + Utils.exceptionToString(e));
            }
          }
        }
      });
    }
    catch (Exception ex)
    {
      ZELog.admin.info("Exception: " + Utils.exceptionToString(ex));
    }
  }

  private final Provisioning mProvisioning;
  private ConfigProvider mConfigProvider;


  static class InfoExtractor implements AdditionalInformationExtractor
  {
    @Override
    public Map<String, String> extractInfo(
        Provisioning provisioning,
        ZimbraContext request
    )
    {
      Map<String, String> info = new HashMap<String, String>();
      // This value stays when no COS matches the id, so the log still gets a cosName entry.
      String cosName = "???";
      String cosId = request.getParameter("id", "");

      if (cosId != null)
      {
        Cos cos = ZEUtils.getCosByNameOrId(provisioning, cosId);

        if (cos != null)
        {
          cosName = cos.getName();
          // The cleanup keys on the COS's own id, so a request that names the COS rather than
          // giving its id still clears the right entries.
          ZxAdminCosUtils.removeObsoleteAccountLimitsFromDomains(provisioning, cos.getId());
        }
        else
        {
          ZxAdminCosUtils.removeObsoleteAccountLimitsFromDomains(provisioning, cosId);
        }
      }

      info.put("cosName", cosName);

      return info;
    }
  }
}
