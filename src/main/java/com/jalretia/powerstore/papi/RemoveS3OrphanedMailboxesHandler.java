/*
 * Starts a background job that removes orphaned mailboxes from one S3 volume named by the "volume"
 * request parameter. The handler matches that name against the local server's configured S3 stores
 * and gets an accessor for the matched volume id. It then builds an operation from the accessor,
 * the request origin and the authenticated account name, and queues it on the operation manager.
 * The reply carries only the new operation's id. A name that matches nothing, or whose accessor
 * does not report the S3 type, fails with NoSuchS3Store.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.NoSuchS3Store;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.powerstore.RemoveS3OrphanedMailboxesOperationFactory;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StoreType;
import com.jalretia.s3.S3StoreDescriptor;

import org.openzal.zal.Provisioning;

public class RemoveS3OrphanedMailboxesHandler extends ZEPAPIHandler
{
  private final StoreAccessorProvider                     mStoreAccessorProvider;
  private final OperationManager                          mOperationManager;
  private final RemoveS3OrphanedMailboxesOperationFactory mRemoveS3OrphanedMailboxesOperationFactory;
  private final ServerConfig                              mServerConfig;


  @Inject
  public RemoveS3OrphanedMailboxesHandler(
    ConfigProvider configProvider,
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    OperationManager operationManager,
    RemoveS3OrphanedMailboxesOperationFactory removeS3OrphanedMailboxesOperationFactory
  )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    mOperationManager = operationManager;
    mRemoveS3OrphanedMailboxesOperationFactory = removeS3OrphanedMailboxesOperationFactory;

    // The local server's config is captured once here; getStoreAccessor walks its S3 stores on
    // every request.
    mServerConfig = configProvider.getServerConfig(provisioning.getLocalServer());
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String volumeName           = context.getParameter("volume");
    StoreAccessor storeAccessor = getStoreAccessor(volumeName);
    Operation operation         = mRemoveS3OrphanedMailboxesOperationFactory.create(storeAccessor, context.getOrigin(), context.getAuthAccount().getName());
    // The operation is only queued, not run, so the response returns at once and callers must
    // follow progress through the returned id.
    mOperationManager.queueOperation(operation);
    ZEPAPIResponse      resp     = new ZEPAPIResponse();
    JSONObject    response = new JSONObject();

    // The reply body has the shape {"response": {"operationId": <id>}}.
    response.put("operationId",operation.getOperationInfo().getId());
    resp.json().put("response", response);

    return resp.setOk();
  }

  private StoreAccessor getStoreAccessor(String volumeName)
    throws NoSuchS3Store
  {
    // Only the first descriptor whose name equals volumeName is checked. The break below ends the
    // search even when its accessor is not S3, so a later store with the same name is never tried.
    // A missing (null) volume never matches and ends in NoSuchS3Store.
    for(S3StoreDescriptor storeDescriptor : mServerConfig.getS3Stores())
    {
      if(storeDescriptor.getName().equals(volumeName))
      {
        StoreAccessor storeAccessor;
        storeAccessor = mStoreAccessorProvider.get(storeDescriptor.getVolumeId());
        if(StoreType.S3.equals(storeAccessor.getType()))
        {
          return storeAccessor;
        }
        break;
      }
    }
    throw new NoSuchS3Store(volumeName);
  }
}
