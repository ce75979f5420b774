/*
 * Error for an unsupported EAS version, recording the version given and the list of valid ones.
 */
package com.jalretia.lib.Error;

import java.util.List;

public class InvalidEASVersionError
	extends ZxError
{
	public InvalidEASVersionError( String version, List<String> valid )
	{
		super( ErrorCode.INVALID_EAS_VERSION );
		setDetail("version", version);
		setDetail("valid", valid);
	}
}
