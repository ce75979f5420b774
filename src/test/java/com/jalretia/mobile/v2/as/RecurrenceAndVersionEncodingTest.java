/*
 * Builds encoders from Guice factories, writes recurrence data or a provisioning response to
 * WBXML, turns the bytes back into XML with Wbxml2Xml and searches that text per EAS version. The
 * Context comes from WbxmlRoundTripTest.context, so between calls only the command and the version
 * change. The checks show version gating: FirstDayOfWeek appears at 14.1 but not at 12.1, and
 * policy values appear at 12.1 while 2.5 gets only the policy key.
 */
package com.jalretia.mobile.v2.as;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.mobile.v2.as.encoders.factories.ProvisioningEncoderFactory;
import com.jalretia.mobile.v2.as.encoders.factories.TaskRecurrenceDataEncoderFactory;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.as.events.types.RecurrenceType;
import com.jalretia.mobile.v2.as.types.MobileDateUtils;
import com.jalretia.mobile.v2.as.xml.Wbxml2Xml;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recurrence and date rules of the encoders, and what changes with the EAS version.
 */
public class RecurrenceAndVersionEncodingTest
{
  /**
   * An injector with no modules, so each factory is made from its own constructor on first
   * request.
   */
  private final Injector mInjector = Guice.createInjector();

  private String encodeTaskRecurrence(EasVersion version, RecurrenceEventData recurrence) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    // The header goes out before the encoder writes anything, so the bytes form a document that
    // Wbxml2Xml can read even though only recurrence elements follow.
    writer.writeHeader();
    mInjector.getInstance(TaskRecurrenceDataEncoderFactory.class)
      .create(WbxmlRoundTripTest.context("Sync", version))
      .encode(writer, recurrence);
    return new Wbxml2Xml().toXml(out.toByteArray());
  }

  @Test
  public void yearlyOnTheLastMondayOfAugust() throws Exception
  {
    // The arguments the assertions trace: type YEARLY_NTH_DAY, a start date, no second date, 3
    // occurrences, a second integer of 1, DayOfWeek.fromInt(2), WeekOfMonth.fromZimbra(-1),
    // MonthOfYear.fromInt(7), and false as the only boolean set.
    RecurrenceEventData recurrence = new RecurrenceEventData(
      RecurrenceType.YEARLY_NTH_DAY,
      new Optional<Date>(new Date(MobileDateUtils.parseUTCDate("2024-08-26T09:00:00.000Z"))),
      new Optional<Date>(), new Optional<Integer>(3), new Optional<Integer>(1),
      Arrays.asList(DayOfWeek.fromInt(2)),
      new Optional<Integer>(), new Optional<WeekOfMonth>(WeekOfMonth.fromZimbra(-1)),
      new Optional<MonthOfYear>(MonthOfYear.fromInt(7)),
      new Optional<>(), new Optional<Integer>(), new Optional<>(), new Optional<Boolean>(false), 0
    );

    String xml = encodeTaskRecurrence(EasVersion.EAS_121, recurrence);
    // The expected encodings are type 6 for YEARLY_NTH_DAY, day 2 unchanged, Zimbra week -1
    // written as WeekOfMonth 5, and month 7 written as 8, one more than its input.
    assertTrue(xml, xml.contains("Type>6<"));
    assertTrue(xml, xml.contains("Start>2024-08-26T09:00:00.000Z<"));
    assertTrue(xml, xml.contains("DayOfWeek>2<"));
    assertTrue(xml, xml.contains("WeekOfMonth>5<"));
    assertTrue(xml, xml.contains("MonthOfYear>8<"));
    assertTrue(xml, xml.contains("Occurrences>3<"));
    // At 12.1 the FirstDayOfWeek element must be absent, while at 14.1 the same data must carry it
    // with 0.
    assertFalse(xml, xml.contains("FirstDayOfWeek"));

    assertTrue(encodeTaskRecurrence(EasVersion.EAS_141, recurrence).contains("FirstDayOfWeek>0<"));
  }

  private String encodeProvision(EasVersion version) throws Exception
  {
    // One encoder serves all three events, which must go through it in order Start, SendPolicies,
    // End to make the whole response.
    Encoder encoder = mInjector.getInstance(ProvisioningEncoderFactory.class)
      .create(WbxmlRoundTripTest.context("Provision", version));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    new StartEvent().encode(writer, encoder);
    // "1234" is the policy key. AllowBluetooth has a null value and must be left out entirely
    // rather than sent empty.
    new SendPoliciesEvent(ProvisionStatusResponse.Success, Arrays.asList(
      new PolicyValue(PolicyType.DevicePasswordEnabled, "1"),
      new PolicyValue(PolicyType.AllowCamera, "0"),
      new PolicyValue(PolicyType.AllowBluetooth, null)
    ), "1234").encode(writer, encoder);
    new EndEvent().encode(writer, encoder);
    return new Wbxml2Xml().toXml(out.toByteArray());
  }

  @Test
  public void policiesAreSentFromEas12On() throws Exception
  {
    String eas121 = encodeProvision(EasVersion.EAS_121);
    assertTrue(eas121, eas121.contains("PolicyKey>1234<"));
    assertTrue(eas121, eas121.contains("DevicePasswordEnabled>1<"));
    assertTrue(eas121, eas121.contains("AllowCamera>0<"));
    assertFalse(eas121, eas121.contains("AllowBluetooth"));

    // At 2.5 the policy key still goes out but none of the policy values do.
    String eas25 = encodeProvision(EasVersion.EAS_25);
    assertTrue(eas25, eas25.contains("PolicyKey>1234<"));
    assertFalse(eas25, eas25.contains("DevicePasswordEnabled"));
  }
}
