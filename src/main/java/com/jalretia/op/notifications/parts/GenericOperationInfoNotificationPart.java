/*
 * Appends an environment summary to a notification body: who started the operation, then the
 * plugin's version and build commit, then the ZAL version and commit, then the server version. The
 * block ends with a blank line. The severity argument is not read. The plugin name comes from the
 * shared PackageVendor instance, so every line names the product the same way.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * This class exposes information about the current environment and the user who made this request.
 */
public class GenericOperationInfoNotificationPart implements BodyNotificationPart
{
  private final OperationInfo  mOperationInfo;
  private final PackageVendor mPackageVendor;

  public GenericOperationInfoNotificationPart(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
    // Taken from the static PackageVendor.sInstance when the part is built, not passed in, so
    // every instance shares the same vendor object.
    mPackageVendor = PackageVendor.sInstance;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    // Exact, case-sensitive match on the origin "Cron"; any other origin is reported with the
    // requester address. getOrigin() must not return null, because equals is called on its result.
    if( mOperationInfo.getOrigin().equals("Cron") )
    {
      sb.append("Scheduled operation\n\n");
    }
    else
    {
      sb.append("Operation requested by: ").append(mOperationInfo.getRequesterAddress())
        .append("\n\n");
    }

    // Read once and used as the prefix of both the version line and the commit line.
    String pluginsName = mPackageVendor.getCommercialName();
    // The commit text is a fixed literal in this code, not a value read at runtime.
    sb.append(pluginsName).append(" Version: ").append(JalretiaVersion.current.toString())
      .append("\n")
      .append(pluginsName).append(" commit: ").append("f05460b2622f19a08c3c5aef60d87e3fd37bff13").append("\n");

    sb.append("ZAL Version: ").append(ZalVersion.current.toString())
      .append("\n")
      .append("ZAL commit: ").append(ZalBuildInfo.COMMIT).append("\n");

    sb.append("Zimbra version: ").append(ZimbraVersion.FULL_VERSION);
    // The marker goes only to builds whose version string contains NETWORK while ZEConfig reports
    // a non-network install. It is appended straight after the version with no separating space.
    if (ZimbraVersion.FULL_VERSION.contains("NETWORK") && !ZEConfig.isNetwork())
    {
      sb.append("(OSE patched)");
    }

    // Ends the server version line and leaves a blank line before the next part's text.
    sb.append("\n\n");
  }
}
