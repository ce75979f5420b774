/*
 * Timer task that on each run calls storeEventsOnDb for every listener in one partition of
 * ChatDbTimerPartitions, then moves to the next partition, wrapping around after the last.
 */
package com.jalretia.newchat.db;

import com.jalretia.newchat.listener.DbStoreEventQueueListener;

import java.util.TimerTask;

public class SaveOnDbTimerTask extends TimerTask {
	
	private final int mPartitions;
  private final ChatDbTimerPartitions mDbHandlers;
	private int mStep;
	
	public SaveOnDbTimerTask(ChatDbTimerPartitions dbHandlers,
	                         int partitions)
  {
		super();
		this.mStep = 0;
		this.mDbHandlers = dbHandlers;
		this.mPartitions = partitions;
	}
	
	@Override
	public void run() {
    // Each run flushes one partition, cycling through all of them
    for (int userId : mDbHandlers.keySet(this.mStep))
    {
      DbStoreEventQueueListener dbHandler = mDbHandlers.get(userId);
			dbHandler.storeEventsOnDb();
		}
		// With 4 partitions the steps go 0, 1, 2, 3, 0, so at the 8-second rate each partition is
		// flushed every 32 seconds.
		this.mStep++;
		this.mStep = this.mStep % this.mPartitions;
	}

}
