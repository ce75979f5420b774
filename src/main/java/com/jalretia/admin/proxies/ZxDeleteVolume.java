/*
 * Builds the activity-log details for a volume deletion. It parses the request id as a short and
 * stores the matching store volume's name under volumeName.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.soap.ZimbraContext;

public class ZxDeleteVolume implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();

    String volumeName = "???";
    String idStr = request.getParameter("id", "");

    if (!idStr.isEmpty())
    {
      // A non-numeric id, or one outside the short range such as 40000, fails Short.parseShort.
      // That failure and any lookup failure are swallowed, so the map always holds volumeName,
      // with ??? as the fallback.
      try
      {
        short id = Short.parseShort(idStr);

        try
        {
          StoreVolume volume = StoreVolume.getById(id);
          volumeName = volume.getName();
        }
        catch (Exception ex)
        {

        }
      }
      catch (NumberFormatException exception)
      {

      }
    }

    info.put("volumeName", volumeName);

    return info;
  }

}
