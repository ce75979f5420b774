/*
 * Builds a default sender address for an account, or an empty InternetAddress when the account is
 * null. The name comes from the preferred From display, else the display name, else the common
 * name, else the given name. The address comes from the preferred From address, else the first
 * mail delivery address, else the account name.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.mail.internet.InternetAddress;

import org.openzal.zal.Account;
import org.openzal.zal.Utils;

public class DefaultForAccountGetter
{
  InternetAddress getDefaultForAccount(
      Account account
  )
  {
    InternetAddress defaultFrom = new InternetAddress();

    if(account != null)
    {
      String name = account.getPrefFromDisplay();
      if (name == null)
      {
        name = account.getDisplayName();
      }
      // A display name equal to the account name is also replaced by the common name.
      if (name == null || name.equals(account.getName()))
      {
        name = account.getCn();
      }
      if (name == null)
      {
        name = account.getGivenName();
      }

      String mail = account.getPrefFromAddress();

      if (mail == null)
      {
        final Collection<String> deliveryAddressList = account.getMailDeliveryAddress();
        if (!deliveryAddressList.isEmpty())
        {
          mail = deliveryAddressList.iterator().next();
        }
        else
        {
          mail = account.getName();
        }
      }

      defaultFrom.setAddress(mail);
      if ((name != null) && !ZEUtils.isBlank(name))
      {
        try
        {
          defaultFrom.setPersonal(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          ZELog.mobile.warn(Utils.exceptionToString(e));
        }
      }
    }
    return defaultFrom;
  }
}
