/*
 * Pairs an action with its context so both can be stored together and read back through the two
 * getters.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;

public class ResumableAction
  {
    private final Action mAction;
    private final Context mContext;

    public ResumableAction(Action action, Context context)
    {
      mAction = action;
      mContext = context;
    }

    public Action getAction()
    {
      return mAction;
    }

    public Context getContext()
    {
      return mContext;
    }
  }
