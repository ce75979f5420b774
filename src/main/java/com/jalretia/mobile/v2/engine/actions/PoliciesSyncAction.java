/*
 * Issues a fresh policy set to a device. Each policy description is evaluated against the
 * mailbox's account, and a new policy key is taken from the clock. The serialized values and key
 * are stored for the device with status 0, and a Success SendPoliciesEvent carries the values and
 * key to the client. The stored status 0 contrasts with the status 1 that PoliciesConfirmAction
 * sets once a client confirms.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.mobile.v2.as.events.types.ProvisionStatusResponse;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyDescription;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyDescriptionsProvider;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValue;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyValueSerializer;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.Clock;

public class PoliciesSyncAction implements Action {

	private final DeviceDbManager              mDeviceDbManager;
	private final PolicyDescriptionsProvider   mPolicyDescriptionsProvider;
	private final PolicyValueSerializer        mPolicyValueSerializer;
	private final Clock                        mClock;
	private final Mailbox                      mMailbox;
	private final DeviceId                     mDeviceId;

	@Inject
	public PoliciesSyncAction(final DeviceDbManager deviceDbManager,
                              final PolicyDescriptionsProvider policyDescriptionsProvider,
			final PolicyValueSerializer policyValueSerializer,
			final Clock clock,
	@Assisted
		final Mailbox mailbox, @Assisted
		final DeviceId deviceId) {
		mDeviceDbManager = deviceDbManager;
		mPolicyDescriptionsProvider = policyDescriptionsProvider;
		mPolicyValueSerializer = policyValueSerializer;
		mClock = clock;
		mMailbox = mailbox;
		mDeviceId = deviceId;
	}

	@Override
	public void execute(AsWriter writer, Encoder encoder) throws Exception {

		Account account = this.mMailbox.getAccount();
		// LinkedList keeps the provider's order, so the stored and the sent values follow the same
		// sequence.
		List<PolicyValue> policyValueList = new LinkedList<>();
		for (PolicyDescription description : mPolicyDescriptionsProvider.getAttributes()) {
			policyValueList.add(description.value(account));
		}

		// Integer division by 1000 drops the low digits, e.g. now() of 12345678 gives key 12345,
		// so two syncs within the same 1000 clock units get equal keys.
		long policyKey = mClock.now() / 1000;

		// Stores under the device's database representation, while PoliciesConfirmAction updates
		// status by the complete device id.
		mDeviceDbManager.updateProvision(mMailbox,
				mDeviceId.getDatabaseRepresentation(),
                policyKey,
                mPolicyValueSerializer.serializePolicyValues(policyValueList),
                (byte) 0);
		new SendPoliciesEvent(ProvisionStatusResponse.Success, policyValueList, String.valueOf(policyKey)).encode(writer, encoder);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
