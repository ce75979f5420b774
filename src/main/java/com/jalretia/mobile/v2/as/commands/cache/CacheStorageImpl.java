/*
 * Persists commands as JSON inside one Metadata map per device, kept in the mailbox's raw config
 * under a key built from the device id. hasCommand and loadCommand read that map, while
 * storeCommand reads it, adds the encoded command plus a lastModification time, and writes it all
 * back. SQL failures and codec failures both surface as RuntimeException.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.sql.SQLException;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;
import org.openzal.zal.lib.Clock;

public class CacheStorageImpl
  implements CacheStorage
{

  private static final ObjectWriter sJsonWriter;
  private static final ObjectReader sJsonReader;
  private final Clock mClock;
  private final Mailbox mMailbox;
  private final DeviceId mDeviceId;

  static
  {
    // Default typing writes class information into the JSON so a value read as Command comes back
    // as its concrete class; the validator limits which subtypes may be named to those under the
    // listed package prefixes.
    ObjectMapper om = new ObjectMapper().activateDefaultTyping(
      BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("com.jalretia.mobile.")
        .allowIfSubType("java.lang.")
        .allowIfSubType("java.util.")
        .build()
    );
    sJsonReader = om.reader(Command.class);
    sJsonWriter = om.writerFor(Command.class);
  }

  private String encodeCommand(Command command)
  {
    try
    {
      return sJsonWriter.writeValueAsString(command);
    }
    catch( Throwable ex )
    {
      throw new RuntimeException("Unable to encode command", ex);
    }
  }

  private <T extends Command> T decodeCommand(String json)
  {
    try
    {
      return sJsonReader.readValue(json);
    }
    catch( Throwable ex )
    {
      throw new RuntimeException("Unable to decode command", ex);
    }
  }

  @Inject
  public CacheStorageImpl(
    Clock clock,
    @Assisted Mailbox mailbox,
    @Assisted DeviceId deviceId
  )
  {
    mClock = clock;
    mMailbox = mailbox;
    mDeviceId = deviceId;
  }

  /**
   * The caller chooses T, so a key holding another command type fails with ClassCastException at
   * the caller's assignment; callers in this package check hasCommand first.
   */
  @Override
  public <T extends Command> T loadCommand(String commandKey)
  {
    try
    {
      return decodeCommand(
        read().
          get(commandKey)
      );
    }
    catch( SQLException ex )
    {
      throw new RuntimeException(ex);
    }
  }

  /**
   * One config entry per device, so Ping, Sync and FullSync for a device share a single map.
   */
  private String createKey()
  {
    return "ZXM_CACHE_" + mDeviceId.getDatabaseRepresentation() ;
  }

  private Metadata read() throws SQLException
  {
    return new Metadata(mMailbox.rawGetConfig(createKey()));
  }

  private void write(Metadata metadata) throws SQLException
  {
    mMailbox.rawSetConfig(createKey(), metadata.toString());
  }

  @Override
  public boolean hasCommand(String commandKey)
  {
    try
    {
      Metadata metadata;
      metadata = read();
      return metadata.containsKey(commandKey);
    }
    catch( SQLException ex )
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void storeCommand(Command command, String commandKey)
  {
    try
    {
      // Reading first keeps the other keys already in the map; only lastModification and this key
      // change.
      Metadata metadata = read();
      metadata.put("lastModification", mClock.now());
      metadata.put(commandKey, encodeCommand(command));
      write(metadata);
    }
    catch( SQLException ex )
    {
      throw new RuntimeException(ex);
    }
  }
}
