/*
 * Reply kinds paired with the short codes returned by getCode.
 */
package com.jalretia.mobile.v2.engine.actions;

public enum ReplyType{
	ReplyTo("r"),
	ForwardTo("w"),
	Unknown("");

	private final String mCode;

	ReplyType(final String code) {
		mCode = code;
	}

	public String getCode() {
		return mCode;
	}
}
