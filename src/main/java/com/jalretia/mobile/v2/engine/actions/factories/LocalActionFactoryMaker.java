/*
 * create passes its Context to the one @Assisted constructor parameter; Guice injects every other
 * parameter.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;

/**
 * Assisted-injection factory of the LocalActionFactory of one request context.
 */
public interface LocalActionFactoryMaker
{
  LocalActionFactory create(Context context);
}
