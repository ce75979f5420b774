/*
 * Handles an admin API request that starts a background import of Zimbra IM users into the chat
 * database. If the running Zimbra version is 8 or later, the handler refuses the import and
 * replies with an explanatory message, while still marking the response ok. Otherwise it builds a
 * migrator activity from the injected database accessor, user provider, provisioning and notifier,
 * and hands it to the activity manager. It returns at once; the reply only confirms the start, and
 * its message tells the caller a notification follows when the work ends.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.db.zimbraim.ZimbraIMMigratorActivity;
import com.jalretia.notification.ZENotifier;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;

public class DoMigrateZimbraIM extends ZEPAPIHandler
{
  private final ActivityManager mActivityManager;
  private final UserProvider    mUserProvider;
  private final Provisioning    mProvisioning;
  private final DatabaseAccessor mDatabaseAccessor;
  private final ZENotifier mNotifier;

  @Inject
  public DoMigrateZimbraIM(
    ActivityManager activityManager,
    UserProvider userProvider,
    Provisioning provisioning, DatabaseAccessor databaseAccessor,
    ZENotifier notifier
  )
  {
    mActivityManager = activityManager;
    mUserProvider = userProvider;
    mProvisioning = provisioning;
    mDatabaseAccessor = databaseAccessor;
    mNotifier = notifier;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();


    // Version 8 and above are rejected before any activity is created, so nothing runs. setOk
    // still marks this reply successful, so callers must read the message to tell a refusal from a
    // start.
    if( ZimbraVersion.current.isAtLeast(8) )
    {
      resp.setMessage("Cannot import Zimbra IM users from Zimbra 8+ version.");
      return resp.setOk();
    }

    final ZimbraIMMigratorActivity zimbraIMMigratorActivity = new ZimbraIMMigratorActivity(mDatabaseAccessor, mUserProvider, mProvisioning, mNotifier);
    // Each call creates and adds its own separate activity, and handle returns without waiting for
    // the migration.
    mActivityManager.addActivity(zimbraIMMigratorActivity);
    resp.setMessage("The import of the users from Zimbra IM is started, you'll receive a notification when the operation ends.");
    resp.setOk();
    return resp;
  }
}
