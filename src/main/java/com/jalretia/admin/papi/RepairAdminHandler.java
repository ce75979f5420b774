/*
 * Queues the repair operation built by RepairFromHazelcastToLdapAdminOperationFactory for the
 * authenticated admin. It replies straight away with the operation id and the current server,
 * without waiting for the operation or checking its result, so progress has to be followed through
 * the returned id.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.admin.RepairFromHazelcastToLdapAdminOperationFactory;

import org.openzal.zal.Account;

/**
 * Only global admins can interact with this handler.
 */
public class RepairAdminHandler extends ZEPAPIHandler
{
	private OperationManager 													mOperationManager;
	private RepairFromHazelcastToLdapAdminOperationFactory	 mRepairFromHazelcastToLdapAdminOperationFactory;

	@Inject
	public RepairAdminHandler(
		OperationManager operationManager,
		RepairFromHazelcastToLdapAdminOperationFactory repairFromHazelcastToLdapAdminOperationFactory)
	{
		mOperationManager = operationManager;
		mRepairFromHazelcastToLdapAdminOperationFactory = repairFromHazelcastToLdapAdminOperationFactory;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
		Account authAccount = context.getAuthAccount();

		// The operation is labelled "Repair Admin" and tagged with the caller's account name.
		Operation repairFromHazelcastToLdapAdminOperation = mRepairFromHazelcastToLdapAdminOperationFactory.create("Repair Admin", authAccount.getName());
		// The StatefulOperation returned by queueOperation is not kept, so nothing here reacts to
		// how the repair ends, unlike the migration handler, which listens for success.
		mOperationManager.queueOperation(repairFromHazelcastToLdapAdminOperation);

		zepapiResponse.setResponse(new JSONObject()
						.put("operationId", repairFromHazelcastToLdapAdminOperation.getOperationInfo().getId().toString())
						.put("server", ZEConfig.getCurrentServer())
		);
		zepapiResponse.setOk();
		return zepapiResponse;
	}
}
