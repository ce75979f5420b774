/*
 * Serves one object type, fixed at construction through an assisted factory. Each request resolves
 * the configuration of the named object and maps the library's not-found exceptions to matching
 * errors. It then parses the optional attribute name and dispatches on the command, matched
 * ignoring case. Get is handed to GetConfigCommandHandler along with the config and a possibly
 * null attribute.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.NoSuchAttributeError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.UnableToFindServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.Config;
import com.jalretia.lib.provisioning.ConfigType;

import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchServerException;

/**
 * Handles the get, set and empty commands on the configuration
 * of an object of this handler's config type.
 */

public class ConfigCommandHandler extends ZEPAPIHandler
{
  private final ConfigProviderCommandHelper mConfigProvider;
  private final GetConfigCommandHandler     mGetConfigCommandHandler;
  private final ConfigType                  mConfigType;

  @Inject
  public ConfigCommandHandler(ConfigProviderCommandHelper configProvider,
                              GetConfigCommandHandler getConfigCommandHandler,
                              @Assisted ConfigType configType)
  {
    this.mConfigProvider = configProvider;
    mGetConfigCommandHandler = getConfigCommandHandler;
    mConfigType = configType;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    // The object name is optional and defaults to null. When it is absent, the not-found errors
    // below name the object "undefined".
    String objectName = context.getParameter("objectName",null);

    Config config;
    try {
      config = mConfigProvider.getConfig(mConfigType,objectName);
    } catch (NoSuchAccountException e) {
      throw new UnableToFindAccountError(objectName!=null?objectName:"undefined");
    } catch (NoSuchCosException e) {
      throw new UnableToFindCOSError(objectName!=null?objectName:"undefined");
    } catch (NoSuchDomainException e) {
      throw new UnableToFindDomainError(objectName!=null?objectName:"undefined");
    } catch (NoSuchServerException e) {
      throw new UnableToFindServerError(objectName!=null?objectName:"undefined");
    }

    Attribute attribute = null;

    // The attribute is optional at this point. Set and empty reject its absence later, while get
    // proceeds without it.
    if(context.containsParameter("attribute"))
    {
      try {
        attribute = Attribute.valueOf(context.getParameter("attribute"));
      }catch(Exception e)
      {
          // Any parsing failure becomes NoSuchAttributeError carrying the raw parameter text.
          throw new NoSuchAttributeError(context.getParameter("attribute"));
      }
    }

    String command = context.getParameter("command");

    if(command.equalsIgnoreCase("set")) {
      String value = context.getParameter("value");
      if(attribute==null) throw new RuntimeException("Invalid set command without attribute");

      // An empty value is treated as a delete, so set with value "" has the same effect as empty
      // on that attribute.
      if (!value.isEmpty()) {
        config.setAttribute(attribute,attribute.valueFromString(value));
        return new ZEPAPIResponse().setOk().setMessage("ok");
      }else {
        config.deleteAttribute(attribute);
        return new ZEPAPIResponse().setOk().setMessage("ok");
      }
    } else if (command.equalsIgnoreCase("empty")) {
      if(attribute!=null) {
        config.deleteAttribute(attribute);
        return new ZEPAPIResponse().setOk().setMessage("ok");
      }else {
        throw new RuntimeException("Invalid empty command without attribute");
      }
    } else if(command.equalsIgnoreCase("get")) {
      // Passes the command helper, the resolved config and the attribute, which may be null.
      return mGetConfigCommandHandler.handle(mConfigProvider, config, attribute);
    }

    // Reached only for a command other than set, empty or get.
    throw new RuntimeException("Invalid command "+command);
  }
}
