/*
 * Writes a Search response through AsWriter as a sequence of open and close events. StartEvent
 * opens the Search element, SearchResponseEvent writes the status and opens Response, and the
 * store handler opens Store; the close-store, close-response and end handlers then each write one
 * end tag. Each Result element is filled first by an injected result encoder, then with either
 * mail properties or GAL contact properties. Body preferences for mail properties come from sync
 * options stored by an earlier SearchPropertiesEvent, which is the only state kept between calls.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.utils.SearchGalProperty;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;
import java.util.List;

public class SearchEncoder extends EncoderAdapter {
  private static final int SEARCH  = 0xF05; //3845
  private static final int STATUS  = 0xF0C; //3852
  private static final int RESPONSE  = 0xF0D;
  private static final int STORE  = 0xF07;
  private static final int PROPERTIES  = 0xF0F;
  private static final int RESULT  = 0xF0E;
  private static final int PICTURE  = 0xF10;
  private static final int PICTURE_DATA  = 0xF12;
  private static final int RANGE  = 0xF0B;
  private static final int TOTAL  = 0xF10;

  /**
   * Contact property tags used by encodeGalProperties; the two public ones are also visible
   * outside this class.
   */
  private static final int FIRSTNAME  = 0x100B;
  public static final int EMAIL_ADDRESS  = 0x100F;
  public static final int DYSPLAY_NAME  = 0x1005;
  private static final int PHONE  = 0x1006;
  private static final int OFFICE  = 0x1007;
  private static final int LAST_NAME  = 0x100C;
  private static final int TITLE  = 0x1008;
  private static final int COMPANY  = 0x1009;
  private static final int ALIAS  = 0x100A;
  private static final int MOBILE_PHONE  = 0x100E;
  private static final int HOME_PHONE  = 0x100D;

  /**
   * Set by the SearchPropertiesEvent handler and read by the WriteSearchPropertiesEvent handler,
   * so the former must run first; while the field is still null, getBodyPreference fails with a
   * NullPointerException.
   */
  private SyncOptions mSyncOptions;

  private final EmailApplicationDataEncoder mEmailApplicationDataEncoder;
  private final SearchResultEncoder mSearchResultEncoder;
  private final RightManagementLicenseEncoder mRightManagementLicenseEventEncoder;

  /**
   * Dependencies arrive through Guice constructor injection, and each is kept for the encoder's
   * lifetime.
   */
  @Inject
  public SearchEncoder(EmailApplicationDataEncoder emailApplicationDataEncoder,
                       SearchResultEncoder searchResultEncoder,
                       RightManagementLicenseEncoder rightManagementLicenseEventEncoder) {
    mEmailApplicationDataEncoder = emailApplicationDataEncoder;
    mSearchResultEncoder = searchResultEncoder;
    mRightManagementLicenseEventEncoder = rightManagementLicenseEventEncoder;
  }

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(SEARCH);

  }

  @Override
  public void encode(AsWriter writer, SearchResponseEvent event) throws
      IOException {
    writer.writeTagWithContent(STATUS, event.getStatus().getCode()); //3852
    writer.writeTagWithContent(RESPONSE);
    // Response stays open after this call; the nested store content goes inside it, and a later
    // end tag from the CloseSearchResponseEvent handler closes it.
    encode(writer, event.getResponse());
  }

  public void encode(AsWriter writer, SearchStore event) throws
      IOException {
    writer.writeTagWithContent(STORE);
    // Store is left open for results; the SearchCloseStoreEvent handler later writes Range and
    // Total, then its end tag. Status is read with getValue and no hasValue check, so the store is
    // expected to carry one.
    writer.writeTagWithContent(STATUS, event.getStatus().getValue().getCode()); //3852
  }

  @Override
  public void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException {
    writer.writeTagWithContent(RESULT);
    // The injected result encoder writes its part inside Result, before any properties.
    mSearchResultEncoder.encode(writer, event);

    if (event.getProperties().hasValue()) {
      encode(writer, event.getProperties().getValue());
    }
    // Mail properties take precedence: GAL properties are written only when no mail properties
    // exist, so at most one Properties element appears per result.
    if (event.getGalProperties().hasValue() && !event.getProperties().hasValue()) {
      encodeGalProperties(writer, event.getGalProperties().getValue());
    }

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, SearchPropertiesEvent event)
      throws IOException {
    // Writes nothing and only remembers the sync options for the later WriteSearchPropertiesEvent;
    // getValue is called without a hasValue check.
    mSyncOptions = event.getSyncOptions().getValue();
  }

  @Override
  public void encode(AsWriter writer, WriteSearchPropertiesEvent event)
      throws IOException {
    writer.writeTagWithContent(PROPERTIES);
    com.jalretia.mobile.v2.as.events.data.EmailEventData emailEventData = event.getEmailData().getValue();
    // The body preference is null when the stored options carry no aggregator, and that null is
    // passed on to the email data encoder.
    mEmailApplicationDataEncoder.encode(writer, emailEventData, getBodyPreference(mSyncOptions));
    writer.writeEndTag();
  }

  /**
   * Returns the aggregator's best preference for the Mime type, or null when the options have no
   * aggregator.
   */
  private BodyPreference getBodyPreference(SyncOptions syncOptionsEventValue) {
    BodyPreference bodyPref = null;
    if (syncOptionsEventValue.getBodyPreferenceAggregator().hasValue()) {
      BodyPreferenceAggregator bodyPrerence = syncOptionsEventValue.getBodyPreferenceAggregator().getValue();
      bodyPref = bodyPrerence.getBestBodyPreference(BodyPreferenceType.Mime);
    }
    return bodyPref;
  }

  private void encodeGalProperties(AsWriter writer,
                                   List<SearchGalProperty> events) throws IOException {
    writer.writeTagWithContent(PROPERTIES);

    // Names are matched in this if-else order, and each property writes at most one tag; unmatched
    // names are skipped without error. EmailAddress and EmailAlias both map to EMAIL_ADDRESS, so a
    // list holding one of each yields two such elements. For example, [FirstName, EmailAlias, an
    // unmatched name] writes FIRSTNAME, then EMAIL_ADDRESS, and nothing for the third. An empty
    // list still produces an empty Properties element.
    for (SearchGalProperty event : events) {
      if (event.getName().equals(SearchGalProperty.GalContactTags.LastName)) {
        writer.writeTagWithContent(LAST_NAME, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.FirstName)) {
        writer.writeTagWithContent(FIRSTNAME, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.EmailAddress)) {
        writer.writeTagWithContent(EMAIL_ADDRESS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.EmailAlias)) {
        writer.writeTagWithContent(EMAIL_ADDRESS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.MobilePhone)) {
        writer.writeTagWithContent(MOBILE_PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.HomePhone)) {
        writer.writeTagWithContent(HOME_PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Title)) {
        writer.writeTagWithContent(TITLE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Alias)) {
        writer.writeTagWithContent(ALIAS, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Company)) {
        writer.writeTagWithContent(COMPANY, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Office)) {
        writer.writeTagWithContent(OFFICE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.Phone)) {
        writer.writeTagWithContent(PHONE, event.getValue());
      } else if (event.getName().equals(SearchGalProperty.GalContactTags.DisplayName)) {
        writer.writeTagWithContent(DYSPLAY_NAME, event.getValue());
      }
    }

    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, RightManagementLicenseEvent event)
      throws IOException {
    // Delegates entirely to the injected license encoder, with nothing wrapped around its output.
    mRightManagementLicenseEventEncoder.encode(writer, event);
  }

  @Override
  public void encode(AsWriter writer, SearchCloseStoreEvent event)
      throws IOException {
    // Range and Total are each optional; the end tag that follows closes the Store element opened
    // by the store handler.
    if (event.getRange().hasValue()) {
      writer.writeTagWithContent(RANGE, event.getRange().getValue());
    }
    if (event.getTotal().hasValue()) {
      writer.writeTagWithContent(TOTAL, event.getTotal().getValue());
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, CloseSearchResponseEvent event)
      throws IOException {
    // Closes the Response element opened in the SearchResponseEvent handler.
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {
    // Closes the Search element opened by the StartEvent handler.
    writer.writeEndTag();
  }
}
