/*
 * Returns every notification held by NotificationStore as JSON under response.notifications. Each
 * entry comes from StoredNotification.toJSONObject, in the order the store's list gives. An empty
 * store yields an empty array, with the response still marked ok. No parameters are read.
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

public class GetAllNotificationsHandler extends ZEPAPIHandler
{
  private final NotificationStore mNotificationStore;

  @Inject
  public GetAllNotificationsHandler(
    NotificationStore notificationStore
  )
  {
    mNotificationStore = notificationStore;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONArray jsonNotifications = new JSONArray();
    List<StoredNotification> nList = mNotificationStore.getNotifications();
    for(StoredNotification notification : nList)
    {
      jsonNotifications.put(notification.toJSONObject());
    }
    // The array is nested inside an object under "response", not placed directly in the response
    // JSON.
    resp.json().put("response",new JSONObject().put("notifications",jsonNotifications));
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
