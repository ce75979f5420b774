/*
 * Handles the admin DeployZimletRequest. For the deployAll action, it first queues a background
 * activity on ActivityManager that reapplies delegated-admin zimlet rights after a pause. It then
 * hands the request to the base proxy. The nested InfoExtractor turns the action parameter into a
 * readable label from a static table for the activity log.
 */
package com.jalretia.admin.proxies;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminActivityLogger;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.lib.activities.ActivityManager;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class ZxDeployZimlet extends AdminProxy
{
  @Inject
  public ZxDeployZimlet(
      Provisioning provisioning,
      ZxAdminActivityLogger adminActivityLogger,
      Clock clock,
      ActivityManager activityManager,
      EmptyAdditionalInformationExtractor stubInformationExtractor
  )
  {
    super(
        provisioning,
        adminActivityLogger,
        clock,
        "DeployZimletRequest",
        stubInformationExtractor,
        new InfoExtractor()
    );
    mProvisioning = provisioning;
    mActivityManager = activityManager;
  }

  @Override
  public void handleRequest(
      ZimbraContext context,
      SoapResponse soapResponse,
      ZimbraExceptionContainer zimbraExceptionContainer
  )
  {

    final String action = context.getParameter("action", "");

    // The match ignores case, so deployAll and DEPLOYALL both queue the task. The task is queued
    // before the base handling runs, not after it.
    if (action.equalsIgnoreCase("deployAll"))
    {
      mActivityManager.addActivity(new Runnable()
      {
        @Override
        public void run()
        {
          // Waits 10 seconds (10 * 1000 ms) before setting the rights. An interrupt only cuts the
          // wait short; the rights are still set afterwards.
          try
          {
            Thread.sleep(10 * 1000);
          }
          catch (InterruptedException ignored)
          {

          }

          ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning);
        }
      });
    }

    super.handleRequest(context, soapResponse, zimbraExceptionContainer);
  }

  /**
   * Maps action values to log labels. It is filled once in the static block and only read after
   * that.
   */
  private static Map<String, String> sActionMap = new HashMap<String, String>(4);

  static
  {
    sActionMap.put("deployAll", "upload zimlet file");
    sActionMap.put("status", "zimlet deployment status");
  }

  private final Provisioning mProvisioning;
  private final ActivityManager mActivityManager;

  static class InfoExtractor implements AdditionalInformationExtractor
  {

    @Override
    public Map<String, String> extractInfo(
        Provisioning provisioning,
        ZimbraContext request
    )
    {
      Map<String, String> info = new HashMap<String, String>();
      String action = request.getParameter("action", "");
      // This lookup is case-sensitive. An unknown or missing action, or a differently cased one
      // such as DEPLOYALL, stores a null label, which HashMap accepts.
      info.put(
          "action", sActionMap.get(action)
      );
      return info;
    }
  }
}
