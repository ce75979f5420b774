/*
 * Answers a SOAP request with the running version, a fixed commit string and two mobile feature
 * flags. The flags come from CoreProperties on every call. Any authenticated user may call it,
 * without admin rights.
 */
package com.jalretia.core.soap;

import com.google.inject.Inject;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.Version;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

public class CoreInfoHandler implements SoapHandler
{
  public static final java.lang.String KEY_VERSION                = "version";
  public static final java.lang.String KEY_COMMIT                 = "commit";
  public static final java.lang.String KEY_MOBILE_PASSWORD        = "ClientZimlet_MobilePassword";
  public static final java.lang.String KEY_MOBILE_SYNC            = "ClientZimlet_MobileSync";
  private final CoreProperties mCoreProperties;

  @Inject
  public CoreInfoHandler(
    CoreProperties coreProperties
  )
  {
    mCoreProperties = coreProperties;
  }

  @Override
  public void handleRequest(
    ZimbraContext zimbraContext,
    SoapResponse response,
    ZimbraExceptionContainer zimbraException
  )
  {
    final Version version = JalretiaVersion.current;
    response.setValue(KEY_VERSION, version.toString());
    // A constant string literal, not read from the build at runtime.
    response.setValue(KEY_COMMIT, "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    // Both flags are sent as booleans under the client setting keys defined above.
    response.setValue(KEY_MOBILE_PASSWORD, mCoreProperties.isClientMobilePasswordEnabled());
    response.setValue(KEY_MOBILE_SYNC, mCoreProperties.isClientMobileSharedFolderEnabled());
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext zimbraContext)
  {
    // Admin rights are not required.
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext zimbraContext)
  {
    // The caller must still be authenticated.
    return true;
  }
}
