/*
 * Runs a list of actions in order against one writer and encoder, exposing them together as a
 * single action.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.exceptions.RecoverableMobileException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ActionAggregator implements Action
{
  private final List<Action> mActionList;

  public ActionAggregator(Action... actionList)
  {
    // A fixed-size list backed by the given array; the List constructor keeps the reference it is
    // passed.
    mActionList = Arrays.asList(actionList);
  }

  public ActionAggregator(	List<Action> actionList)
  {
    mActionList = actionList;
  }

  @Override
  public String toString()
  {
    String str = "ActionAggregator  {\n";
    for(Action action : mActionList)
    {
      str += "  " + action.toString().replaceAll("\n", "\n  ") + "\n";
    }

    str += "}";
    return str;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    Iterator<Action> actionIterator = mActionList.iterator();
    // A non-IO failure in the first action only is wrapped as recoverable, and IOExceptions pass
    // through unchanged. Failures in later actions propagate unwrapped. An empty list does
    // nothing.
    if( actionIterator.hasNext() )
    {
      try
      {
        actionIterator.next().execute(writer, encoder);
      }
      catch (IOException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new RecoverableMobileException(e);
      }
    }

    while(actionIterator.hasNext())
    {
      actionIterator.next().execute(writer, encoder);
    }
  }

  @VisibleForTesting
  public List<Action> getActionList()
  {
    return mActionList;
  }
}
