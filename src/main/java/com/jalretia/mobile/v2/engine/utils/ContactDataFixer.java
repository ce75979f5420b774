/*
 * Normalizes contact fields and works only on the result of contactData.clone(). Fields whose
 * names start with "email" pass through the address fixer. Birthday and anniversary are reparsed
 * as UTC dates and rewritten in the birthday format. A base64 picture field is converted to JPEG
 * and appended to the caller's attachment list. A date that cannot be parsed is logged and
 * dropped, and the rest of the contact is still processed.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.images.ImageConverter;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;
import com.jalretia.mobile.v2.engine.mime.EmailAddressFixer;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.Contact;
import org.openzal.zal.lib.Filter;

@Singleton
public class ContactDataFixer
{
  private final static String PICTURE_FIELD = "picture";
  private final static String EMAIL_PREFIX = "email";
  private final static String BIRTHDAY_FIELD = "birthday";
  private final static String ANNIVERSARY_FIELD = "anniversary";

  private final EmailAddressFixer mEmailAddressFixer;
  private final ImageConverter mImageConverter;

  @Inject
  public ContactDataFixer(
    EmailAddressFixer emailAddressFixer,
    ImageConverter imageConverter)
  {
    mEmailAddressFixer = emailAddressFixer;
    mImageConverter = imageConverter;
  }

  public ContactCommandData fixContactData(
    ContactCommandData contactData,
    List<Contact.ContactAttachment> contactAttachments)
  {
    ContactCommandData fixedData = contactData.clone();
    fixEmailAddresses(fixedData);
    fixBirthday(fixedData);
    fixAnniversary(fixedData);
    // contactAttachments must accept add. An attachment is appended only when the picture converts
    // successfully.
    extractProfilePic(fixedData, contactAttachments);
    return fixedData;
  }

  /**
   * Visits only the entries that the filter below keeps, and overwrites each one with the fixed
   * address under the same key.
   */
  private void fixEmailAddresses(ContactCommandData contactData) {
    EmailAddressIterator it = new EmailAddressIterator(contactData.iterator());
    while (it.hasNext()) {
      Map.Entry<String, String> next = it.next();
      String mail = next.getValue();
      contactData.setField(next.getKey(), mEmailAddressFixer.fix(mail));
    }
  }

  private void fixBirthday(ContactCommandData contactData) {
    try {
      if (contactData.hasField(BIRTHDAY_FIELD)) {
        long date = MobileDateUtils.parseUTCDate((String) contactData.getField(BIRTHDAY_FIELD).getValue());
        contactData.setField(BIRTHDAY_FIELD, MobileDateUtils.formatBirthday(date));
      }
    } catch (ParseException ex) {
      ZELog.mobile.warn("Unable to parse birthday: "+contactData.getField(BIRTHDAY_FIELD).getValue());
      contactData.removeField(BIRTHDAY_FIELD);
    }
  }

  /**
   * Parses and reformats the same way as fixBirthday; the anniversary is also written with
   * formatBirthday.
   */
  private void fixAnniversary(ContactCommandData contactData) {
    try {
      if (contactData.hasField(ANNIVERSARY_FIELD)) {
        long date = MobileDateUtils.parseUTCDate((String) contactData.getField(ANNIVERSARY_FIELD).getValue());
        contactData.setField(ANNIVERSARY_FIELD, MobileDateUtils.formatBirthday(date));
      }
    } catch (ParseException ex) {
      ZELog.mobile.warn("Unable to parse anniversary: "+contactData.getField(ANNIVERSARY_FIELD).getValue());
      contactData.removeField(ANNIVERSARY_FIELD);
    }
  }

  /**
   * When the field exists it is removed in every branch, so a picture leaves this method only as
   * an attachment. An empty string produces no attachment. If the converter returns no value, the
   * picture is dropped without a log entry.
   */
  private void extractProfilePic(
    ContactCommandData contactData,
    List<Contact.ContactAttachment> contactAttachments)
  {
    if (contactData.hasField(PICTURE_FIELD)) {
      String pic = (String) contactData.getField(PICTURE_FIELD).getValue();
      if (pic.length() > 0) {
        byte[] data = Base64.decodeBase64((String) contactData.getField(PICTURE_FIELD).getValue());
        Optional<byte[]> imageJpeg = mImageConverter.convertImageToSimpleJpeg(data);
        if (imageJpeg.hasValue()) {
          Contact.ContactAttachment contactAttachment = new Contact.ContactAttachment(
            imageJpeg.getValue(),
            "image/jpeg",
            "image",
            "contact.jpg"
          );
          contactAttachments.add(contactAttachment);
        }
      }

      contactData.removeField(PICTURE_FIELD);
    }
  }

  private class EmailAddressIterator extends FilteredIterator<Map.Entry<String,String>>
  {
    public EmailAddressIterator(Iterator<Map.Entry<String, String>> iterator)
    {
      super(new Filter<Map.Entry<String, String>>()
      {
        @Override
        public boolean filterOut(Map.Entry<String, String> itemInfo)
        {
          String key = itemInfo.getKey();
          // Returning true skips the entry. The key check lowercases first, so "Email2" is kept
          // while "homeEmail" is skipped. Entries whose value the Optional reports as absent are
          // skipped too.
          if (!key.toLowerCase().startsWith(EMAIL_PREFIX)) {
            return true;
          }
          Optional<String> emailField = new Optional<String>(itemInfo.getValue());
          if (!emailField.hasValue()) {
            return true;
          }
          return false;
        }

        // Chained filters are not supported, so the child is ignored.
        @Override
        public void setChildFilter(Filter<Map.Entry<String, String>> child)
        {

        }
      }, iterator);
    }
  }
}
