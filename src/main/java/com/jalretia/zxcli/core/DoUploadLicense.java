/*
 * Implements the core command that reads a license file from local disk and uploads its bytes to
 * the server in a doUploadLicense request. exec parses the arguments against getSchema, reads the
 * file named by licensePath, sends the request and the bytes through the command executor, prints
 * the formatted reply and then passes that reply to the progress monitor.
 */
package com.jalretia.zxcli.core;

import com.jalretia.datatypes.ZxPath;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxDoUploadLicenseResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class DoUploadLicense extends ZxCoreCommand {

  public DoUploadLicense(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // license_path is required and is sent as licensePath; force is optional and defaults to
    // "false", so the request carries it even when the user omits it.
    final ZxCLIParameter[] schema = {new ZxCLIParameter("license_path", "licensePath", true, ZxPath.class), new ZxCLIParameter("force", "force", false, Boolean.class).setDefaultValue("false")};
    return schema;
  }

  @Override
  public int exec(String[] args) throws Exception {
    final JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "doUploadLicense");

    JSONObject tmp = new JSONObject();
    // Parsed into a separate object only to read licensePath below; the same parse on request
    // gives the server licensePath and force.
    new ZxDefaultParser(getSchema()).applySchema(tmp, args);

    new ZxDefaultParser(getSchema()).applySchema(request, args);

    String licensePath = tmp.getString("licensePath");
    final File license = new File(licensePath);

    // The buffer is sized from the file length, cast to int.
    byte[] content = new byte[(int) license.length()];

    FileInputStream licenseInputStream = null;
    try {
      licenseInputStream = new FileInputStream(license);
      licenseInputStream.read(content, 0, content.length);
    }
    catch(IOException ex) {
      System.out.println("Error in reading license file: "+ex.getMessage());
      // A read failure is reported on stdout, and the command ends with status 0 without
      // contacting the server.
      return 0;
    }
    finally {
      if(licenseInputStream != null) {
        licenseInputStream.close();
      }
    }

    JSONObject info = getCommandExecutor().doRequest(request, getHost(), content);

    final String out = new ZxDoUploadLicenseResponseFormatter().format(info, isJSONOutput());
    System.out.println(out);

    // Runs after printing, so the upload reply is shown before progress tracking starts.
    new ZxOperationProgressMonitor(this).monitorProgress("ZxCore", info);

    return 0;
  }

  @Override
  public String getDescription() {
    return "Upload a " + mPackageVendor.getCommercialName() + " license";
  }

  @Override
  public String getCommandName() {
    return "doUploadLicense";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core douploadlicense /home/user/zextra_licenses/zextra_backup_license.zx\n" +
    "Uploads the license in file /home/user/zextra_licenses/zextra_backup_license.zx";
  }
}
