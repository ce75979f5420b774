/*
 * Sets the shared flag once, in the constructor, to the given filter value. Intercepting an event
 * afterwards does nothing and never changes that flag.
 */
package com.jalretia.newchat.session;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.interceptors.EventInterceptor;
import com.jalretia.utils.SettableBoolean;

public class FilterEventInterceptor implements EventInterceptor
{

  public FilterEventInterceptor(SettableBoolean settableBoolean, boolean filter)
  {
    settableBoolean.status = filter;
  }

  @Override
  public void intercept(
    EventManager eventManager,
    SpecificAddress senderAddress
  )
  {
    // we don't have anything to do here
  }


}
