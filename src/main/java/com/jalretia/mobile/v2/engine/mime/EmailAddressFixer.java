/*
 * Recovers a bare email address from a malformed address string. HTML-escaped angle brackets are
 * unescaped first. Strings with no angle bracket or space are returned as they are, and parseable
 * ones are reduced to their address. The rest are split at '@' and each side is stripped of
 * display-name text and brackets. The repaired address is kept only if it validates; otherwise the
 * unescaped input is returned.
 */
package com.jalretia.mobile.v2.engine.mime;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;

public class EmailAddressFixer
{

  public String fix( final String addressToFix )
  {
    String addressFixed = addressToFix.replace("&lt;","<")
                                      .replace("&gt;", ">");
    if(!StringUtils.containsAny(addressFixed,"<> "))
      return addressFixed;
    if(isValidEmailAddress(addressFixed))
    {
      try
      {
        InternetAddress address = new InternetAddress(addressFixed);
        return address.getAddress();
      }
      catch(AddressException ignored) {}
    }
    StringBuilder sb = new StringBuilder();

    // StringUtils.split drops empty tokens, so "a@@b" gives two parts, and with three or more
    // parts only the first two are used. Without an '@' the input is returned.
    List<String> splitAddress = Arrays.asList(StringUtils.split(addressFixed,"@"));
    if(splitAddress.isEmpty() || splitAddress.size()<2)
      return addressFixed;

    String firstPart = handleFirstPart(splitAddress.get(0));

    String secondPart = handleSecondPart(splitAddress.get(1));

    sb.append(firstPart)
      .append("@")
      .append(secondPart);

    String fixedEmail = sb.toString();
    return isValidEmailAddress(fixedEmail) ? fixedEmail : addressFixed;
  }

  private String handleFirstPart( final String firstPart )
  {
    String splittedFirstPart = firstPart;
    if(StringUtils.containsAny(firstPart,"< "))
    {
      // Example: "John Doe <john" keeps "john". "John doe", with no '<', keeps "doe", the text
      // after the last space.
      splittedFirstPart = StringUtils.substringAfterLast(firstPart, "<");
      if(splittedFirstPart.isEmpty())
      {
        splittedFirstPart = StringUtils.substringAfterLast(firstPart, " ");
        if (splittedFirstPart.isEmpty())
        {
          splittedFirstPart = firstPart;
        }
      }
    }
    return StringUtils.remove(splittedFirstPart.replaceAll("<|>", " "), " ");
  }

  private String handleSecondPart( final String secondPart )
  {
    String splittedSecondPart = secondPart;
    if(StringUtils.containsAny(secondPart,"> "))
    {
      // Mirrors the local part: "example.org> extra" keeps "example.org".
      splittedSecondPart = StringUtils.substringBefore(secondPart, ">");
      if(splittedSecondPart.isEmpty())
      {
        splittedSecondPart = StringUtils.substringBefore(secondPart, " ");
        if (splittedSecondPart.isEmpty())
        {
          splittedSecondPart = secondPart;
        }
      }

    }
    return StringUtils.remove(splittedSecondPart.replaceAll("<|>", " "), " ");
  }

  private boolean isValidEmailAddress( final String email )
  {
    boolean result = true;
    try
    {
      InternetAddress emailAddr = new InternetAddress(email);
      emailAddr.validate();
    }
    catch(AddressException ex)
    {
      result = false;
    }
    return result;
  }

}
