/*
 * Sets one attribute on a stored notification from the "notificationId", "key" and "value"
 * parameters. When NotificationStore.setAttr returns true, the store is flushed and an empty
 * response object is returned. Otherwise the reply carries UnableToFindNotificationError and
 * nothing is flushed.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindNotificationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.notification.NotificationStore;

public class SetNotificationAttrHandler extends ZEPAPIHandler
{
  private final NotificationStore mNotificationStore;

  @Inject
  public SetNotificationAttrHandler(NotificationStore notificationStore)
  {
    mNotificationStore = notificationStore;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String id = context.getParameter("notificationId");
    String key = context.getParameter("key");
    String value = context.getParameter("value");

    boolean res = mNotificationStore.setAttr(id, key, value);

    if (res) {
      resp.json().put("response", new JSONObject());
      resp.setOk();
      // The flush runs after the reply is marked ok. If flush throws, the caller gets that
      // exception instead of the ok reply.
      mNotificationStore.flush();
    }
    else
    {
      // Any false result from setAttr is reported as this not-found error, whatever the cause
      // inside the store.
      encodeError(resp, new UnableToFindNotificationError());
    }

    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
