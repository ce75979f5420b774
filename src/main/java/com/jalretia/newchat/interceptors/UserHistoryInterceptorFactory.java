/*
 * Builds history interceptors for EventMessage and EventMessageBack, a new one per event, each
 * sharing the injected provisioning and ImHistoryQueue. Unlike the other factories here it has no
 * @Singleton annotation, so Guice's default scope makes a new factory per injection unless it is
 * bound otherwise.
 */
package com.jalretia.newchat.interceptors;

import com.google.inject.Inject;
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.history.ImHistoryQueue;

import org.openzal.zal.Provisioning;

public class UserHistoryInterceptorFactory extends EventInterceptorFactory {

    private final Provisioning mProvisioning;
    private ImHistoryQueue mImHistoryQueue;

    @Inject
    public UserHistoryInterceptorFactory(
            final Provisioning                              provisioning,
            final ImHistoryQueue                            imHistoryQueue
    )
    {
        mProvisioning    = provisioning;
        mImHistoryQueue  = imHistoryQueue;
    }

    /**
     * Both overloads pass the same queue instance and provisioning and differ only in the
     * interceptor class they build.
     */
    @Override
    public EventInterceptor create(final EventMessage eventMessage) {
        return new MessageHistoryEventInterceptor(
                eventMessage,
                mProvisioning,
                mImHistoryQueue
        );
    }

    @Override
    public EventInterceptor create(final EventMessageBack eventMessageBack) {
        return new MessageHistoryBackEventInterceptor(
                eventMessageBack,
                mProvisioning,
                mImHistoryQueue
        );
    }
}
