/*
 * Completes the provisioning handshake. execute loads the stored device record and checks that the
 * client echoed the stored provision key and reported an acceptable policy status. If both hold,
 * it marks the device status 1 and answers Success with the stored key; otherwise it answers
 * NoPolicyForThisClient with no key. The mailbox, device id, client status and key come per
 * request through assisted injection; only the device database manager comes from the injector.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyStatusRequest;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;

public class PoliciesConfirmAction implements Action {

	private final DeviceDbManager mDeviceDbManager;
	private final PolicyStatusRequest    mPolicyStatusRequest;
	/**
	 * Key string sent by the client, parsed with Long.valueOf, so a non-numeric value throws
	 * NumberFormatException out of execute.
	 */
	private final String                 mKey;
	private final Mailbox                mMailbox;
	private final DeviceId               mDeviceId;

	@Inject
	public PoliciesConfirmAction(final DeviceDbManager deviceDbManager,@Assisted final PolicyStatusRequest policyStatusRequest,@Assisted final Mailbox mailbox,
	                             @Assisted final DeviceId deviceId, @Assisted
                                 final String key) {
		mDeviceDbManager = deviceDbManager;
		mPolicyStatusRequest = policyStatusRequest;
		mMailbox = mailbox;
		mDeviceId = deviceId;
		mKey = key;
	}

	@Override
	public void execute(AsWriter writer, Encoder encoder) throws Exception {
		DbDeviceInfo deviceInfo = mDeviceDbManager.readDevicesInfo(mMailbox, mDeviceId);

		if(isValid(deviceInfo)) {
			// Status is written before the response is encoded, so a failure while encoding leaves
			// the device already marked.
			mDeviceDbManager.setDeviceStatus(mMailbox, mDeviceId.getCompleteDeviceId() , (byte) 1);
			new ProvisionStatusResponseEvent(ProvisionStatusResponse.Success,
                                             new Optional<>(String.valueOf(deviceInfo.getProvisionKey()))).encode(
					writer, encoder);
		} else {
			new ProvisionStatusResponseEvent(ProvisionStatusResponse.NoPolicyForThisClient, new
                    Optional<String>()).encode(writer, encoder);
		}
	}

	private boolean isValid(DbDeviceInfo deviceInfo){
        /*
         * Client doesn't use the key we sent
        */
		if(deviceInfo.getProvisionKey()!=Long.valueOf(mKey))
			return false;

		// Decide acceptance from the policy status reported by the client
		switch (mPolicyStatusRequest){
			case Success:
				return true;
			// PartialSuccess and Failed each defer to an account flag, so the same client report
			// can be accepted for one account and refused for another, while Success and
			// ProvisionedByThirdParty always pass.
			case PartialSuccess:
				return mMailbox.getAccount().isMobilePolicyAllowPartialProvisioning();
			case Failed:
				return  mMailbox.getAccount().isMobilePolicyAllowNonProvisionableDevices();
			case ProvisionedByThirdParty:
				return true;
			// Any other status throws instead of refusing, so execute aborts with no response
			// written.
			default:
				throw new RuntimeException();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
