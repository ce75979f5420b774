/*
 * Answers a ResolveRecipients request by turning each requested name into one response event and
 * encoding them all as a single ResolveRecipientsEvent. A name is first looked up as a
 * distribution list; if there is none, the name is run through a GAL search instead. Each account
 * found becomes a recipient event through getResolveRecipientsRecipientEvent, which adds the
 * certificate status, the free/busy data and the picture entries the options ask for. Free/busy
 * data comes over a ZxLink stream opened to the account's mail host. The fields mAmbiguous and
 * mRecipientN are reset by execute and then read and changed by the helpers as the loop runs.
 * Zimbra failures become a ServerError status, and ZxError and ProtocolError become a
 * ProtocolError status, with no responses.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsAvailability;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsPicture;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsResponseEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Built by assisted injection with the mailbox, the requested names and the options of one
 * request, while Provisioning and the stream provider are bound by the injector.
 */
public class ResolveRecipientsAction implements Action
{
  /**
   * Gives only the simple class name, so no recipient data shows up where the action is printed.
   */
  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }

  final private Provisioning mProvisioning;
  final private Mailbox mMailbox;
  final private List<String> mTo;
  final private Optional<ResolveRecipientsOptions> mOptionalOptions;
  /**
   * Shared absent values reused across events; availability is later compared to EmptyAvailability
   * by reference, not by content.
   */
  final private Optional<ResolveRecipientsAvailabilityEvent> EmptyAvailability = new Optional<>();
  final private Optional<ResolveRecipientsCertificatesEvent> EmptyCertificates = new Optional<>();
  final private Optional<List<ResolveRecipientsRecipientEvent>> EmptyRecipientEvent = new Optional<>();
  final private Optional<byte[]> EmptyByteArray = new Optional<>();
  final private Optional<Integer> EmptyInteger = new Optional<>();
  final private Optional<String> EmptyString = new Optional<>();
  final private Optional<Date> EmptyDate = new Optional<>();
  /**
   * Options with every field absent, used when the request carries none, so no certificates,
   * availability or pictures are produced.
   */
  final private ResolveRecipientsOptions EmptyResolveRecipientsOptions = new ResolveRecipientsOptions(EmptyInteger, EmptyInteger,
          EmptyInteger, new Optional<ResolveRecipientsAvailability>(), new Optional<ResolveRecipientsPicture>());
  final private ResolveRecipientsPicture EmptyResolveRecipientsPicture = new ResolveRecipientsPicture(EmptyInteger, EmptyInteger);
  final private ResolveRecipientsAvailability EmptyResolveRecipientsAvailability = new ResolveRecipientsAvailability(new Date(),
          EmptyDate);
  final private ZxLinkStreamProvider mZxLinkStreamProvider;
  final private TimeZone mGMTTimeZone;
  /**
   * Shared GMT calendar used to add seven days to a start time when the request gives no end time.
   */
  final private Calendar mCalendar;
  /**
   * Smallest allowed availability window in milliseconds, 1,800,000.
   */
  final private long m30Minutes;
  final private long mTooDistancesDates;
  /**
   * Reset at the start of execute.
   */
  private int mTotalPictures;
  /**
   * True while the current name's GAL search returned more than one contact; it turns off the
   * availability lookup.
   */
  private boolean mAmbiguous;
  /**
   * Counts the recipient events built in one execute across all names, including distribution list
   * members; at 100 it caps availability lookups.
   */
  private int mRecipientN;

  @Inject
  public ResolveRecipientsAction(
          final @Assisted Mailbox mailbox,
          Provisioning provisioning,
          ZxLinkStreamProvider zxLinkStreamProvider,
          final @Assisted List<String> to,
          final @Assisted Optional<ResolveRecipientsOptions> options
  )
  {
    mMailbox = mailbox;
    mProvisioning = provisioning;
    mTo = to;
    mOptionalOptions = options;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mTotalPictures = 0;
    mGMTTimeZone = TimeZone.getTimeZone("GMT");
    mCalendar = Calendar.getInstance(mGMTTimeZone);
    m30Minutes = 1800 * 1000; // 30 minutes in long
    // The L suffix keeps the product in long: 62 * 86,400,000 is 5,356,800,000, which is more than
    // the int maximum of 2,147,483,647.
    mTooDistancesDates = 62L * 86400 * 1000; // 62 days in long
  }

  @Override
  public void execute(final AsWriter writer, final Encoder encoder) throws Exception
  {
    // Resets the per-request state so a reused instance does not carry counts or ambiguity over
    // from an earlier call.
    ResolveRecipientsOptions options = EmptyResolveRecipientsOptions;
    mAmbiguous = false;
    mRecipientN = 0;
    mTotalPictures = 0;

    try
    {
      // Checked before any lookup; the ProtocolError is caught below, so 101 names yield a
      // ProtocolError status and no partial results.
      if (mTo.size() > 100)
        throw new ProtocolError("The result of including more than 100 To elements in the request is undefined");

      List<ResolveRecipientsResponseEvent> responses = new ArrayList<>();

      if (mOptionalOptions.hasValue())
        options = mOptionalOptions.getValue();

      // Each name adds exactly one response, in request order, unless an exception aborts the
      // whole request.
      for (String recipient : mTo)
      {
        // A name of 257 chars aborts the entire request, not just this entry.
        if (recipient.length() > 256)
          throw new ProtocolError("Recipient is longer than 256 chars");

        Provisioning.GalSearchResult contactList = null;
        DistributionList distributionList = null;
        List<ResolveRecipientsRecipientEvent> recipients = new ArrayList<>();
        mAmbiguous = false;

        // A failed lookup is ignored, so the name falls through to the GAL search.
        try
        {
          distributionList = mProvisioning.getDistributionListByName(recipient);
        }
        catch (ZimbraException ignored) {}

        if (distributionList != null)
        {
          Set<String> members = distributionList.getAllMembersSet();

          // With availability requested, a list collapses into one CONTACT entry carrying the
          // members' merged free/busy instead of one entry per member.
          if (options.getAvailability().hasValue())
          {
            ResolveRecipientsAvailabilityEvent avail;
            // Lists of 20 or more members get MaxDistributionGroupReached, and their members are
            // not looked up.
            if (members.size() >= 20)
              avail = new ResolveRecipientsAvailabilityEvent(
                        ResolveRecipientsAvailabilityEvent.Status.MaxDistributionGroupReached,
                        EmptyString);
            else
            {
              String freeBusy = "";

              // Each member is resolved by account name, which also fetches its own free/busy and
              // raises mRecipientN; members without an account or without free/busy data are left
              // out of the merge, which starts from an empty string.
              for (String name : members)
              {
                  ResolveRecipientsRecipientEvent rec = getResolveRecipientsRecipientEventByName(
                          name, ResolveRecipientsRecipientEvent.Type.GAL,  options);
                  if (rec != null)
                    if (rec.getAvailability().hasValue())
                      if (rec.getAvailability().getValue().getMergedFreeBusy().hasValue())
                      {
                        String f = rec.getAvailability().getValue().getMergedFreeBusy().getValue();
                        freeBusy = this.mergeFreeBusy(freeBusy, f);
                      }
              }

              avail = new ResolveRecipientsAvailabilityEvent(
                        ResolveRecipientsAvailabilityEvent.Status.Success,
                        new Optional<>(freeBusy));
            }

            // The list name becomes the display name and the requested string the email; the entry
            // carries no pictures.
            recipients.add(
            new ResolveRecipientsRecipientEvent(
                    ResolveRecipientsRecipientEvent.Type.CONTACT,
                    distributionList.getName(),
                    recipient,
                    new Optional<>(avail),
                    this.EmptyCertificates,
                    new ArrayList<ResolveRecipientsPictureEvent>()));
          }
          else
          {
            // Without availability, members are listed one by one as CONTACT entries, and names
            // with no account are dropped.
            for (String name : members)
            {
              ResolveRecipientsRecipientEvent rec = getResolveRecipientsRecipientEventByName(name,
                      ResolveRecipientsRecipientEvent.Type.CONTACT, options);
              if (rec != null)
                recipients.add(rec);
            }
          }
        }
        else
        {
          contactList = mProvisioning.galSearch(mMailbox.getAccount(), recipient, 0, -1);

          if (contactList != null)
          {
            List<Provisioning.GalSearchResult.GalContact> resultList = contactList.getContactList();

            // Set only by a GAL search and read later by getResolveRecipientsRecipientEvent, which
            // skips availability while it is true. It is cleared for each recipient, so a
            // distribution list recipient leaves it false.
            mAmbiguous = resultList.size() > 1;

            for(Provisioning.GalSearchResult.GalContact contact: resultList)
            {
              // Gathers the values of the email attributes; every value that contains the
              // requested text as a case-sensitive substring gives its own entry, so "ann" matches
              // both "ann@x" and "joanne@x".
              Set<String> emails = contact.match("email[0-9]*");
              for (String email : emails)
              {
                if (email.contains(recipient))
                {
                  // The contact's zimbraId picks the account; a null result means no account and
                  // the address is skipped.
                  ResolveRecipientsRecipientEvent rec = getResolveRecipientsRecipientEvent(
                          contact.getSingleAttr("zimbraId"), email,
                          ResolveRecipientsRecipientEvent.Type.GAL, options);
                  if (rec != null)
                    recipients.add(rec);
                }
              }
            }
          }
        }

        // NotResolved only when neither lookup found anything; a search that returns contacts
        // whose addresses do not contain the name still takes the else branch, with a count of 0.
        if ((contactList == null  || contactList.getContactList().isEmpty()) &&
                (distributionList == null || distributionList.getAllMembersSet().isEmpty()))
        {
          responses.add(new ResolveRecipientsResponseEvent(
                  ResolveRecipientsResponseEvent.Status.NotResolved,
                  recipient,
                  EmptyInteger,
                  EmptyRecipientEvent));
        }
        else
        {
          // The count is the number of entries built, which can differ from the number of contacts
          // found.
          if (mAmbiguous)
          {
            responses.add(new ResolveRecipientsResponseEvent(
                    ResolveRecipientsResponseEvent.Status.Ambiguous1,
                    recipient,
                    new Optional<>(recipients.size()),
                    new Optional<>(recipients)));
          }
          else
          {
            responses.add(new ResolveRecipientsResponseEvent(
                    ResolveRecipientsResponseEvent.Status.Success,
                    recipient,
                    new Optional<>(recipients.size()),
                    new Optional<>(recipients)));
          }
        }
      }

      // Reached only when every name was processed.
      encoder.encode(writer, new ResolveRecipientsEvent(ResolveRecipientsEvent.Status.Success, new Optional<>(responses)));
    }
    catch (ZimbraException e)
    {
      // Zimbra failures from any lookup drop all responses and report ServerError.
      ZELog.mobile.err("Exception: " + Utils.exceptionToString(e));
      encoder.encode(writer, new ResolveRecipientsEvent(ResolveRecipientsEvent.Status.ServerError, new Optional<>()));
    }
    catch (ZxError e)
    {
      // ZxError comes from a free/busy reply that carries an exception object, and it fails the
      // whole request.
      ZELog.mobile.err("Exception: " + e.toString());
      encoder.encode(writer, new ResolveRecipientsEvent(ResolveRecipientsEvent.Status.ProtocolError, new Optional<>()));
    }
    catch (ProtocolError e)
    {
      ZELog.mobile.err("Exception: " + e.toString());
      encoder.encode(writer, new ResolveRecipientsEvent(ResolveRecipientsEvent.Status.ProtocolError, new Optional<>()));
    }
  }

  /**
   * Checked exception whose message goes only to the log; the client sees just the ProtocolError
   * status.
   */
  static public class ProtocolError extends Exception
  {
    public ProtocolError(String message)
    {
      super(message);
    }
  }

  /**
   * Looks the account up by name and passes its id on; when no account has that name, the id
   * passed on is the empty string.
   */
  private ResolveRecipientsRecipientEvent getResolveRecipientsRecipientEventByName(String name,
          ResolveRecipientsRecipientEvent.Type type, ResolveRecipientsOptions mOptions)
          throws ProtocolError, ZxError, JSONException
  {
    Account account = mProvisioning.getAccountByName(name);
    String id = "";

    if (account != null)
      id = account.getId();
    return getResolveRecipientsRecipientEvent(id, name, type, mOptions);
  }

  /**
   * Builds one recipient event for the account with this id, or returns null when there is none,
   * which callers drop; mRecipientN rises only on the non-null path.
   */
  private ResolveRecipientsRecipientEvent getResolveRecipientsRecipientEvent(String id, String email,
          ResolveRecipientsRecipientEvent.Type type, ResolveRecipientsOptions mOptions)
          throws ProtocolError, ZxError, JSONException
  {
    Optional<ResolveRecipientsAvailabilityEvent> availability = EmptyAvailability;
    Optional<ResolveRecipientsCertificatesEvent> certificates = EmptyCertificates;
    List<ResolveRecipientsPictureEvent> pictures = new ArrayList<>();
    Account account =  mProvisioning.getAccountById(id);
    // A null email becomes "", so an event never carries a null address.
    if (email == null) email = "";


    if (account != null)
    {
      String displayname = account.getDisplayName();

      // Values 1 to 3 each give a NotValidCertificate status with empty fields; any other value
      // throws a ProtocolError that aborts the whole request.
      if (mOptions.getCertificateRetrieval().hasValue())
      {
        switch (mOptions.getCertificateRetrieval().getValue())
        {
          case 1:
          case 2:
          case 3:
            // TODO: implement certificates handling
            certificates = new Optional<>(
                    new ResolveRecipientsCertificatesEvent(
                          ResolveRecipientsCertificatesEvent.Status.NotValidCertificate,
                          EmptyInteger,
                          EmptyInteger,
                          EmptyString,
                          EmptyString));

            break;
          default:
            throw new ProtocolError("Unknown certificate request");
        }
      }

      if (mOptions.getAvailability().hasValue())
      {
        ResolveRecipientsAvailability recipientsAvailability = mOptions.getAvailability().getValue();

        // From the 101st built event on, availability reports MaxRecipientsReached and no server
        // call is made.
        if  (mRecipientN >= 100)
        {
          availability = new Optional<>(
                         new ResolveRecipientsAvailabilityEvent(
                                ResolveRecipientsAvailabilityEvent.Status.MaxRecipientsReached,
                                EmptyString));
        }
        else if (mAmbiguous)
        {
          // TODO: don't use ResolveRecipientsAvailabilityEvent without data
        }
        else
        {
          // An ambiguous search leaves availability absent. An explicit end must be 30 minutes to
          // 62 days after the start: 10:00 to 10:20 is 1,200,000 ms and throws, as does any end
          // before the start.
          Date end_date;
          Date start_date = recipientsAvailability.getAvailabilityStartTime();

          if (recipientsAvailability.getAvailabilityEndTime().hasValue())
          {
            end_date = recipientsAvailability.getAvailabilityEndTime().getValue();

            if (end_date.getTime() - start_date.getTime() < this.m30Minutes)
              throw new ProtocolError("End Time is less than Start Time");


            if (end_date.getTime() - start_date.getTime() > this.mTooDistancesDates)
              throw new ProtocolError("End Time is too distance from Start Time");
          }
          else
          {
            // The time zone is set again before use because the calendar is a shared field; a
            // start of Monday 09:00 GMT gives an end of the next Monday 09:00 GMT.
            mCalendar.setTimeZone(mGMTTimeZone);
            mCalendar.setTime(start_date);
            mCalendar.add(Calendar.DATE, 7);
            end_date = mCalendar.getTime();
          }

          // Asks the account's mail host for free/busy over the window, with both dates sent as
          // epoch milliseconds.
          JSONObject request = new JSONObject();

          request.put("zxlink",     "true");
          request.put("module",     "ZxMobile");
          request.put("action",     "getFreeBusy");
          request.put("accountId",  account.getId());
          request.put("startDate",  start_date.getTime());
          request.put("endDate",    end_date.getTime());

          String host = account.getMailHost();
          // The stream comes from the provider for this host and is handed back to it in the
          // finally block.
          ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(host);
          boolean streamClosed = false;
          try
          {
            stream.writeHeader(request);
            stream.writeEndOfPacket();

            // After a failed read the stream is closed, and the flag stops the finally block from
            // handing the closed stream back.
            if (!stream.readPacket())
            {
              ZELog.mobile.info("Unable read devices list from " + host);
              stream.close();
              streamClosed = true;
              throw new GenericError();
            }

            JSONObject result = stream.getJSON();

            // A missing or false "ok" throws: ZxError when the reply has an exception object,
            // GenericError when it has none.
            if (!result.optBoolean("ok", false))
            {
              JSONObject error = result.optJSONObject("exception");

              if (error == null)
                throw new GenericError();
              else
                throw new ZxError(error);
            }

            // A missing or empty freeBusy still gives Success but without a string, so a list
            // merge skips this account.
            String freeBusy = result.optString("freeBusy","");

            if (freeBusy.isEmpty())
            {
              availability = new Optional<>(
                      new ResolveRecipientsAvailabilityEvent(
                              ResolveRecipientsAvailabilityEvent.Status.Success,
                              EmptyString));
            }
            else
            {
              availability = new Optional<>(
                              new ResolveRecipientsAvailabilityEvent(
                                      ResolveRecipientsAvailabilityEvent.Status.Success,
                                      new Optional<>(freeBusy)));
            }

            if (availability == this.EmptyAvailability)
            {
              availability = new Optional<>(
                      new ResolveRecipientsAvailabilityEvent(
                              ResolveRecipientsAvailabilityEvent.Status.FreeBusyFails,
                              EmptyString));
            }
          }
          finally
          {
            // Returns the stream to the provider for this host unless it was closed after a
            // failed read.
            if (!streamClosed)
              mZxLinkStreamProvider.pushStream(stream, host);
          }
        }
      }

      // When pictures are requested, the entry gets a NoPhoto picture event with no data.
      if (mOptions.getPicture().hasValue())
      {
        ResolveRecipientsPicture picture = mOptions.getPicture().getValue();
        String zimletImage = account.getAttr("zimletImage", "");
        String homePhotoURL = account.getAttr("homePhotoURL", "");
        String workPhotoURL = account.getAttr("workPhotoURL", "");

        long max_size = Long.MAX_VALUE;
        long max_pics = Long.MAX_VALUE;
        int pics = 0;

        if (picture.getMaxSize().hasValue())
          max_size = picture.getMaxSize().getValue();

        if (picture.getMaxPictures().hasValue())
          max_pics = picture.getMaxPictures().getValue();

        // TODO: is there a way to get a user's picture?
        if (pics == 0)
        {
          pictures.add(new ResolveRecipientsPictureEvent(
                  ResolveRecipientsPictureEvent.Status.NoPhoto,
                  EmptyByteArray));
        }
      }

      // Counted only after all requested options are handled, so the cap at 100 applies from the
      // next event on.
      mRecipientN++;

      return new ResolveRecipientsRecipientEvent(
                type,
                displayname,
                email,
                availability,
                certificates,
                pictures);
    }

    return null;
  }

  /**
   * Reads the URL fully into memory. A null or empty URL, an IOException or a zero-byte body each
   * give NoPhoto; a body over max_size gives MaxSizeExceeded with no data; otherwise it gives
   * Success with the bytes.
   */
  private ResolveRecipientsPictureEvent getPicture(String url, long max_size)
  {
    if (url == null || url.isEmpty())
      return new ResolveRecipientsPictureEvent(
              ResolveRecipientsPictureEvent.Status.NoPhoto,
              EmptyByteArray);

    try
    {
      BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
      ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
      BufferedOutputStream out = new BufferedOutputStream(out_stream);

      byte data[] = new byte[4096];
      int numRead;
      long numWritten = 0;

      // The read runs before the size test. With max_size 5000, the first read gives 4096 (still
      // allowed), and the second raises the total to 8192 and ends the loop, so the result is
      // MaxSizeExceeded.
      while ((numRead = in.read(data)) != -1 && numWritten <= max_size)
      {
        out.write(data, 0, numRead);
        numWritten += numRead;
      }
      out.flush();

      if (numWritten > 0)
      {
        if (numWritten > max_size)
          return new ResolveRecipientsPictureEvent(
                  ResolveRecipientsPictureEvent.Status.MaxSizeExceeded,
                  EmptyByteArray);
        else
          return new ResolveRecipientsPictureEvent(
                  ResolveRecipientsPictureEvent.Status.Success,
                  new Optional<>(out_stream.toByteArray()));

      }
    }
    catch (IOException e)
    {
      return new ResolveRecipientsPictureEvent(
              ResolveRecipientsPictureEvent.Status.NoPhoto,
              EmptyByteArray);
    }

    return new ResolveRecipientsPictureEvent(
            ResolveRecipientsPictureEvent.Status.NoPhoto,
            EmptyByteArray);

  }

  /**
   * Merges two free/busy strings char by char. An empty first string returns the second one
   * unchanged, and strings of different length give "", which the next merge treats as a fresh
   * start.
   */
  private String mergeFreeBusy(String freeBusy1, String freeBusy2)
  {
    String merged = "";
    int l = freeBusy1.length();

    if (l == 0)
      merged = freeBusy2;
    else if (l == freeBusy2.length())
    {
      for (int i = 0; i < l; i++)
      {
        switch (freeBusy1.charAt(i))
        {
          // '0' takes the other char as is, '1' gives '1' against '0' or '1', '2' against '2' and
          // '4' otherwise, '2' stays '2', and any other char gives '4'; "0120" merged with "1104"
          // gives "1124".
          case '0':
            merged += freeBusy2.charAt(i);
            break;

          case '1':
            switch (freeBusy2.charAt(i))
            {
              case '0':
                merged += '1';
                break;
              case '1':
                merged += '1';
                break;
              case '2':
                merged += '2';
                break;
              default:
                merged += '4';
            }
            break;

          case '2':
            merged += '2';
            break;

          default:
            merged += '4';
            break;
        }
      }
    }

    return merged;
  }
}
