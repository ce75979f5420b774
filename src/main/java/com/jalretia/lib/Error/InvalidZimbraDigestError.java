/*
 * Operation-blocking error tied to an operation, recording the supplied digest alongside
 * realDigest under separate keys.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class InvalidZimbraDigestError
	extends OperationBlockingError
{
	public InvalidZimbraDigestError( ZEOperation op, String digest, String realDigest )
	{
		super( op, ErrorCode.INVALID_ZIMBRA_DIGEST );
		setDetail("digest", digest);
		setDetail("realDigest", realDigest);
	}
}
