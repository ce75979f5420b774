/*
 * Answers a settings request by encoding one event for each section the request contained, in the
 * fixed order out-of-office, device password, user information, device information. Out-of-office
 * and user information events are filled from the account's stored preferences. The password and
 * device information sections get fixed replies. Each section is independent, so an empty request
 * encodes nothing.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.events.OofEvent;
import com.jalretia.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.mobile.v2.as.events.data.OofMessageEventData;
import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class SettingsAction implements Action
{
  private final Provisioning mProvisioning;
  private final Account mAccount;

  private final Optional<DeviceInformation> mDeviceInformation;
  private final Optional<Boolean> mGetUserInformation;
  private final Optional<OofData> mOofData;
  private final Optional<String> mDevicePassword;

  public SettingsAction(Provisioning provisioning, Account account,
      Optional<DeviceInformation> deviceInformation, Optional<Boolean> getUserInformation,
      Optional<OofData> oofData, Optional<String> devicePassword
  )
  {
    mProvisioning = provisioning;
    mAccount = account;
    mDeviceInformation = deviceInformation;
    mGetUserInformation = getUserInformation;
    mOofData = oofData;
    mDevicePassword = devicePassword;

  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    // The out-of-office event is encoded only when the request carried out-of-office data with a
    // body type. Data without one encodes nothing.
    if (mOofData.hasValue() && mOofData.getValue().getBodyType().hasValue())
    {
      createOutOfOfficeEvent().encode(doc, encoder);
    }
    if (mDevicePassword.hasValue())
    {
      // Answered with Success whatever password value was sent.
      new SettingsDevicePasswordEvent(SettingsDevicePasswordEvent.Status.Success).encode(
          doc,
          encoder
      );
    }
    if (mGetUserInformation.hasValue())
    {
      createUserInformationEvent().encode(doc, encoder);
    }
    if (mDeviceInformation.hasValue())
    {
      // Device information is acknowledged with an event built from no request data.
      new SettingsDeviceInformationEvent().encode(doc,encoder);
    }
  }

  /**
   * The enabled flag, the dates and the messages are all read from the account at execution time,
   * not from the request's out-of-office data.
   */
  private Event createOutOfOfficeEvent()
  {
    Date startOof = mAccount.getPrefOutOfOfficeFromDate();
    Date endOof = mAccount.getPrefOutOfOfficeUntilDate();

    return new OofEvent(
        new Optional<>(mAccount.isPrefOutOfOfficeReplyEnabled()),
        new Optional<>(startOof),
        new Optional<>(endOof),
        buildOofMessageDataList()
    );
  }

  /**
   * Always returns three entries. Internal senders use the internal reply settings, while known
   * and unknown external senders both use the same external enabled flag and reply text. Every
   * entry declares its body type as Text.
   */
  private List<OofMessageEventData> buildOofMessageDataList()
  {
    List<OofMessageEventData> messageDataList = new ArrayList<>(1);
    messageDataList.add(
        new OofMessageEventData(
            new Optional<>(OofMessageEventData.OofAudienceType.INTERNALS),
            new Optional<>(mAccount.isPrefOutOfOfficeReplyEnabled()),
            new Optional<>(mAccount.getPrefOutOfOfficeReply()),
            new Optional<>("Text")
        )
    );

    messageDataList.add(
        new OofMessageEventData(
            new Optional<>(OofMessageEventData.OofAudienceType.KNOWN_EXTERNAL),
            new Optional<>(mAccount.isPrefOutOfOfficeExternalReplyEnabled()),
            new Optional<>(mAccount.getPrefOutOfOfficeExternalReply()),
            new Optional<>("Text")
        )
    );
    messageDataList.add(
        new OofMessageEventData(
            new Optional<>(OofMessageEventData.OofAudienceType.UNKNOWN_EXTERNAL),
            new Optional<>(mAccount.isPrefOutOfOfficeExternalReplyEnabled()),
            new Optional<>(mAccount.getPrefOutOfOfficeExternalReply()),
            new Optional<>("Text")
        )
    );
    return messageDataList;
  }

  /**
   * The allowed From addresses are copied into a new ArrayList, and the sixth value is always
   * false.
   */
  private Event createUserInformationEvent()
  {
    return new SettingsUserInformationEvent(
        mAccount.getName(),
        new Optional<>(mAccount.getPrefFromAddress()),
        new Optional<>(mAccount.getId()),
        new Optional<>(mAccount.getPrefFromDisplay()),
        new Optional<>(mAccount.getPrefFromDisplay()),
        new Optional<>(false),
        new ArrayList<>(mAccount.getAllAddressesAllowedInFrom(mProvisioning))
    );
  }
}
