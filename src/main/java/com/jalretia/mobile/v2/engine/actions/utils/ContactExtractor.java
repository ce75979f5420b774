/*
 * Builds contact event data from a contact: all its raw fields, birthday and anniversary parsed
 * into dates, tags as categories, and at most one picture, the first image attachment that
 * converts to JPEG and fits the size limit once Base64-encoded.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.images.ImageConverter;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Contact;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.lib.ZimbraVersion;

public class ContactExtractor
{
  private final ConfigAccessor mConfigAccessor;
  /**
   * Fallback limit, compared against the length of the Base64 text rather than the raw image
   * bytes.
   */
  private static final int MAX_PICTURE_SIZE = 49152;
  private final ImageConverter mImageConverter;

  @Inject
  public ContactExtractor(final ConfigAccessor configAccessor, final ImageConverter imageConverter)
  {
    mConfigAccessor = configAccessor;
    mImageConverter = imageConverter;
  }

  public ContactEventData extractInfo(final Contact contact)
  {
    Map<String, String> fields   = contact.getAllFields();

    final Optional<Date> birthday = getBirthday(contact);
    final Optional<Date> anniversary   = getAnniversary(contact);
    final Optional<String> picture = getContactPicture(contact);

    // Empty by default; a non-empty tag array becomes a fixed-size list view over that array.
    List<String> categories = Collections.emptyList();
    String[] tags = contact.getTags();
    if (tags != null && tags.length > 0)
    {
      categories = Arrays.asList(tags);
    }

    return new ContactEventData(fields, picture, categories , birthday, anniversary);
  }

  private Optional<Date> getBirthday(Contact contact )
  {
    final String birthday;
    birthday = contact.get("birthday");
    if(birthday == null)
    {
      return new Optional<>(null);
    }
    else
    {
      return getFormattedData(birthday);
    }
  }

  private Optional<Date> getAnniversary(Contact contact)
  {
    final String anniversary;
    anniversary = contact.get("anniversary");
    if(anniversary == null)
    {
      return new Optional<>(null);
    }
    else
    {
      return getFormattedData(anniversary);
    }
  }

  /**
   * Shared by birthday and anniversary; an unparseable value is logged and yields an Optional
   * built from null, just as a missing field does.
   */
  private Optional<Date> getFormattedData(final String value)
  {
    try
    {
      return new Optional<>(new Date(MobileDateUtils.parseBirthday(value)));
    }
    catch(ParseException e)
    {
      ZELog.mobile.warn("Unable to parse date: " + value);
    }
    return new Optional<>(null);
  }

  private int getMaxContactPictureSize()
  {
    // Newer server versions read the limit from local config; older ones use MAX_PICTURE_SIZE.
    if (ZimbraVersion.current.isAtLeast(7, 1, 1))
    {
      return LocalConfig.getInt("zimbra_activesync_contact_image_size");
    }
    else
    {
      return MAX_PICTURE_SIZE;
    }
  }

  private Optional<String> getContactPicture(Contact contact)
  {
    Optional<String> pictureNotFound = new Optional<String>();

    for(Contact.ContactAttachment attachment : contact.getAttachments())
    {
      // Only image attachments with a positive size are tried; conversion failures, images that do
      // not convert, and oversized results move on to the next attachment.
      if(attachment.getContentType().startsWith("image/") && attachment.getSize() > 0)
      {
        final Optional<byte[]> simpleImage;
        try
        {
          simpleImage = mImageConverter.convertImageToSimpleJpeg(attachment.getContent());
          if (!simpleImage.hasValue())
          {
            continue;
          }
          String b64Picture = new String(Base64.encodeBase64(simpleImage.getValue()));
          // Base64 grows data by a third: a 40,000-byte JPEG encodes to 53,336 characters, which
          // fails the 49,152 fallback limit.
          if (b64Picture.length() >= getMaxContactPictureSize())
          {
            continue;
          }
          // The first picture that fits wins and ends the loop; if none does, the empty Optional
          // created above is returned.
          pictureNotFound = new Optional<String>(b64Picture);
          break;
        }
        catch(Exception e)
        {
          ZELog.mobile.warn("Unable to convert contact's image: " + e.getMessage());
        }
      }
    }
    return pictureNotFound;
  }
}
