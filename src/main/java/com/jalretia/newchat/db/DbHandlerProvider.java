/*
 * Reference-counts start and stop calls on the single DbHandlerImpl. The first start initialises
 * it, and the stop that brings the count back to zero writes a checkpoint and then stops it.
 * provideHandler hands out the handler only while it is initialised, so callers get a
 * ChatDbException before start succeeds or after the final stop.
 */
package com.jalretia.newchat.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.db.sql.SqlClosure;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@Singleton
public class DbHandlerProvider implements Service
{

  private final String          mCheckpoint = "CHECKPOINT";
  private final DbHandlerImpl mDbHandler;
  private final AtomicInteger mCounter;
  private final AtomicBoolean   mInitialized;

  @Inject
  public DbHandlerProvider(
    final DbHandlerImpl dbHandler
  )
  {
    mDbHandler = dbHandler;
    mCounter = new AtomicInteger(0);
    mInitialized = new AtomicBoolean(false);
  }

  public DbHandler provideHandler() throws ChatDbException {
    if (mInitialized.get()) {
      return mDbHandler;
    }
    throw new ChatDbException("database not ready");
  }

  @Override
  public void start()
    throws Service.ServiceStartException
  {
    // Only the first caller starts the handler; if that start threw, the counter stays raised and
    // later callers get a ServiceStartException instead of another attempt.
    if (mCounter.incrementAndGet() == 1) {
      mDbHandler.start();
      mInitialized.set(true);
    } else if (!mInitialized.get()) {
      throw new Service.ServiceStartException("Unable to start chat DB handler");
    }
  }

  @Override
  public void stop() {
    // Extra stops only lower the count; the one reaching zero flushes before stopping.
    if (mCounter.decrementAndGet() == 0 && mInitialized.get()) 
    {
      flush();
      mDbHandler.stop();
      mInitialized.compareAndSet(true, false);
    }
  }

  public void flush() {
    File dbDir = new File("/opt/zimbra/conf/jalretia/zxchat/");
    // && binds tighter than ||, so mkdir is tried only when the directory is missing, is not a
    // directory or is not writable.
    if (dbDir.exists() && dbDir.isDirectory() && dbDir.canWrite() || dbDir.mkdir()) {

      try {
        new SqlClosure<Integer>(mDbHandler) {

          @Override
          public Integer execute(Connection connection) throws ChatDbException {
            try {
              Statement stmt = connection.createStatement();
              // CHECKPOINT makes HSQLDB write its current state to the database files.
              return stmt.executeUpdate(mCheckpoint);
            } catch (SQLException e) {
              ChatDbException newEx = new ChatDbException(mCheckpoint);
              newEx.initCause(e);
              throw newEx;
            }
          }

        }.execute();
      } catch (ChatDbException e) {
        // Failures are logged, not thrown, so stop goes on to stop the handler.
        ZELog.chat.crit("Unable to write chat db: " + e.getMessage());
      }
    } else {
      ZELog.chat.crit("Unable to write chat db, missing write permission on /opt/zimbra/conf/jalretia/zxchat");
    }
    
  }

}
