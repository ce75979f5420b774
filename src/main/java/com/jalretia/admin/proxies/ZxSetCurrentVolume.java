/*
 * Turns the id parameter of a set-current-volume request into a volume name by scanning every
 * store volume for one whose id equals the parameter, and reports it under volumeName.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.soap.ZimbraContext;

public class ZxSetCurrentVolume implements AdditionalInformationExtractor {

  @Override
  public Map<String,String> extractInfo(Provisioning provisioning, ZimbraContext request) {

    Map<String, String> info = new HashMap<String, String>();

    // Kept when no volume id matches, which includes the empty-string default for a missing id.
    String volumeName = "???";
    String idStr = request.getParameter("id", "");
    if (idStr != null) {
      try {
        List<StoreVolume> volumeList = StoreVolume.getAll();
        Iterator<StoreVolume> iterator = volumeList.iterator();
        while (iterator.hasNext()) {
          StoreVolume volume = iterator.next();
          // Ids are compared as strings, and the first match ends the scan.
          if (volume.getId().equals(idStr)) {
            volumeName = volume.getName();
            break;
          }
        }
      }
      catch(NumberFormatException e) {}
    }

    info.put("volumeName", volumeName);
    return info;
  }
}
