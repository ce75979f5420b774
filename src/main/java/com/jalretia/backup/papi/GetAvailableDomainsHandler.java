/*
 * Answers a request for the domains in a backup store. With "all" set, it reads every non-archive
 * file in the store's "server" directory as JSON and gathers each domain's id, mail status, type
 * and name into one "domains" array, skipping entries already gathered. Otherwise it loads a
 * server backup through ZEBackupServer for an optional date and returns its domain names as
 * "domainList".
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ZEBackupServer;
import com.jalretia.lib.Error.UnableToFindBackupFilesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.util.Date;

import org.openzal.zal.Provisioning;

public class GetAvailableDomainsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetAvailableDomainsHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Unlike the account handler, no default is given and no configured path is used here.
    String backupPath  = context.getParameter("dataPath");
    String ms = context.getParameter("date", "null");
    // The boxed Boolean is unboxed by the if below.
    Boolean all = context.getBoolean("all", false);


    if(all)
    {
      try
      {
        readAllDomains(resp, new File(backupPath));
      }
      catch (JSONException e)
      {
        return encodeException(resp,e);
      }
      resp.setOk();
      return resp;
    }

    Date date = null;
    // An empty string or "null" leaves date null, which is passed to getBackup unchanged.
    if( ms.length() > 0 && !ms.equals("null"))
    {
      date = new Date(Long.valueOf(ms));
    }

    ZEBackupServer serverBackup = ZEBackupServer.getBackup(backupPath, date, mProvisioning);

    if( serverBackup == null )
    {
      // When no server backup is found, the reply is an encoded error rather than an empty list.
      return encodeError(resp, new UnableToFindBackupFilesError());
    }

    String[] domainList = serverBackup.domainList();
    JSONArray domainJSONList = new JSONArray();
    for(int n = 0; n < domainList.length; n++)
    {
      domainJSONList.put(domainList[n]);
    }

    resp.json().put("response", new JSONObject().put("domainList", domainJSONList));

    resp.setOk();
    return resp;
  }

  private void readAllDomains(ZEPAPIResponse resp, File backupDir) throws JSONException
  {
    File serverBackupDir = new File(backupDir, "server");
    String[] backups = serverBackupDir.list();
    // The array is put in place before the null check, so the response carries "domains" even when
    // the directory is missing.
    resp.json().put("domains", new JSONArray());
    if( backups == null )
    {
      return;
    }

    for( String backupFileName : backups)
    {
      // Archives are skipped; every remaining file must parse as a JSON object holding a "domains"
      // array.
      if( backupFileName.endsWith(".tar.gz") )
      {
        continue;
      }
      readDomainsInFile(resp, new File(serverBackupDir, backupFileName));
    }
  }

  private void readDomainsInFile(ZEPAPIResponse resp, File backupFile) throws JSONException
  {
    // A file that cannot be parsed, or an entry missing one of the four keys, throws
    // JSONException. handle turns that into an error for the whole request.
    JSONArray domains = JsonUtils.readJSONObject(backupFile).getJSONArray("domains");

    JSONArray subDomains = resp.json().getJSONArray("domains");
    int size = domains.size();
    for(int i = 0; i < size; i++)
    {
      JSONObject singleDomain = new JSONObject();
      JSONObject domainInFile = domains.getJSONObject(i);

      singleDomain.put("zimbraId", domainInFile.getString("zimbraId"));
      singleDomain.put("zimbraMailStatus", domainInFile.getString("zimbraMailStatus"));
      singleDomain.put("zimbraDomainType", domainInFile.getString("zimbraDomainType"));
      singleDomain.put("zimbraDomainName", domainInFile.getString("zimbraDomainName"));

      // Relies on JSONArray.contains to drop a domain already collected from an earlier file with
      // the same four values.
      if(!subDomains.contains(singleDomain))
      {
        subDomains.put(singleDomain);
      }
    }

    resp.json().put("domains", subDomains);
  }
}
