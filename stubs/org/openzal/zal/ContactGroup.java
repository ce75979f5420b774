// Stand-in for the host mail server's API (org.openzal.zal): the members of a contact group, encoded as the "groupMember" field.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup
{
  public enum Type
  {
    CONTACT_REF("C"),
    GAL_REF("G"),
    INLINE("I");

    @NotNull private final String mCode;

    Type(@NotNull String code)
    {
      mCode = code;
    }

    @NotNull
    public String getCode()
    {
      return mCode;
    }
  }

  @NotNull private final List<Type> mTypes = new ArrayList<Type>();
  @NotNull private final List<String> mValues = new ArrayList<String>();

  public ContactGroup()
  {
  }

  /**
   * Adds a member; the same member twice is an error.
   */
  public void addMember(@NotNull Type type, @NotNull String value)
  {
    for (int i = 0; i < mTypes.size(); i++)
    {
      if (mTypes.get(i) == type && mValues.get(i).equals(value))
      {
        throw new ZimbraException("duplicate contact group member: " + value);
      }
    }
    mTypes.add(type);
    mValues.add(value);
  }

  /**
   * Metadata {"m": [{"t": type code, "v": value}, ...]}.
   */
  @NotNull
  public String encode()
  {
    MetadataList members = new MetadataList();
    for (int i = 0; i < mTypes.size(); i++)
    {
      Metadata member = new Metadata();
      member.put("t", mTypes.get(i).getCode());
      member.put("v", mValues.get(i));
      members.add(member);
    }
    Metadata metadata = new Metadata();
    metadata.put("m", members);
    return metadata.toString();
  }
}
