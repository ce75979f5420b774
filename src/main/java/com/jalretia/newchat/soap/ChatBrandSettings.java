/*
 * Reports whether the current license enables chat. The answer comes from the license manager. The
 * stored chat properties are not read by this check.
 */
package com.jalretia.newchat.soap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseModule;
import com.jalretia.license.licenses.License;

@Singleton
public class ChatBrandSettings {

  private final ChatProperties mChatProperties;
  private final LicenseManager mLicenseManager;

  @Inject
  public ChatBrandSettings(
    ChatProperties chatProperties,
    LicenseManager licenseManager
  ) {
    mChatProperties = chatProperties;

    mLicenseManager = licenseManager;
  }

  public boolean isChatLicensed() {
    License license = mLicenseManager.getLicense();
    boolean isLicensed = false;

    // Stops at the first module that is not free and licenses at least one user. Free modules
    // never count, and a license with no modules gives false.
    for(LicenseModule module : license.getModules())
    {
      if(module.isFreeModule)
      {
        continue;
      }
      if(!module.quantity.areUsersLicensed(1))
      {
        continue;
      }
      isLicensed = true;
      break;
    }

    return isLicensed;
  }

}
