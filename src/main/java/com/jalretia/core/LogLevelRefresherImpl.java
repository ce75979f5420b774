/*
 * Pushes one severity level to four injected log writers: the core, operation and mobile writers
 * chosen by name, and the chat debug writer.
 */
package com.jalretia.core;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZELogWriter;

public class LogLevelRefresherImpl implements LogLevelRefresher
{
	private final ZELogWriter     mCoreLogWriter;
	private final ZELogWriter     mOpLogWriter;
	private final ZELogWriter     mMobileLogWriter;
	private final ZEChatDebugLogWriter mChatDebugLogWriter;

	@Inject
	public LogLevelRefresherImpl(
		@Named("CoreLogWriter") ZELogWriter coreLogWriter,
		@Named("OpLogWriter") ZELogWriter opLogWriter,
		@Named("MobileLogWriter") ZELogWriter mobileLogWriter,
		ZEChatDebugLogWriter chatDebugLogWriter)
	{
		mCoreLogWriter = coreLogWriter;
		mOpLogWriter = opLogWriter;
		mMobileLogWriter = mobileLogWriter;
		mChatDebugLogWriter = chatDebugLogWriter;
	}

	/**
	 * Each writer is checked for null on its own, so a missing one is skipped and the rest still
	 * receive the level.
	 */
	@Override
	public void refreshLogLevel(SeverityLevel newLevel)
	{
		if(mCoreLogWriter != null) {
			mCoreLogWriter.setLevel(newLevel);
		}
		if(mOpLogWriter != null) {
			mOpLogWriter.setLevel(newLevel);
		}
		if(mMobileLogWriter != null) {
			mMobileLogWriter.setLevel(newLevel);
		}
		if(mChatDebugLogWriter != null) {
			mChatDebugLogWriter.setLevel(newLevel);
		}
	}
}
