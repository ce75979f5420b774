/*
 * Checks ActiveSync rules on plain objects, with no running server. It covers four things: a sync
 * key survives a round trip through its string form, a limit filter narrows the EAS versions
 * offered to clients whose user agent matches, device policies are derived from account
 * attributes, and the time window filter drops old items. The remote-data decoders are also
 * checked to rebuild only the collection classes their encoders write. Each test builds its own
 * objects; the only state they share is the constant account id.
 */
package com.jalretia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.easfilter.Filter;
import com.jalretia.mobile.easfilter.modes.FilterModeLimit;
import com.jalretia.mobile.easfilter.rules.FilterRuleContains;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.remote.CalendarDataEncoderDecode;
import com.jalretia.mobile.v2.engine.actions.remote.ContactDataEncoderDecoder;
import com.jalretia.mobile.v2.engine.actions.remote.TaskDataEncoderDecoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyDescription;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyDescriptionsProvider;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;
import com.jalretia.mobile.v2.engine.itemprovider.TimeWindowFilter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadableImpl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.openzal.zal.Account;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.Clock;

/**
 * The rules the ActiveSync jobs rest on: sync keys, EAS version filters, the policies sent to a
 * device and the sync window.
 */
public class MobileRulesTest
{
  /**
   * Account id that every sync key here is built from; the malformed-key case reuses it with its
   * hyphens stripped.
   */
  private static final String sAccountId = "b58996c5-04c5-3387-98eb-6b511e6f49af";

  @Test
  public void syncKeysRoundTripAndRejectMalformedOnes() throws Exception
  {
    // One incrementRevision on a freshly created key is why the parsed key must report revision 1.
    SyncStateKey key = SyncStateKey.createSyncKey(sAccountId, new ItemId(2)).incrementRevision();
    SyncStateKey read = SyncStateKey.fromString(key.toString());
    assertEquals(key, read);
    assertEquals(sAccountId, read.getAccountId());
    assertEquals(1, read.getRevision());
    // The string "0" parses to the initial key.
    assertTrue(SyncStateKey.fromString("0").isInitial());
    try
    {
      // The account id without hyphens followed by "/2" must throw InvalidSyncKeyError; fail() is
      // reached only if parsing accepts it.
      SyncStateKey.fromString(sAccountId.replace("-", "") + "/2");
      fail();
    }
    catch (InvalidSyncKeyError expected)
    {
    }
  }

  @Test
  public void limitFilterCapsTheVersionsOfMatchingClients() throws Exception
  {
    // Limit mode allowing only EAS_121, applied to clients whose user agent matches the rule
    // "iphone".
    Filter filter = new Filter(new FilterModeLimit(), new HashSet<EasVersion>(Arrays.asList(EasVersion.EAS_121)),
      new FilterRuleContains("iphone"));
    Account account = new Account("user@example.com", new HashMap<String, Object>());
    // "Apple-iPhone9C1/1402.100" satisfies the rule "iphone" despite the different case, while the
    // Android agent does not.
    assertTrue(filter.isRuleSatisfied(account, "Apple-iPhone9C1/1402.100"));
    assertFalse(filter.isRuleSatisfied(account, "Android/4.4-EAS-1.3"));
    // For a matching client the enabled versions come out as 2.5, 12.0 and 12.1; both sides are
    // compared as sets, so order does not matter.
    assertEquals(new HashSet<EasVersion>(Arrays.asList(EasVersion.EAS_25, EasVersion.EAS_120, EasVersion.EAS_121)),
      new HashSet<EasVersion>(filter.getActualEASVersions(EasVersion.ENABLED_VERSIONS_SET)));
  }

  /**
   * Returns the value of the first policy description whose type matches, or null when that value
   * is unset. A type with no description throws AssertionError, so it fails the test instead of
   * passing as null.
   */
  private static String policy(Account account, PolicyType type)
  {
    for (PolicyDescription description : new PolicyDescriptionsProvider().getAttributes())
    {
      PolicyValue value = description.value(account);
      if (value.getPolicyType() == type)
      {
        return value.hasValue() ? value.getValue() : null;
      }
    }
    throw new AssertionError(type);
  }

  @Test
  public void policiesAreReadFromTheAccountAttributes()
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    // Attribute values are strings, with booleans written both as "TRUE"/"FALSE" and as "1".
    attrs.put(ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordLength, "4");
    attrs.put(ProvisioningImp.A_zimbraMobilePolicyAllowSimpleDevicePassword, "FALSE");
    attrs.put(ProvisioningImp.A_zimbraMobilePolicyRequireDeviceEncryption, "1");
    attrs.put(ProvisioningImp.A_zimbraMobilePolicySuppressDeviceEncryption, "TRUE");
    Account account = new Account("user@example.com", attrs);

    // No attribute for this policy is put in the map, yet it reads "1" alongside the minimum
    // password length of 4.
    assertEquals("1", policy(account, PolicyType.DevicePasswordEnabled));
    assertEquals("4", policy(account, PolicyType.MinDevicePasswordLength));
    // The account's "FALSE" is sent to the device as "0".
    assertEquals("0", policy(account, PolicyType.AllowSimpleDevicePassword));
    assertEquals("1", policy(account, PolicyType.RequireDeviceEncryption));
    // With the suppress attribute "TRUE", this policy has no value even though encryption is
    // required.
    assertNull(policy(account, PolicyType.DeviceEncryptionEnabled));
    // A policy with no attribute on the account has no value at all.
    assertNull(policy(account, PolicyType.AllowCamera));
  }

  @Test
  public void timeWindowDropsItemsOlderThanTheWindow()
  {
    // A fixed clock makes the window arithmetic exact: every "now" the filter can ask for is
    // 10000000 ms.
    final long now = 10000000L;
    Clock clock = new Clock()
    {
      public long now() { return now; }
      public Calendar getCurrentTime() { Calendar c = Calendar.getInstance(); c.setTimeInMillis(now); return c; }
      public Calendar getDaysFromNow(int days) { return getCurrentTime(); }
    };
    // Sync state whose window is 3000 ms before now, built with an empty item map and an empty id
    // set.
    SyncStateReadableImpl state = new SyncStateReadableImpl(SyncStateKey.createSyncKey(sAccountId, new ItemId(2)),
      Collections.<ItemId, ItemStatus>emptyMap(), Collections.<ItemId>emptySet(), (byte) 5, "", 1, now, 3000L, false,
      new SupportedSync(), false);
    TimeWindowFilter filter = new TimeWindowFilter(clock, state);
    // An item 3001 ms older than now lies outside the 3000 ms window and is filtered out.
    assertTrue(filter.filterOut(new ItemInfo(1, 1, now - 3001)));
    // An item exactly 3000 ms old is kept, so the window boundary is inclusive.
    assertFalse(filter.filterOut(new ItemInfo(2, 1, now - 3000)));
    // With a window of 0, even an item at time 0 is kept, so zero acts as no limit here.
    assertFalse(new TimeWindowFilter(clock, state.createWithTimeWindow(0)).filterOut(new ItemInfo(3, 1, 0)));
  }

  @Test
  public void remoteItemDataReadsBackOnlyTheCollectionsItsEncoderWrites()
  {
    ContactCommandData contact = new ContactCommandData();
    contact.setField("firstName", "Ann");
    ContactDataEncoderDecoder contacts = new ContactDataEncoderDecoder();
    // A contact with one field set encodes and decodes back to the same field map.
    assertEquals(contact.getFields(), contacts.decode(contacts.encode(contact)).getFields());
    // The calendar decoder rebuilds a SingletonList of categories and an empty LinkedList of
    // attendees from typed JSON.
    assertEquals(Arrays.asList("a"), new CalendarDataEncoderDecode().decode(
      "{\"categories\":[\"java.util.Collections$SingletonList\",[\"a\"]],\"attendees\":[\"java.util.LinkedList\",[]]}")
      .getCategories());
    // The task decoder reads its categories from an ArrayList stored under "mCategories".
    assertEquals(Arrays.asList("a"),
      new TaskDataEncoderDecoder().decode("{\"mCategories\":[\"java.util.ArrayList\",[\"a\"]]}").getCategories());
    // A class the encoders never write is not built.
    try
    {
      // A TreeMap of contact fields must be refused with a RuntimeException, so fail() runs only
      // if it is built.
      contacts.decode("{\"fields\":[\"java.util.TreeMap\",{\"firstName\":\"Ann\"}]}");
      fail();
    }
    catch (RuntimeException expected)
    {
    }
  }
}
