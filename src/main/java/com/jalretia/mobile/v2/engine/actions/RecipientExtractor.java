/*
 * Parses a recipient header of a MIME message into addresses, tolerating semicolon separators and
 * stray angle brackets, and can join the result into one comma-separated string.
 */
package com.jalretia.mobile.v2.engine.actions;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class RecipientExtractor
{
  private static final Address[] sEmptyAddresses = new Address[0];

  public Address[] extractRecipient(MimeMessage mimeMessage,
                                    Message.RecipientType type)
      throws MessagingException
  {
    String[] rawHeaderList = mimeMessage.getHeader(type.toString());
    // An absent header returns the shared zero-length array, whose lack of elements means callers
    // cannot alter it.
    if (rawHeaderList == null) {
      return sEmptyAddresses;
    }

    ArrayList<Address> addressList = new ArrayList<>();
    for (String header : rawHeaderList) {
      // Semicolons become commas so a header like "a; b" parses as two addresses; parsing is
      // non-strict.
      header = header.replaceAll(";", ",");
      InternetAddress[] parsedAddresses = InternetAddress.parseHeader(header, false);
      for (InternetAddress address : parsedAddresses) {
        String normalizedAddress = address.getAddress().replaceAll("[<>]", "");
        address.setAddress(normalizedAddress);
        addressList.add(address);
      }
    }


    return addressList.toArray(new Address[addressList.size()]);
  }

  public String extractRecipientAsString(MimeMessage mimeMessage,
                                         Message.RecipientType type)
      throws MessagingException
  {
    Address[] addressList = extractRecipient(mimeMessage, type);
    StringBuffer sb = new StringBuffer(256);
    for(Address address : addressList) {
      sb.append(address.toString() + ",");
    }
    // Drops the trailing comma; with no addresses the length is 0, and Math.max keeps the bounds
    // valid so an empty string is returned.
    return sb.substring(0, Math.max(0, sb.length() - 1));
  }


}
