/*
 * Parses an address string once into a lower-cased account part and a resource kept as given, and
 * compares on both parts. Callers that need only the account use toString or withoutSession.
 */
package com.jalretia.newchat.address;

import org.jetbrains.annotations.NotNull;

/**
 * A chat address: the account address (lower case) and, for one session, a resource after "/".
 * toString gives the account address; resourceAddress gives the full address with the resource.
 */
public class SpecificAddress
{
  private final String mAddress;
  private final String mResource;

  public SpecificAddress(@NotNull String address)
  {
    // Splits at the first slash, and only the account part is lower-cased; example: " A@B/Res "
    // gives account "a@b" and resource "Res".
    String value = address.trim();
    int slash = value.indexOf('/');
    if (slash >= 0)
    {
      mAddress = value.substring(0, slash).toLowerCase();
      mResource = value.substring(slash + 1);
    }
    else
    {
      mAddress = value.toLowerCase();
      mResource = "";
    }
  }

  public SpecificAddress(@NotNull String address, @NotNull String resource)
  {
    // Rebuilds the string form and parses it. A slash in the resource stays in the resource, but a
    // slash in the address splits there: "a/b" with "c" gives account "a" and resource "b/c".
    this(address.trim().toLowerCase() + (resource.isEmpty() ? "" : "/" + resource));
  }

  @NotNull
  public String resourceAddress()
  {
    if (mResource.isEmpty())
    {
      return mAddress;
    }
    return mAddress + "/" + mResource;
  }

  @NotNull
  public String getResource()
  {
    return mResource;
  }

  public boolean hasResource()
  {
    return !mResource.isEmpty();
  }

  @NotNull
  public SpecificAddress withoutSession()
  {
    return new SpecificAddress(mAddress);
  }

  @NotNull
  public String getDomain()
  {
    int at = mAddress.indexOf('@');
    // The text after the first "@", or the whole account when there is no "@".
    return at < 0 ? mAddress : mAddress.substring(at + 1);
  }

  @Override
  public String toString()
  {
    return mAddress;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof SpecificAddress))
    {
      return false;
    }
    SpecificAddress that = (SpecificAddress) o;
    return mAddress.equals(that.mAddress) && mResource.equals(that.mResource);
  }

  @Override
  public int hashCode()
  {
    // Combines both parts, as equals does.
    return 31 * mAddress.hashCode() + mResource.hashCode();
  }
}
