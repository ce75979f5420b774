/*
 * Maps a caught exception to a replacement action, or throws.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.assembler.Action;

public interface RecoveryActionFactory
{
  Action createRecoveryAction(Exception e) throws Exception;
}
