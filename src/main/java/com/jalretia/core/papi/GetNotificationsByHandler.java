/*
 * Looks up stored notifications whose chosen field matches a value. The "key" parameter names a
 * NotificationStore.NotificationBy constant and "value" is the value to match. Each match is
 * converted with toJSONObject and returned, in the store's list order, under "notifications".
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.notification.NotificationStore;
import com.jalretia.notification.StoredNotification;

import java.util.List;

public class GetNotificationsByHandler extends ZEPAPIHandler
{
  private final NotificationStore mNotificationStore;

  @Inject
  public GetNotificationsByHandler(NotificationStore notificationStore)
  {
    mNotificationStore = notificationStore;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String keyString = context.getParameter("key");
    String value = context.getParameter("value");

    // valueOf needs the exact constant name. An unknown key throws IllegalArgumentException and a
    // missing key throws NullPointerException, both before the store is queried.
    NotificationStore.NotificationBy key = NotificationStore.NotificationBy.valueOf(keyString);

    JSONArray jsonNotifications = new JSONArray();
    List<StoredNotification> nList = mNotificationStore.getNotificationsBy(key, value);

    // With no matches, the reply still carries an empty "notifications" array.
    for (StoredNotification notification : nList) {
      jsonNotifications.put(notification.toJSONObject());
    }
    resp.json().put("response", new JSONObject()
        .put("notifications", jsonNotifications)
    );
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
