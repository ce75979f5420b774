/*
 * Serializes one contact into a stream of tagged elements through an AsWriter. encode walks the
 * contact's fields in a fixed order and writes one tag with its content for each field the contact
 * reports as present, so absent fields produce no output at all. Categories and notes go to the
 * two injected collaborators, the categories encoder and the body content encoder. Birthday and
 * anniversary pass through formatDate first. The writer is the only thing changed during a call,
 * and the output order is the statement order inside encode.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.util.Date;

/**
 * Holds no per-call state: the two collaborators are fixed at construction and each encode call
 * works only on its arguments, so one instance can serve many contacts in turn. An IOException
 * from the writer or a collaborator propagates out of encode and leaves any elements already
 * written in the stream.
 */
public class ContactApplicationDataEncoderImpl implements ContactApplicationDataEncoder
{
  /**
   * Tag codes keyed by contact element. The literals in encode carry the same values, for example
   * 0x013c for TAG_PICTURE and 0x0c07 for TAG_IMADDRESS1, so finding where a tag is written means
   * searching for the hex value as well as the name.
   */
  private static final int TAG_PICTURE = 0x013c;
  private static final int TAG_EMAIL = 0x011b;
  private static final int TAG_EMAIL2 = 0x011c;
  private static final int TAG_EMAIL3 = 0x011d;
  private static final int TAG_FULLNAME = 0x011e;
  private static final int TAG_FIRSTNAME = 0x011f;
  private static final int TAG_HOMECOUNTRY = 0x0122;
  private static final int TAG_HOMEFAX = 0x0126;
  private static final int TAG_HOMEPHONE = 0x0127;
  private static final int TAG_WORKPHONE2 = 0x010c;
  private static final int TAG_HOMEPHONE2 = 0x0120;
  private static final int TAG_HOMECITY = 0x0121;
  private static final int TAG_HOMESTATE = 0x0124;
  private static final int TAG_HOMESTREET = 0x0125;
  private static final int TAG_HOMEPOSTALCODE = 0x0123;
  private static final int TAG_JOBTITLE = 0x0128;
  private static final int TAG_LASTNAME = 0x0129;
  private static final int TAG_MIDDLENAME = 0x012a;
  private static final int TAG_MOBILEPHONE = 0x012b;
  private static final int TAG_OFFICE = 0x012c;
  private static final int TAG_OTHERCITY = 0x012d;
  private static final int TAG_OTHERCOUNTRY = 0x012e;
  private static final int TAG_OTHERPOSTALCODE = 0x012f;
  private static final int TAG_OTHERSTATE = 0x0130;
  private static final int TAG_OTHERSTREET = 0x0131;
  private static final int TAG_PAGER = 0x0132;
  private static final int TAG_COMPANY = 0x0119;
  private static final int TAG_DEPARTMENT = 0x011a;
  private static final int TAG_WORKCITY = 0x010d;
  private static final int TAG_WORKCOUNTRY = 0x010e;
  private static final int TAG_WORKFAX = 0x0112;
  private static final int TAG_WORKPHONE = 0x0113;
  private static final int TAG_WORKPOSTALCODE = 0x010f;
  private static final int TAG_WORKSTATE = 0x0110;
  private static final int TAG_WORKSTREET = 0x0111;
  private static final int TAG_OTHERPHONE = 0x0133;
  private static final int TAG_ASSISTANTNAME = 0x0106;
  private static final int TAG_CHILDREN = 0x0117;
  private static final int TAG_SPOUSE = 0x0134;
  private static final int TAG_YOMIFIRSTNAME = 0x0139;
  private static final int TAG_YOMILASTNAME = 0x013a;
  private static final int TAG_YOMICOMPANYNAME = 0x0138;
  private static final int TAG_ASSISTANTPHONE = 0x0107;
  private static final int TAG_BIRTHDAY = 0x0108;
  private static final int TAG_ANNIVERSARY = 0x0105;
  private static final int TAG_COMPANYPHONE = 0x0c0b;
  private static final int TAG_MANAGERNAME = 0x0c0a;
  private static final int TAG_NICKNAME = 0x0c0d;
  private static final int TAG_IMADDRESS1 = 0x0c07;
  private static final int TAG_IMADDRESS2 = 0x0c08;
  private static final int TAG_IMADDRESS3 = 0x0c09;
  private static final int TAG_CARPHONE = 0x0114;
  private static final int TAG_HOMEURL = 0x0137;
  private static final int TAG_NAMESUFFIX = 0x0135;
  private static final int TAG_NAMEPREFIX = 0x0136;
  private static final int TAG_AS_BODY = 0x110a;
  private static final int TAG_AS_DATA = 0x110b;
  private static final int TAG_AS_DATA_SIZE = 0x110c;
  private static final int TAG_AS_TRUNCATED = 0x110d;
  private static final int TAG_AS_TYPE = 0x1106;
  /**
   * Writes the notes element; set once by the constructor and read by encode and toString.
   */
  private BodyContentEncoder mBodyContentEncoder;
  /**
   * Writes the categories list; also set only by the constructor.
   */
  private ContactsCategoriesEncoder mContactsCategoriesEncoder;

  /**
   * Stores both collaborators as given, with no null check; a null surfaces later as a
   * NullPointerException from toString, or from encode when the contact has notes or categories.
   */
  public ContactApplicationDataEncoderImpl(BodyContentEncoder bodyContentEncoder,
      ContactsCategoriesEncoder contactsCategoriesEncoder)
  {
    mBodyContentEncoder = bodyContentEncoder;
    mContactsCategoriesEncoder = contactsCategoriesEncoder;
  }

  /**
   * Prints the simple class name and then each collaborator's own toString on an indented line,
   * inside braces, so the wiring of this encoder can be read from one string.
   */
  @Override public String toString()
  {
    return getClass().getSimpleName() + " {\n  " +
        mBodyContentEncoder.toString() + "\n  " +
        mContactsCategoriesEncoder.toString() + "\n}";
  }

  /**
   * Each element has its own presence test, so a contact with no fields set makes no writer call
   * at all. The order of the blocks is the order of elements in the output, and moving a block
   * moves its element. bodyPreference is used only for the notes and is passed through unchanged.
   */
  @Override public void encode(AsWriter writer, ContactEventData contact, BodyPreference bodyPreference)
      throws IOException
  {
    //<Picture xmlns="Contacts">
    if (contact.getPicture().hasValue()) {
      // Picture, birthday and anniversary are read through a holder with hasValue and getValue
      // instead of a has-method on the contact; getValue is only called after hasValue returns
      // true.
      writer.writeTagWithContent(0x013c, contact.getPicture().getValue());
    }

    //<Categories xmlns="Contacts">
    if (contact.hasCategories()) {
      // The whole list goes to the categories encoder in one call, and that encoder writes its own
      // elements; it is not called when the contact reports no categories.
      mContactsCategoriesEncoder.encode(writer, contact.getCategories());
    }

    //<FirstName xmlns="Contacts">George</FirstName>
    if (contact.hasFirstName()) {
      writer.writeTagWithContent(0x011f, contact.getFirstName());
    }

    //<LastName xmlns="Contacts">Costanza</LastName>
    if (contact.hasLastName()) {
      writer.writeTagWithContent(0x0129, contact.getLastName());
    }

    //<MiddleName xmlns="Contacts">Zed</MiddleName>
    if (contact.hasMiddleName()) {
      writer.writeTagWithContent(0x012a, contact.getMiddleName());
    }

    //<FullName xmlns="Contacts">Classess</FullName>
    if (contact.hasFullName()) {
      // The full name is written as its own element after the first, last and middle names;
      // nothing here derives it from them, so the parts and the full name are passed through
      // independently.
      writer.writeTagWithContent(0x011e, contact.getFullName());
    }

    //<NamePrefix xmlns="Contacts">Mass.</NamePrefix>
    if (contact.hasNamePrefix()) {
      writer.writeTagWithContent(0x0136, contact.getNamePrefix());
    }

    //<NameSuffix xmlns="Contacts">[IX]</NameSuffix>
    if (contact.hasNameSuffix()) {
      writer.writeTagWithContent(0x0135, contact.getNameSuffix());
    }

    //<Notes xmlns="AirSyncBase">Have a <italic>nice</italic> day</Notes>
    if (contact.hasNotes()) {
      // Notes go through the body content encoder instead of a single tag. The same notes value is
      // passed in both content positions and bodyPreference is forwarded, so within this method
      // only this element can depend on bodyPreference.
      mBodyContentEncoder.encodePlainOrHtml(writer, contact.getNotes(), contact.getNotes(), bodyPreference);
    }

    //<Email1Address xmlns="Contacts">george@example.com</Email1Address>
    if (contact.hasEmail()) {
      // The three addresses are independent slots with separate presence tests; a contact with
      // only the second address set writes only that tag, with no empty first element before it.
      writer.writeTagWithContent(0x011b, contact.getEmail());
    }

    //<Email2Address xmlns="Contacts">george2@example.com</Email2Address>
    if (contact.hasEmail2()) {
      writer.writeTagWithContent(0x011c, contact.getEmail2());
    }

    //<Email3Address xmlns="Contacts">george3@example.com</Email3Address>
    if (contact.hasEmail3()) {
      writer.writeTagWithContent(0x011d, contact.getEmail3());
    }

    //<CompanyName xmlns="Contacts">Long John Silver's</CompanyName>
    if (contact.hasCompany()) {
      writer.writeTagWithContent(0x0119, contact.getCompany());
    }

    //<JobTitle xmlns="Contacts">Captain</JobTitle>
    if (contact.hasJobTitle()) {
      writer.writeTagWithContent(0x0128, contact.getJobTitle());
    }

    //<Department xmlns="Contacts">Cursed pearl</Department>
    if (contact.hasDepartment()) {
      writer.writeTagWithContent(0x011a, contact.getDepartment());
    }

    //<WorkAddressCity xmlns="Contacts">Paris</WorkAddressCity>
    if (contact.hasWorkCity()) {
      // The work address parts are not contiguous: fax, phone and second phone are written between
      // country and postal code.
      writer.writeTagWithContent(0x010d, contact.getWorkCity());
    }

    //<WorkAddressCountry xmlns="Contacts">Atlantis</WorkAddressCountry>
    if (contact.hasWorkCountry()) {
      writer.writeTagWithContent(0x010e, contact.getWorkCountry());
    }

    //<WorkFaxNumber xmlns="Contacts">+1 012 345/67</WorkFaxNumber>
    if (contact.hasWorkFax()) {
      writer.writeTagWithContent(0x0112, contact.getWorkFax());
    }

    //<WorkTelephoneNumber xmlns="Contacts">+1 012 345/67</WorkTelephoneNumber>
    if (contact.hasWorkPhone()) {
      writer.writeTagWithContent(0x0113, contact.getWorkPhone());
    }

    //<Business2PhoneNumber xmlns="Contacts">+1 012 345/67</Business2PhoneNumber>
    if (contact.hasWorkPhone2()) {
      // The second work phone uses 0x010c, a lower value than the other work tags, even though it
      // is written after them; tag values do not follow output order.
      writer.writeTagWithContent(0x010c, contact.getWorkPhone2());
    }

    //<WorkAddressPostalCode xmlns="Contacts">12345 / 01234</WorkAddressPostalCode>
    if (contact.hasWorkPostalCode()) {
      writer.writeTagWithContent(0x010f, contact.getWorkPostalCode());
    }

    //<WorkAddressState xmlns="Contacts">Paris</WorkAddressState>
    if (contact.hasWorkState()) {
      writer.writeTagWithContent(0x0110, contact.getWorkState());
    }

    //<WorkAddressStreet xmlns="Contacts">Complices</WorkAddressStreet>
    if (contact.hasWorkStreet()) {
      writer.writeTagWithContent(0x0111, contact.getWorkStreet());
    }

    //<HomeAddressState xmlns="Contacts">Paris</HomeAddressState>
    if (contact.hasHomeState()) {
      // The home address parts go out as state, country, city, street, postal code, an order
      // unlike the work and other address blocks, which both start with city.
      writer.writeTagWithContent(0x0124, contact.getHomeState());
    }

    //<HomeAddressCountry xmlns="Contacts">Atlantis</HomeAddressCountry>
    if (contact.hasHomeCountry()) {
      writer.writeTagWithContent(0x0122, contact.getHomeCountry());
    }

    //<HomeAddressCity xmlns="Contacts">Paris</HomeAddressCity>
    if (contact.hasHomeCity()) {
      writer.writeTagWithContent(0x0121, contact.getHomeCity());
    }

    //<HomeAddressStreet xmlns="Contacts">Complices</HomeAddressStreet>
    if (contact.hasHomeStreet()) {
      writer.writeTagWithContent(0x0125, contact.getHomeStreet());
    }

    //<HomeAddressPostalCode xmlns="Contacts">12345 / 01234</HomeAddressPostalCode>
    if (contact.hasHomePostalCode()) {
      writer.writeTagWithContent(0x0123, contact.getHomePostalCode());
    }

    //<HomeTelephoneNumber xmlns="Contacts">+1 012 345/67</HomeTelephoneNumber>
    if (contact.hasHomePhone()) {
      writer.writeTagWithContent(0x0127, contact.getHomePhone());
    }

    //<Home2PhoneNumber xmlns="Contacts">+1 012 345/67</Home2PhoneNumber>
    if (contact.hasHomePhone2()) {
      writer.writeTagWithContent(0x0120, contact.getHomePhone2());
    }

    //<HomeFaxNumber xmlns="Contacts">+1 012 345/67</HomeFaxNumber>
    if (contact.hasHomeFax()) {
      writer.writeTagWithContent(0x0126, contact.getHomeFax());
    }

    //<OtherTelephoneNumber xmlns="Contacts">+1 012 345/67</OtherTelephoneNumber>
    if (contact.hasOtherPhone()) {
      writer.writeTagWithContent(0x0133, contact.getOtherPhone());
    }

    //<MobileTelephoneNumber xmlns="Contacts">+1 012 345/67</MobileTelephoneNumber>
    if (contact.hasMobilePhone()) {
      writer.writeTagWithContent(0x012b, contact.getMobilePhone());
    }

    //<CarTelephoneNumber xmlns="Contacts">+1 012 345/67</CarTelephoneNumber>
    if (contact.hasCarPhone()) {
      writer.writeTagWithContent(0x0114, contact.getCarPhone());
    }

    //<WebPage xmlns="Contacts">http://example.com</WebPage>
    if (contact.hasHomeURL()) {
      writer.writeTagWithContent(0x0137, contact.getHomeURL());
    }

    //<Office xmlns="Contacts">Captain's Live room</Office>
    if (contact.hasOffice()) {
      writer.writeTagWithContent(0x012c, contact.getOffice());
    }

    //<OtherAddressCity xmlns="Contacts">Paris</OtherAddressCity>
    if (contact.hasOtherCity()) {
      writer.writeTagWithContent(0x012d, contact.getOtherCity());
    }

    //<OtherAddressCountry xmlns="Contacts">Atlantis</OtherAddressCountry>
    if (contact.hasOtherCountry()) {
      writer.writeTagWithContent(0x012e, contact.getOtherCountry());
    }

    //<OtherAddressPostalCode xmlns="Contacts">12345 / 01234</OtherAddressPostalCode>
    if (contact.hasOtherPostalCode()) {
      writer.writeTagWithContent(0x012f, contact.getOtherPostalCode());
    }

    //<OtherAddressState xmlns="Contacts">Paris</OtherAddressState>
    if (contact.hasOtherState()) {
      writer.writeTagWithContent(0x0130, contact.getOtherState());
    }

    //<OtherAddressStreet xmlns="Contacts">Complices</OtherAddressStreet>
    if (contact.hasOtherStreet()) {
      writer.writeTagWithContent(0x0131, contact.getOtherStreet());
    }

    //<PagerNumber xmlns="Contacts">+1 012 345/67</PagerNumber>
    if (contact.hasPager()) {
      writer.writeTagWithContent(0x0132, contact.getPager());
    }

    //<AssistantName xmlns="Contacts">Pier</AssistantName>
    if (contact.hasAssistantName()) {
      writer.writeTagWithContent(0x0106, contact.getAssistantName());
    }

    //<Children xmlns="Contacts">Joe</Children>
    if (contact.hasChildren()) {
      writer.writeTagWithContent(0x0117, contact.getChildren());
    }

    //<Spouse xmlns="Contacts">Mary</Spouse>
    if (contact.hasSpouse()) {
      writer.writeTagWithContent(0x0134, contact.getSpouse());
    }

    //<YomiFirstName xmlns="Contacts">Марк</YomiFirstName>
    if (contact.hasYomiFirstName()) {
      // The yomi names have their own presence tests and are written even when the matching first,
      // last or company name is absent.
      writer.writeTagWithContent(0x0139, contact.getYomiFirstName());
    }

    //<YomiLastName xmlns="Contacts">Иванович</YomiLastName>
    if (contact.hasYomiLastName()) {
      writer.writeTagWithContent(0x013a, contact.getYomiLastName());
    }

    //<YomiCompanyName xmlns="Contacts">Electricity Inc</YomiCompanyName>
    if (contact.hasYomiCompanyName()) {
      writer.writeTagWithContent(0x0138, contact.getYomiCompanyName());
    }

    //<AssistnamePhoneNumber xmlns="Contacts">+1 012 345/67</AssistnamePhoneNumber>
    if (contact.hasAssistantPhone()) {
      writer.writeTagWithContent(0x0107, contact.getAssistantPhone());
    }

    //<Birthday xmlns="Contacts">1910-06-18T00:00:00.000Z</Birthday>
    if (contact.getBirthday().hasValue()) {
      // formatDate turns the Date into text before it is written, so the writer receives a string;
      // overriding formatDate changes the birthday and anniversary output together.
      writer.writeTagWithContent(0x0108, formatDate(contact.getBirthday().getValue()));
    }

    //<Anniversary xmlns="Contacts">2004-06-18T04:00:00.000Z</Anniversary>
    if (contact.getAnniversary().hasValue()) {
      writer.writeTagWithContent(0x0105, formatDate(contact.getAnniversary().getValue()));
    }

    //<CompanyMainPhone xmlns="Contacts2">+1 012 356/78</CompanyMainPhone>
    if (contact.hasCompanyPhone()) {
      // Company phone, manager name, nickname and the three IM addresses are the last elements
      // written, after the two dates.
      writer.writeTagWithContent(0x0c0b, contact.getCompanyPhone());
    }

    //<ManagerName xmlns="Contacts2">Muller</ManagerName>
    if (contact.hasManagerName()) {
      writer.writeTagWithContent(0x0c0a, contact.getManagerName());
    }

    //<Nickname xmlns="Contacts2">Chief</Nickname>
    if (contact.hasNickname()) {
      writer.writeTagWithContent(0x0c0d, contact.getNickname());
    }

    //<IMAddress xmlns="Contacts2">skype:georgecostanza</IMAddress>
    if (contact.hasImAddress1()) {
      // The IM addresses map to three fixed tags in slot order, and each value is written as given
      // with no check of any prefix.
      writer.writeTagWithContent(0x0c07, contact.getImAddress1());
    }

    //<IMAddress2 xmlns="Contacts2">hangouts:georgecostanza</IMAddress2>
    if (contact.hasImAddress2()) {
      writer.writeTagWithContent(0x0c08, contact.getImAddress2());
    }

    //<IMAddress3 xmlns="Contacts2">yahoo:georgecostanza</IMAddress3>
    if (contact.hasImAddress3()) {
      writer.writeTagWithContent(0x0c09, contact.getImAddress3());
    }
  }

  /**
   * Protected so a subclass can change how both dates are rendered. Only the millisecond value
   * from getTime reaches the formatter, for example 1000 for a Date one second after the epoch,
   * along with a fixed false flag; encode calls this only after hasValue returns true.
   */
  protected String formatDate(Date date)
  {
    return new UTCDateFormatter(date.getTime(), false).formatUTCDate();
  }
}
