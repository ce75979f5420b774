/*
 * Keeps a per-thread stack of log contexts: begin pushes an editable copy of a parent, end pops
 * the innermost, and current reads the top or a shared frozen empty context. Calls must pair on
 * the same thread, normally with end in a finally block as ZELogModule does.
 */
package com.jalretia.lib.log;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

/**
 * The log context of the running thread, as a stack: begin() opens a context that starts as a copy
 * of the current one, end() closes the innermost. Every begin() is paired with an end().
 */
public class CurrentLogContext
{
  /**
   * Frozen so that code receiving it from current() cannot change the one instance every thread
   * shares.
   */
  private static final LogContext sEmptyContext = new LogContext().freeze();

  private static final ThreadLocal<Deque<LogContext>> sStack = new ThreadLocal<Deque<LogContext>>()
  {
    @Override
    protected Deque<LogContext> initialValue()
    {
      return new ArrayDeque<LogContext>();
    }
  };

  public static LogContext begin()
  {
    // Copying the innermost context means values set further out are inherited, while changes to
    // the copy never reach the parent.
    return begin(current());
  }

  /**
   * Opens a context copied from the given one, e.g. the context an activity was queued under when
   * it runs on another thread.
   */
  public static LogContext begin(@NotNull LogContext parent)
  {
    LogContext context = new LogContext(parent);
    sStack.get().push(context);
    return context;
  }

  public static void end()
  {
    Deque<LogContext> stack = sStack.get();
    // An end without an open context is ignored.
    if (!stack.isEmpty())
    {
      stack.pop();
    }
  }

  /**
   * The innermost context of this thread, or an empty frozen one when none is open.
   */
  @NotNull
  public static LogContext current()
  {
    LogContext context = sStack.get().peek();
    return context == null ? sEmptyContext : context;
  }
}
