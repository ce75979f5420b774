/*
 * Unchecked exception that carries only a text message, so callers need not declare it.
 */
package com.jalretia.newchat.exceptions;

public class EmptyQueueException extends RuntimeException
{
   public EmptyQueueException(String message)
   {
      super(message);
   }
}
