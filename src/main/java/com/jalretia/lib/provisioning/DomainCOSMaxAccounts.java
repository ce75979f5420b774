/*
 * Holds per-COS account limits in a serializable wrapper around a Container, using COS keys as the
 * container keys. Equality, hash code and the JSON text all come from that container.
 */
package com.jalretia.lib.provisioning;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.io.Serializable;
import java.util.Set;

public class DomainCOSMaxAccounts implements Serializable
{
  private final Container mContainer;

  public DomainCOSMaxAccounts()
  {
    // Wraps a newly created ContainerImpl.
    this( new ContainerImpl() );
  }

  public DomainCOSMaxAccounts( Container container )
  {
    mContainer = container;
  }

  public Long getMaxAccountPerCos( String cosKey )
  {
    return mContainer.getLong( cosKey );
  }

  public boolean hasCOS( String cosKey )
  {
    return mContainer.has( cosKey );
  }

  @Override
  public boolean equals( Object o )
  {
    if ( this == o )
    {
      return true;
    }
    // The getClass comparison makes an instance of a subclass unequal to an instance of this
    // class.
    if ( o == null
      ||
      getClass() != o.getClass()
      )
    {
      return false;
    }

    DomainCOSMaxAccounts that = (DomainCOSMaxAccounts) o;

    return
      ( ( mContainer != null )
        ?
        mContainer.equals( that.mContainer )
          :
      that.mContainer == null ) ;
  }

  @Override
  public int hashCode()
  {
    // Matches equals: equal containers give equal hashes, and a null container hashes to 0.
    return mContainer != null ? mContainer.hashCode() : 0;
  }

  public void removeCOS( String cosKey )
  {
    mContainer.remove( cosKey );
  }

  @Override
  public String toString()
  {
    return mContainer.toJsonString();
  }

  public Set<String> getAllCos()
  {
    return mContainer.keySet();
  }

  public Container getContainer()
  {
    // Returns the held container itself, so changes made through it change this object too.
    return mContainer;
  }
}
