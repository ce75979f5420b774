/*
 * Base for builders of Operation objects. It holds the requester address and the origin, which the
 * setters fill in and subclasses read when create builds the operation.
 */
package com.jalretia.lib;

import com.jalretia.op.Operation;

import java.util.HashSet;
import java.util.Set;

public abstract class OperationFactory {
  protected String mRequesterAddress;
  protected String mOrigin;

  public OperationFactory(){
    mRequesterAddress = "";
    // The origin defaults to "zimbra" until setOrigin or setContext gives a non-null value.
    mOrigin = "zimbra";
  }

  /**
   * Returns a new set each time, either empty or holding just the requester address; an empty
   * address is left out.
   */
  protected Set<String> getAdditionalNotificationAddresses(){
    Set<String> addresses = new HashSet<>(2);

    if(!mRequesterAddress.isEmpty()){
      addresses.add(mRequesterAddress);
    }

    return addresses;
  }

  public OperationFactory setRequesterAddress(String requesterAddress) {
    // A null argument leaves the earlier value in place; the same holds in setOrigin.
    if(requesterAddress != null){
      mRequesterAddress = requesterAddress;
    }
    return this;
  }
  public OperationFactory setOrigin(String origin){
    if(origin != null){
      mOrigin = origin;
    }
    return this;
  }

  /**
   * Takes the origin and the authenticated account's name from the context; a null from either
   * getter leaves that field unchanged.
   */
  public OperationFactory setContext(ZEPAPIContext context){
    setOrigin(context.getOrigin());
    setRequesterAddress(context.getAuthAccount().getName());
    return this;
  }

  public abstract Operation create();
}
