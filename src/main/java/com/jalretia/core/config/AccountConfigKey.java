/*
 * Pairs a configuration key name with a typed fallback value.
 */
package com.jalretia.core.config;

import org.jetbrains.annotations.NotNull;

/**
 * A key of the per-account configuration with the value used when the account has none.
 */
public class AccountConfigKey<T>
{
	@NotNull private final String mKey;
	private final T mDefaultValue;

	public AccountConfigKey(@NotNull String key, T defaultValue)
	{
		mKey = key;
		mDefaultValue = defaultValue;
	}

	@NotNull
	public String getKey()
	{
		return mKey;
	}

	public T getDefaultValue()
	{
		return mDefaultValue;
	}
}
