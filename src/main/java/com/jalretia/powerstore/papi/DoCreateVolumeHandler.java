/*
 * Reads the volume settings from the request, applying defaults, and maps the type name to a short
 * code through a static table. It then asks VolumeManager to create the volume and, if requested,
 * makes it current for its type. A ZimbraException from the volume calls is logged and returned as
 * an encoded UnableToCreateVolumeError.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.Error.UnableToCreateVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.powerstore.LocalStoreCache;
import com.jalretia.utils.FSProvider;

import java.util.HashMap;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Handler for "DoCreateVolume" PAPI entry
 * Creates a new volume of the requested type (primary, secondary or index).
 */
public class DoCreateVolumeHandler extends ZEPAPIHandler
{
  /**
   * Fixed lookup from the accepted volumeType strings to the short codes passed to VolumeManager;
   * it is filled once in the static block and only read afterwards. Keys are case-sensitive, so
   * "Primary" is rejected.
   */
  private static final HashMap<String, Short> sVolumeTypeMap = new HashMap<String, Short>();
  private final VolumeManager mVolumeManager;
  private final StoreManager mStoreManager;
  private final MailboxManager mMailboxManager;
  private final FSProvider mFsProvider;
  private final LocalStoreCache mLocalStoreCache;

  static
  {
    sVolumeTypeMap.put("primary", Short.valueOf("1"));
    sVolumeTypeMap.put("secondary", Short.valueOf("2"));
    sVolumeTypeMap.put("index", Short.valueOf("10"));
  }

  @Inject
  public DoCreateVolumeHandler(
    final VolumeManager volumeManager,
    final StoreManager storeManager,
    final MailboxManager mailboxManager,
    final FSProvider fsProvider,
    final LocalStoreCache localStoreCache
  )
  {
    mVolumeManager = volumeManager;
    mStoreManager = storeManager;
    mMailboxManager = mailboxManager;
    mFsProvider = fsProvider;
    mLocalStoreCache = localStoreCache;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      String volumeTypeString = context.getParameter("volumeType");
      String volumeName = context.getParameter("volumeName");
      String volumePath = context.getParameter("volumePath");
      // Only the exact string "true" enables compression; "TRUE", "yes" or a missing parameter all
      // give false.
      boolean volumeCompressed = context.getParameter("volumeCompressed", "false").equals("true");
      // The threshold defaults to 4096 when absent and is parsed as a decimal long.
      long volumeThreshold = Long.valueOf(context.getParameter("volumeThreshold", "4096"));
      boolean volumeCurrent = context.getBoolean("volumeCurrent",false);

      ZELog.powerstore.info("Creating new volume " + volumeName + "...");

      // Check if volume type is valid
      if(!sVolumeTypeMap.containsKey(volumeTypeString))
      {
        // Return error
        ZELog.powerstore.err(new InvalidVolumeTypeError().getMessage());
        // An unknown type is logged and returned as an encoded error before any volume is created.
        return encodeError(new InvalidVolumeTypeError());
      }
      // The key was checked just above, so get returns a non-null value and unboxing it to short
      // does not fail.
      short volumeType = sVolumeTypeMap.get(volumeTypeString);

      // Create volume
      StoreVolume newVol = mVolumeManager.create((short)-1, volumeType, volumeName, volumePath, volumeCompressed, volumeThreshold);

      // Making the volume current reuses the type code and parses the new volume's id from its
      // string form into a short.
      if(volumeCurrent)
      {
        mVolumeManager.setCurrentVolume(volumeType, Short.parseShort(newVol.getId()));
      }

      ZELog.powerstore.info("Volume '" + volumeName + "' is been created.");

      resp.json().put("response", "Volume '" + volumeName + "' created.");
      return resp.setOk();
    }
    catch (ZimbraException ex1)
    {
      // The log line gets the full exception text from Utils.exceptionToString, while the client
      // receives only the exception message.
      ZELog.powerstore.err(new UnableToCreateVolumeError(Utils.exceptionToString(ex1)).getMessage());
      return encodeError(new UnableToCreateVolumeError(ex1.getMessage()));
    }
  }
}
