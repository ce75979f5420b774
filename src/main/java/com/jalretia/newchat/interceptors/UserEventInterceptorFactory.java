/*
 * Guice singleton that maps friend-accepted, friend-added and status-probe events to their own
 * interceptors. Each create call builds a new interceptor around the one event it receives. Every
 * interceptor gets the shared user provider, plus provisioning for the two friend events or the
 * session manager for the probe.
 */
package com.jalretia.newchat.interceptors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.session.SessionManager;

import org.openzal.zal.Provisioning;

@Singleton
public class UserEventInterceptorFactory
extends EventInterceptorFactory
{
   /**
    * Assigned only in the constructor, like the final fields next to it.
    */
   private UserProvider mUserProvider;
   private final SessionManager             mSessionManager;
   private final Provisioning               mProvisioning;

   @Inject
   public UserEventInterceptorFactory(
      final UserProvider   userProvider,
      final SessionManager sessionManager,
      final Provisioning   provisioning)
   {
      mUserProvider    = userProvider;
      mSessionManager  = sessionManager;
      mProvisioning    = provisioning;

   }


   @Override
   public EventInterceptor create(final EventFriendAccepted eventFriendAccepted)
   {
      return new FriendAcceptedEventInterceptor( mUserProvider, eventFriendAccepted, mProvisioning );
   }

   @Override
   public EventInterceptor create(final EventFriendAdded eventFriendAdded)
   {
      return new FriendAddedEventInterceptor( mUserProvider, eventFriendAdded, mProvisioning );
   }

   @Override
   public EventInterceptor create(
      final EventStatusProbe eventStatusProbe
   )
   {
      // Only the status probe receives the session manager, and unlike the friend interceptors it
      // gets no provisioning.
      return new StatusProbeInterceptor( mUserProvider, mSessionManager, eventStatusProbe );
   }

}
