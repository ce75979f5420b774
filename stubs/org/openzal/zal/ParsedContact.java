// Stand-in for the host mail server's API (org.openzal.zal): the fields and attachments of a contact to store.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParsedContact
{
  @NotNull private final Map<String, String> mFields;
  @NotNull private final List<Contact.ContactAttachment> mAttachments;

  public ParsedContact(@NotNull Map<String, String> fields)
  {
    this(fields, (List<Contact.ContactAttachment>) null);
  }

  /**
   * @param content the attachments in the form a contact's blob holds them
   */
  public ParsedContact(@NotNull Map<String, String> fields, @Nullable byte[] content)
  {
    this(fields, decode(content));
  }

  public ParsedContact(@NotNull Map<String, String> fields, @Nullable List<Contact.ContactAttachment> attachments)
  {
    mFields = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> field : fields.entrySet())
    {
      if (field.getKey() != null && field.getValue() != null)
      {
        mFields.put(field.getKey(), field.getValue());
      }
    }
    mAttachments = attachments == null ? new ArrayList<Contact.ContactAttachment>()
      : new ArrayList<Contact.ContactAttachment>(attachments);
  }

  public ParsedContact(@NotNull Contact contact)
  {
    this(contact.getFields(), contact.getAttachments());
  }

  @NotNull
  public Map<String, String> getFields()
  {
    return mFields;
  }

  @NotNull
  public List<Contact.ContactAttachment> getAttachments()
  {
    return Collections.unmodifiableList(mAttachments);
  }

  public boolean hasAttachments()
  {
    return !mAttachments.isEmpty();
  }

  /**
   * The attachments as the contact's blob content, null when there are none.
   */
  @Nullable
  public byte[] getContent()
  {
    return Contact.ContactAttachment.encode(mAttachments);
  }

  @Nullable
  private static List<Contact.ContactAttachment> decode(@Nullable byte[] content)
  {
    if (content == null || content.length == 0)
    {
      return null;
    }
    try
    {
      return Contact.ContactAttachment.decode(new ByteArrayInputStream(content));
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read contact attachments: " + e.getMessage(), e);
    }
  }
}
