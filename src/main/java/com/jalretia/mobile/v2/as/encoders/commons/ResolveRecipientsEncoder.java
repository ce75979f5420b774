/*
 * Writes a ResolveRecipients response as nested tags through AsWriter, with one handler per event
 * type. The StartEvent handler writes the header and opens the outer element. The
 * ResolveRecipientsEvent handler then writes the status and each response, and the EndEvent
 * handler closes the outer element, so these three run in that order. The response, availability,
 * certificates and picture handlers each open their own element and close it before returning.
 * Recipients get their wrapping element from the private list helper.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsResponseEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class ResolveRecipientsEncoder extends EncoderAdapter {

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(2565); // ResolveRecipients
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException {
    // Status goes directly under the outer element, ahead of any Response; when the response list
    // is absent, only the status is written.
    writer.writeTagWithContent(2567, event.getStatus().getCode()); // Status
    if (event.getResponse().hasValue()) {
      for (ResolveRecipientsResponseEvent response : event.getResponse().getValue()) {
        encode(writer, response);
      }
    }
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsResponseEvent event) throws IOException {
    writer.writeTagWithContent(2566); // Response
    writer.writeTagWithContent(2576, event.getTo()); // To
    writer.writeTagWithContent(2567, event.getStatus().getCode()); // Status
    Optional<Integer> count = event.getRecipientCount();
    // A missing or zero count suppresses both RecipientCount and every recipient, even when
    // recipient data is present; for example, count 0 with two recipients writes neither.
    if (count.hasValue() && count.getValue() > 0) {
      writer.writeTagWithContent(2578, // RecipientCount
          count.getValue());
      if (event.getRecipient().hasValue()) {
        encode(writer, event.getRecipient().getValue());
      }
    }
    // Closes the Response element opened at the top of this method.
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException {
    // Writes only the child tags; the enclosing Recipient element is opened and closed by the list
    // helper, so calling this directly yields unwrapped children.
    writer.writeTagWithContent(2568, event.getType().getCode()); // Type
    writer.writeTagWithContent(2570, event.getDisplayName()); // DisplayName
    writer.writeTagWithContent(2571, event.getEmailAddress()); // EmailAddress
    if(event.getAvailability().hasValue()) {
      encode(writer, event.getAvailability().getValue());
    }
    if(event.getCertificates().hasValue()) {
      encode(writer, event.getCertificates().getValue());
    }
    // Pictures are looped over without a presence check; an empty list writes no Picture element.
    for (ResolveRecipientsPictureEvent pic: event.getPicture()) {
      encode(writer, pic);
    }
  }

  /**
   * Wraps each recipient in its own Recipient element, in list order; an empty list writes
   * nothing.
   */
  private void encode(AsWriter writer, List<ResolveRecipientsRecipientEvent> events) throws IOException {
    for (ResolveRecipientsRecipientEvent event: events) {
      writer.writeTagWithContent(2569); // Recipient
      encode(writer, event);
      writer.writeEndTag();
    }
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event) throws IOException {
    writer.writeTagWithContent(2582); // Availability
    writer.writeTagWithContent(2567, event.getStatus().getCode()); // Status
    // Only the MergedFreeBusy tag is conditional; the end tag is written either way.
    if (event.getMergedFreeBusy().hasValue())
    writer.writeTagWithContent(2585, event.getMergedFreeBusy().getValue()); // MergedFreeBusy
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event) throws IOException {
    writer.writeTagWithContent(2572); // Certificates
    writer.writeTagWithContent(2567, event.getStatus().getCode()); // Status
    // Each optional tag is checked on its own, so any subset may appear, always in this fixed
    // order after Status.
    if(event.getCertificateCount().hasValue())
    writer.writeTagWithContent(2581, event.getCertificateCount().getValue()); // CertificateCount
    if(event.getRecipientCount().hasValue())
    writer.writeTagWithContent(2578, event.getRecipientCount().getValue()); // RecipientCount
    if(event.getCertificate().hasValue())
    writer.writeTagWithContent(2573, event.getCertificate().getValue()); // Certificate
    if(event.getMiniCertificate().hasValue())
    writer.writeTagWithContent(2574, event.getMiniCertificate().getValue()); // MiniCertificate
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsPictureEvent event)
      throws IOException {
    writer.writeTagWithContent(2586); // Picture
    writer.writeTagWithContent(2567, event.getStatus().getCode()); // Status
    if(event.getData().hasValue())
    writer.writeTagWithContent(2588, new ByteArrayInputStream(event.getData().getValue())); // Data
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent startEvent) throws IOException {
    // Closes the outer element opened by the StartEvent handler.
    writer.writeEndTag();
  }
}
