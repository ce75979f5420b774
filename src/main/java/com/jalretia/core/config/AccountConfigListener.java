/*
 * Listens to mailbox events. When a mailbox is loaded or created, it reads the stored account
 * config JSON and hands it to AccountConfigMigrator to bring it to the current revision.
 * Availability and deletion events are ignored.
 */
package com.jalretia.core.config;

import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerListener;
import org.openzal.zal.Metadata;
import org.openzal.zal.OperationContext;

@Singleton
public class AccountConfigListener implements MailboxManagerListener
{
	public void mailboxAvailable(Mailbox mbox)
	{
	}

	public void mailboxLoaded(Mailbox mbox)
	{
		ZELog.core.debug("Loaded mailbox " + mbox.getId() + " for account " + mbox.getAccountId());
		migrateAccountConfig(mbox);
	}

	public void mailboxCreated(Mailbox mbox)
	{
		ZELog.core.debug("Created mailbox " + mbox.getId() + " for account " + mbox.getAccountId());
		migrateAccountConfig(mbox);
	}

	public void mailboxDeleted(String accountId)
	{
	}

	/**
	 * Every failure, including the RuntimeException from the read, is logged here, so a bad config
	 * does not interrupt mailbox loading or creation.
	 */
	private void migrateAccountConfig(Mailbox mbox) {
		try {
			JSONObject config = getJSONAccountConfig(mbox);
			new AccountConfigMigrator(mbox, config).migrate();
		} catch (Exception ex) {
			ZELog.core.err("Cannot migrate account config for account " + mbox.getAccountId() + ": " + ex.getMessage());
		}
	}

	/**
	 * Missing metadata yields an empty object, which the migrator then treats as revision 0.
	 * A read or parse failure is thrown so that the stored config is left untouched.
	 */
	private JSONObject getJSONAccountConfig(Mailbox mbox)
	throws ZxError
	{
		JSONObject config = new JSONObject();
		try {
			OperationContext operationContext = new OperationContext(mbox.getAccount());
			Metadata md = mbox.getConfig(operationContext, AccountConfigKeys.CONFIG_KEY);
			if(md != null){
				String json = md.get(AccountConfigKeys.JSON_KEY);
				config = JSONObject.fromString(json);
			}else{
				ZELog.core.debug("Cannot retrieve account config data from mailbox " + mbox.getId() + ": No  Metadata");
			}
		} catch (Exception ex) {
			ZELog.core.debug("Cannot retrieve account config data from mailbox " + mbox.getId() + ": " + ex.getMessage());
			// Wraps the cause unchecked; migrateAccountConfig catches it and skips migration, so
			// nothing is written.
			throw new RuntimeException(ex);
		}
		return config;
	}
}
