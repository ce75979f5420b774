/*
 * Prints the CLI's own version data and, in text mode, the server's as well. exec builds a local
 * object shaped like a server reply, with ok and response, so the standard response formatter can
 * render it, then calls the inherited exec to fetch and print the server versions.
 */
package com.jalretia.zxcli.core;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;

import org.openzal.zal.ZalBuildInfo;

public class GetVersion extends ZxCoreCommand {

  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  public GetVersion(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    // args still go through the inherited schema, but with no request object to fill.
    new ZxDefaultParser(getSchema()).applySchema(null, args);

    // Implementation-Version from the package's manifest; null when the package carries none.
    String targetVersion = getClass().getPackage().getImplementationVersion();

    JSONObject info = new JSONObject();
    JSONObject obj = new JSONObject();
    // Only the key names depend on the vendor flag; the values are the same in both branches.
    if(mPackageVendor.isZimbraVersion()) {
      obj.put("zimbra_suite_plus_version", JalretiaVersion.current.toString());
      obj.put("zimbra_suite_plus_target", targetVersion);
      obj.put("zimbra_suite_plus_commit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    }
    else {
      obj.put("jalretia_version", JalretiaVersion.current.toString());
      obj.put("jalretia_target", targetVersion);
      obj.put("jalretia_commit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    }
    obj.put("zal_version", ZalBuildInfo.VERSION);
    obj.put("zal_commit", ZalBuildInfo.COMMIT);

    info.put("ok", true).put("response", obj);

    String localVersions = new ZxResponseFormatter().format(info, isJSONOutput());

    // In JSON mode only the local object is printed and the server is not queried, so the output
    // is a single JSON value.
    if (!isJSONOutput()) {
      System.out.printf("\nCLI versions:\n");
    }
    System.out.println(localVersions);

    //PRINT SERVER VERSION
    if (!isJSONOutput()) {
      System.out.printf("Server versions:\n");
      // Called with empty args rather than the user's args.
      super.exec(new String[]{});
    }
    return 0;
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Display " + mPackageVendor.getCommercialName() + " version";
  }

  @Override
  public String getCommandName() {
    return "getVersion";
  }

}
