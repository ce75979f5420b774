/*
 * Runs a global address list search for the request's account and encodes the result as one search
 * response. Each contact becomes a result store whose properties come from mapping contact fields
 * through sGALContactMap and then pruning email values that don't contain the query. A close store
 * with the returned range and count ends the output. An empty result and a ZimbraException produce
 * the same output: a Success response with an empty store and range 0-0.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.types.SyncObjectRange;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.mobile.v2.as.events.utils.SearchGalProperty;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class GALSearchAction implements Action
{
  private final Provisioning mProvisioning;
  private final Context      mContext;
  private final String       mQuery;
  /**
   * Maps contact field keys to search tags. getGalProperties passes each key unchanged to
   * GalContact.match and turns every non-empty returned value into a property, so one key can
   * yield several properties.
   */
  public final static HashMap<String, SearchGalProperty.GalContactTags> sGALContactMap = new HashMap<String, SearchGalProperty.GalContactTags>();

  static
  {
    sGALContactMap.put("lastName", SearchGalProperty.GalContactTags.LastName);
    sGALContactMap.put("firstName", SearchGalProperty.GalContactTags.FirstName);
    sGALContactMap.put("email", SearchGalProperty.GalContactTags.EmailAddress);
    sGALContactMap.put("email[0-9]+", SearchGalProperty.GalContactTags.EmailAlias);
    sGALContactMap.put("fullName", SearchGalProperty.GalContactTags.DisplayName);
    sGALContactMap.put("workPhone", SearchGalProperty.GalContactTags.Phone);
    sGALContactMap.put("mobilePhone", SearchGalProperty.GalContactTags.MobilePhone);
    sGALContactMap.put("homePhone", SearchGalProperty.GalContactTags.HomePhone);
    sGALContactMap.put("jobTitle", SearchGalProperty.GalContactTags.Title);
    sGALContactMap.put("office", SearchGalProperty.GalContactTags.Office);
    sGALContactMap.put("nickname", SearchGalProperty.GalContactTags.Alias);
    sGALContactMap.put("company", SearchGalProperty.GalContactTags.Company);
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }

  public GALSearchAction(
    Provisioning provisioning,
    Context context,
    final String query
  )
  {
    mProvisioning = provisioning;
    mContext = context;
    mQuery = query;
  }

  @Override
  public void execute(
    AsWriter writer,
    Encoder encoder
  )
    throws Exception
  {
    // The range is fixed at start 0 and limit 30; nothing in the request changes it.
    SyncObjectRange syncObjectRange = searchRangeOption();
    try
    {
      final Provisioning.GalSearchResult result = mProvisioning.galSearch(mContext.getAccount(),
        mQuery, syncObjectRange.getStart(), syncObjectRange.getLimit()
      );
      final List<Provisioning.GalSearchResult.GalContact> resultList = result.getContactList();
      // A search that returns no contacts is answered the same way as a failed one.
      if (resultList.size() > 0)
      {
        writeSuccessStore(writer, encoder);
        for (final Provisioning.GalSearchResult.GalContact contact : resultList)
        {
          writeResultStore(writer, encoder, contact);
        }
        // The count passed is the number of contacts actually returned, which can be below the
        // limit.
        writeCloseStore(writer, encoder, syncObjectRange, resultList.size());
      }
      else
      {
        writeFailStore(writer, encoder);
      }
    }
    catch (ZimbraException e)
    {
      // Only ZimbraException is caught; any other exception propagates from execute, after
      // whatever output was already encoded.
      ZELog.mobile.warn("Exception: " + Utils.exceptionToString(e));
      writeFailStore(writer, encoder);
    }
  }

  private void writeCloseStore(
    AsWriter writer, Encoder encoder, SyncObjectRange syncObjectRange, int size
  ) throws IOException
  {
    // The range runs from start to start plus count. For start 0 and 12 contacts the text is 0-12;
    // the fail path gives 0-0.
    final String rangeStr = syncObjectRange.getStart() + "-" + ((syncObjectRange.getStart()) + size);
    encoder.encode(
      writer, new SearchCloseStoreEvent(new Optional<String>(rangeStr), new Optional<Integer>(size))
    );
    encoder.encode(writer, new CloseSearchResponseEvent());
  }

  /**
   * When a contact has more than one email value, keeps only the values that contain the query,
   * but never leaves the contact without its main address. Example with query bo: main ann plus
   * alias bob gives count 2; ann is removed, skipped is 1, and only bob stays. With query zz both
   * are removed, skipped 2 equals count, and ann is appended back at the end.
   */
  public static void filterEmailAddress(
    final List<SearchGalProperty> properties, final String query
  )
  {
    int count = 0;
    SearchGalProperty mainEmail = null;
    for (final SearchGalProperty property : properties)
    {
      if (property.getName() == SearchGalProperty.GalContactTags.EmailAddress)
      {
        mainEmail = property;
        count += 1;
      }
      else if (property.getName() == SearchGalProperty.GalContactTags.EmailAlias)
      {
        count += 1;
      }
    }

    // With zero or one email value the list is left as it is, even if that value lacks the query.
    if (count > 1)
    {

      int skipped = 0;
      final Iterator<SearchGalProperty> it = properties.iterator();
      while (it.hasNext())
      {
        final SearchGalProperty property = it.next();
        if (
          (property.getName() == SearchGalProperty.GalContactTags.EmailAlias
            || property.getName() == SearchGalProperty.GalContactTags.EmailAddress)
            && !property.getValue().contains(query)
          )
        {
          // Removal goes through the iterator so the list can be changed while it is being walked.
          it.remove();
          skipped += 1;
        }
      }
      // skipped can reach count only when every email value was removed. mainEmail is null if the
      // contact had only aliases, and then nothing is restored.
      if (skipped >= count && mainEmail != null)
      {
        properties.add(mainEmail);
      }
    }
  }

  private void writeResultStore(
    AsWriter writer,
    Encoder encoder,
    Provisioning.GalSearchResult.GalContact contact
  )
    throws IOException
  {
    // Property order follows HashMap key iteration, not the order of the static block.
    final List<SearchGalProperty> properties = getGalProperties(contact);
    GALSearchAction.filterEmailAddress(properties, mQuery);
    // Status Success and the property list are set; the other four optional fields are left empty.
    final SearchStoreResultEvent event = new SearchStoreResultEvent(
      new Optional<SearchStore.Status>(SearchStore.Status.Success),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(),
      new Optional<>(properties)
    );
    encoder.encode(writer, event);
  }

  public static List<SearchGalProperty> getGalProperties(
    final Provisioning.GalSearchResult.GalContact contact
  )
    throws IOException
  {
    // Sized by the number of map keys as a capacity hint; a key with several values grows the list
    // beyond it.
    final List<SearchGalProperty> properties = new ArrayList<SearchGalProperty>(sGALContactMap.size());
    for (final String key : sGALContactMap.keySet())
    {
      for (final String value : contact.match(key))
      {
        // Null and empty values produce no property.
        if (value != null && !value.equals(""))
        {
          final SearchGalProperty.GalContactTags tagName = sGALContactMap.get(key);
          properties.add(new SearchGalProperty(tagName, value));
        }
      }
    }
    return properties;
  }

  private void writeFailStore(
    AsWriter writer, Encoder encoder
  )
    throws IOException
  {
    // Writes the same opening event as writeSuccessStore, followed directly by a close store with
    // range 0-0 and count 0, so the client sees an empty Success result.
    encoder
      .encode(
        writer, new SearchResponseEvent(
        SearchResponseEvent.Status.Success, new SearchStore(
        new Optional<SearchStore.Status>(SearchStore.Status.Success)
      )
      )
      );
    writeCloseStore(writer, encoder, new SyncObjectRange(0, 0), 0);
  }

  private SyncObjectRange searchRangeOption()
  {
    return new SyncObjectRange(0, 30);
  }

  /**
   * Opens the response; execute writes the result stores and the close store after it.
   */
  private void writeSuccessStore(
    AsWriter writer, Encoder encoder
  )
    throws IOException
  {
    encoder
      .encode(
        writer, new SearchResponseEvent(
        SearchResponseEvent.Status.Success, new SearchStore(
        new Optional<SearchStore.Status>(SearchStore.Status.Success)
      )
      )
      );
  }
}
