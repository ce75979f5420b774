/*
 * Property-value counterpart of the EAS version error: it has the same INVALID_EAS_VERSION code
 * and details, but sits under the property-value hierarchy, so handlers catching that type also
 * see it.
 */
package com.jalretia.lib.Error;

import java.util.List;

public class InvalidEasVersionPropertyError
	extends InvalidValueForPropertyError
{
	public InvalidEasVersionPropertyError( String version, List<String> valid )
	{
		super( ErrorCode.INVALID_EAS_VERSION );
		setDetail("version", version);
		setDetail("valid", valid);
	}
}
