/*
 * Records the name of the calendar resource given by the request's "id" parameter.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.CalendarResource;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxDeleteCalendarResource implements AdditionalInformationExtractor {
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    Map<String, String> info = new HashMap<>();
    String calendarResourceName = "???";
    String calendarResourceId = request.getParameter("id", "");
    // An empty or missing id skips the lookup. An id that does not resolve leaves the name as
    // "???".
    if(!calendarResourceId.isEmpty()) {
      CalendarResource calendarResource = ZEUtils.getCalendarResourceByNameOrId(provisioning, calendarResourceId);
      if(calendarResource != null) {
        calendarResourceName = calendarResource.getName();
      }
    }

    info.put("name", calendarResourceName);

    return info;
  }
}
