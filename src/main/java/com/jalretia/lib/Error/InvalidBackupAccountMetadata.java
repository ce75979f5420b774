/*
 * Coherency-check failure for backup account metadata that keeps the account id both as a field
 * and as the accountId detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraId;

public class InvalidBackupAccountMetadata
	extends CoherencyCheckException
{
	public ZimbraId getZimbraId() {
		return mZimbraId;
	}

	public InvalidBackupAccountMetadata( ZimbraId zimbraId )
	{
		super( ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA );
		mZimbraId = zimbraId;
		// The field is assigned before this call, so a null zimbraId throws NullPointerException
		// here.
		setDetail("accountId", zimbraId.toString());
	}

	private final ZimbraId mZimbraId;
}
