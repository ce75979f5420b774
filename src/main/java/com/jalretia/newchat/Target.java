/*
 * Holds an event's recipient addresses, fixed at construction with zero, one or two entries.
 */
package com.jalretia.newchat;

import com.jalretia.newchat.address.SpecificAddress;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The addresses an event is meant for; empty for events answered on the session that asked.
 */
public class Target
{
  private final List<SpecificAddress> mAddresses;

  public Target()
  {
    // Immutable empty list; EventMessageBuilder gives messages read from the database this form.
    mAddresses = Collections.emptyList();
  }

  public Target(@NotNull SpecificAddress address)
  {
    mAddresses = Collections.singletonList(address);
  }

  public Target(@NotNull SpecificAddress first, @NotNull SpecificAddress second)
  {
    List<SpecificAddress> addresses = new ArrayList<SpecificAddress>(2);
    addresses.add(first);
    addresses.add(second);
    // Wrapped so callers of getAddresses can't change it, which matches the other two forms.
    mAddresses = Collections.unmodifiableList(addresses);
  }

  @NotNull
  public List<SpecificAddress> getAddresses()
  {
    return mAddresses;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (SpecificAddress address : mAddresses)
    {
      // A comma goes only between entries; example: a and b/r give "a,b/r".
      if (sb.length() > 0)
      {
        sb.append(",");
      }
      sb.append(address.resourceAddress());
    }
    return sb.toString();
  }
}
