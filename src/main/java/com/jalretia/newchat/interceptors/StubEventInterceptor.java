/*
 * Interceptor whose intercept does nothing and throws nothing, for use wherever an
 * EventInterceptor is needed but no action is wanted.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventManager;

public class StubEventInterceptor
   implements EventInterceptor
{

   @Override
   public void intercept(final EventManager eventManager, final SpecificAddress owner)
   {

   }
}
