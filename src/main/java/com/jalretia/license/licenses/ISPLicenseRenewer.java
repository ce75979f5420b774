/*
 * Asks a remote check service whether an ISP license is still authorized, and turns a positive
 * answer into a renewed ISPLicense. renewLicense counts accounts, mailboxes, and mobile and backup
 * enablement across all servers, then sends them as JSON together with the order id and signature.
 * A valid answer carries a base64 renew key, which is decoded and handed to LicenseFactory to
 * build the new license. Failures are reported as two LicenseRenewError subclasses, and ISPLicense
 * stores these to choose its anomalies.
 */
package com.jalretia.license.licenses;

import com.google.inject.Inject;
import com.jalretia.core.LocalCountAccountVisitor;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.RawRenewLicense;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.JalretiaVersion;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class ISPLicenseRenewer
{
  private final Provisioning    mProvisioning;
  private final ConfigAccessor  mConfigAccessor;
  private final LicenseFactory  mLicenseFactory;

  @Inject
  public ISPLicenseRenewer(Provisioning provisioning,
                           ConfigAccessor configAccessor,
                           LicenseFactory licenseFactory)
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mLicenseFactory = licenseFactory;
  }

  /**
   * Performs an ISP check request to the ISP checking server.
   * @param licenseManager The licenseManager that is in charge of local license renewal.
   */
  public ISPLicense renewLicense(ISPLicense license
    , LicenseManager licenseManager
    , boolean uploadCheck
  ) throws License.LicenseRenewError, ZimbraException
  {
    String checkIspUrl = "https://isp.licensing.example/ispcheck";

    ZELog.core.info(
      "Starting " + (uploadCheck? "temporary " : "" ) + "ISP renewal"
    );
    // Get mailboxes info
    JSONObject request = new JSONObject();
    // The global account count comes straight from provisioning, separate from the per-server
    // visitor totals below.
    GlobalAccountCount accountCount = new GlobalAccountCount(mProvisioning);
    int numGlobalAccount = accountCount.get();
    int numGlobalMailboxes = 0;
    int numGlobalBackupEnabled = 0;
    int numGlobalPaidBackupEnabled = 0;
    int numGlobalMobileEnabled = 0;
    int numGlobalPaidMobileEnabled = 0;
    int numMobileEnabled;
    int numBackupEnabled;
    int numMailboxes;
    int numPaidMobileEnabled;
    int numPaidBackupEnabled;
    // Each server gets its own visitor, keyed by its service hostname, and each visitor walks all
    // accounts, so the work grows as servers times accounts. The per-server counts are then summed
    // into the global totals.
    for (Server server : mProvisioning.getAllServers())
    {
      String serverName = server.getAttr(ProvisioningImp.A_zimbraServiceHostname);
      LocalCountAccountVisitor localVisitor = new LocalCountAccountVisitor(serverName);
      mProvisioning.visitAllAccounts(localVisitor);
      numMailboxes = localVisitor.getNumMailboxes();
      numMobileEnabled = localVisitor.getNumMobileEnabled();
      numBackupEnabled = localVisitor.getNumBackupEnabled();
      numPaidMobileEnabled = localVisitor.getNumPaidMobileEnabled();
      numPaidBackupEnabled = localVisitor.getNumPaidBackupEnabled();
      numGlobalMailboxes += numMailboxes;
      numGlobalBackupEnabled += numBackupEnabled;
      numGlobalPaidBackupEnabled += numPaidBackupEnabled;
      numGlobalMobileEnabled += numMobileEnabled;
      numGlobalPaidMobileEnabled += numPaidMobileEnabled;
    }
    // Build JSON request
    request.put("localServerId", ZEConfig.getCurrentServerId());
    request.put("hostname", mConfigAccessor.getHostname());
    request.put("commit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    request.put("version", JalretiaVersion.current.toString());
    request.put("order_id", license.getOrderId());
    request.put("signature", license.getSignature());
    request.put("numGlobalAccount", numGlobalAccount);
    request.put("numGlobalMailboxes", numGlobalMailboxes);
    request.put("numGlobalMobileEnabled", numGlobalMobileEnabled);
    request.put("numGlobalPaidMobileEnabled", numGlobalPaidMobileEnabled);
    request.put("numGlobalBackupEnabled", numGlobalBackupEnabled);
    request.put("numGlobalPaidBackupEnabled", numGlobalPaidBackupEnabled);
    // The flag is sent only when true; when it is absent, the request is a regular daily check.
    if(uploadCheck)
    {
      request.put("pre_upload_license_check", uploadCheck);
    }

    try
    // Send request and return result
    {
      String rawAnswer = ZEUtils.rawUpdateRequest(checkIspUrl, request);
      JSONObject answer = JSONObject.fromString(rawAnswer);
      // A missing or false "valid" counts as a refusal. The resulting ISPValidationFailed is a
      // LicenseRenewError, so the first catch rethrows it unchanged.
      if (!answer.optBoolean("valid", false))
      {
        throw new ISPValidationFailed();
      }
      String renewKey = answer.getString("renew_key");
      // Any exception from reading or decoding the key, or from the factory, falls into the
      // Throwable catch unless it is a LicenseRenewError.
      RawRenewLicense rawRenewLicense = new RawRenewLicense(Base64.decodeBase64(renewKey));
      ISPLicense newLicense = mLicenseFactory.renewISPLicense(license, rawRenewLicense);
      ZELog.core.info("ISP renewal succeed");
      return newLicense;
    }
    catch(License.LicenseRenewError ex)
    {
      // This catch must stay ahead of the Throwable catch, or refusals would be reported as
      // communication failures.
      throw ex;
    }
    catch(Throwable ex)
    // Any other failure is reported as a communication failure
    {
      // Network, parsing, decoding and factory errors all become a communication failure, with the
      // original kept as the cause and its details logged only at debug level.
      ZELog.core.debug("ISP Check failed: " + Utils.exceptionToString(ex));
      License.LicenseRenewError newEx = new ISPRenewalCommunicationFailed();
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Recorded by ISPLicense to select the communication-failed renewal warning.
   */
  public static class ISPRenewalCommunicationFailed extends License.LicenseRenewError
  {
    public ISPRenewalCommunicationFailed()
    {
      super(ErrorCode.UNABLE_TO_CONTACT_JALRETIA_ISP_SERVER);
    }
  }

  /**
   * The service answered but did not confirm the license; ISPLicense then selects the refused
   * warning or the refused critical anomaly.
   */
  public static class ISPValidationFailed extends License.LicenseRenewError
  {
    public ISPValidationFailed()
    {
      super(ErrorCode.UNALBE_TO_AUTHORIZE_ISP_LICENSE);
    }
  }
}
