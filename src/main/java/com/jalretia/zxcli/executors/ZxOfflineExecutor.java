/*
 * Runs a CLI request in-process instead of sending it to a server. The request's module and action
 * are first checked against what offline mode allows, and every request key is copied into a
 * string parameter map. A ZEPAPIContext built from that map is executed by the PublicAPIManager.
 * Every operation the injected OperationManager then reports is executed in turn on the calling
 * thread, each followed by a completion notice in the backup log, and only then is the API
 * response returned.
 */
package com.jalretia.zxcli.executors;

import com.google.inject.Inject;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.notifications.NotificationBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openzal.zal.Provisioning;

/**
 * This executor executes commands directly through the PublicAPIManager, without connecting
 * to the server. Only a subset of commands is supported.
 *
 */
public class ZxOfflineExecutor implements ZxCommandExecutor
{
  private final Provisioning       mProvisioning;
  private final PublicAPIManager   mPublicAPIManager;
  private final OperationManager   mOperationManager;
  private final CoreProperties     mCoreProperties;

  @Inject
  public ZxOfflineExecutor(final Provisioning provisioning, final PublicAPIManager publicAPIManager,
                           final OperationManager operationManager, CoreProperties coreProperties)
  {
    mProvisioning = provisioning;
    mPublicAPIManager = publicAPIManager;
    mOperationManager = operationManager;
    mCoreProperties = coreProperties;
  }

  @Override
  public JSONObject doRequest(JSONObject request, String host) throws ZxError
  {
    return doRequest(request, host, null);
  }

  @Override
  public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError
  {
    // Every ZxCore action is allowed, for ZxBackup only the listed actions are, and any other
    // module is refused. For example, module ZxBackup with action doRestore gets the ok=false
    // reply below without reaching the API.
    boolean available = false;
    final String module = request.getString("module");
    final String action = request.getString("action");
    if (module.equals("ZxCore")) {
      available = true;
    } else if (module.equals("ZxBackup")) {
      String[] availableCommands = new String[]{ "hasAccount", "getAvailableAccounts", "getAvailableDomains", "getBackupInfo", "getFeedback", "setFeedback", "doFixOrphans","doCoherencyCheck"};
      available = ZEArrayUtils.contains(availableCommands, action);
    }

    if (!available)
    {
      return new JSONObject().put("ok", false).put("error", "Operation not supported on offline mode");
    }

    // All keys are copied, module and action included. optString turns each value into text, with
    // the empty string as fallback.
    Map<String, String> parameters = new HashMap<String, String>();

    Iterator it = request.keys();

    while (it.hasNext()) {
      String key = (String) it.next();
      String value = request.optString(key, "");

      parameters.put(key, value);
    }

    final ZEPAPIContext context = new ZEPAPIContext("CLI offline", module, action, parameters, content, true, true, false, null, mProvisioning);
    ZEPAPIResponse response = mPublicAPIManager.execPAPIRequest(context);

    // Run the operations queued by the request and log their completion
    Iterator<StatefulOperation> operationIterator = mOperationManager.getAllOperations();
    while (operationIterator.hasNext())
    {
      StatefulOperation operation = operationIterator.next();
      // exec is called before the completion notice is built, so each notice is logged after its
      // operation's exec call returns. Subject and body are both logged at info.
      operation.exec();
      NotificationBuilder nb = operation.getNotificationBuilderFactory(mCoreProperties.getNotificationLevel()).ntOperationCompleted( 0, 1 );
      ZELog.backup.info(nb.buildSubject( SeverityLevel.DEBUG ));
      ZELog.backup.info(nb.buildBody( SeverityLevel.DEBUG ));
    }

    // The response is returned only after the queued operations have run.
    return response.json();
  }
}
