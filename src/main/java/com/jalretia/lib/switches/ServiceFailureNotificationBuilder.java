/*
 * Turns a tree of ServiceStartException failures into readable text and an admin notification.
 * buildText writes a headline naming the service and whether mandatory or only optional
 * sub-services failed, then appendSubservices walks the sub-failures recursively, grouping each
 * level into mandatory and optional lists indented four spaces deeper per level. Leaf failures
 * print their message, plus a stack trace when requested; buildNotification wraps that text as an
 * ERROR admin notification.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Utils;

public class ServiceFailureNotificationBuilder
{
  /**
   * One shared empty array used as the extra e-mail recipients of every notification.
   */
  private static final String[] EMPTY_ADDITIONAL_EMAILS = new String[0];

  private final ServiceSwitch                  mServiceSwitch;
  private final Service.ServiceStartException  mException;
  /**
   * When true, each leaf failure also prints its full stack trace through Utils.exceptionToString.
   */
  private final boolean                mAddExceptions;
  /**
   * Optional display name; when empty, headings fall back to the failing switch's own name.
   */
  private final String mServiceName;

  public ServiceFailureNotificationBuilder(Service.ServiceStartException exception)
  {
    this(exception ,false);
  }

  public ServiceFailureNotificationBuilder(Service.ServiceStartException exception, boolean addExceptions)
  {
    this(exception, addExceptions, "");
  }

  public ServiceFailureNotificationBuilder(Service.ServiceStartException exception, boolean addExceptions, String serviceName)
  {
    mAddExceptions = addExceptions;
    mServiceSwitch = exception.getServiceSwitch();
    mException = exception;
    mServiceName = serviceName;
  }

  public ZESimpleNotification buildNotification()
  {
    String serviceName;
    // Title example: a name of Mail gives "Service Mail start failure"; with no name the switch
    // name is used instead.
    if( mServiceName.isEmpty() )
    {
      serviceName = mServiceSwitch.name();
    }
    else
    {
      serviceName = mServiceName;
    }

    return new ZESimpleNotification(
      NotificationGroup.ADMIN,
      "Service " + serviceName + " start failure",
      buildText(),
      SeverityLevel.ERROR,
      "",
      EMPTY_ADDITIONAL_EMAILS
    );
  }

  public String buildText()
  {
    StringBuilder sb = new StringBuilder(4096);
    sb.append("Service ");
    if( mServiceName.isEmpty() )
    {
      sb.append(mServiceSwitch.name());
    }
    else
    {
      // With a name given, the headline shows both, e.g. "Service Mail/mailbox " for a mailbox
      // switch.
      sb.append(mServiceName).append( '/' ).append(mServiceSwitch.name());
    }
    sb.append(' ');

    // Only the top exception's mandatory flag picks the headline; optional-only failures still
    // report the service as started.
    if( mException.isMandatory() )
    {
      sb.append( "could not be started, since one or more mandatory sub-services failed to start.\n" );
    }
    else
    {
      sb.append("has one or more optional sub services that didn't start, the service ").append(mServiceSwitch.name()).append(" however is started.\n");
    }

    appendSubservices(0, sb, mException);

    return sb.toString();
  }

  public void appendSubservices(
    int indent,
    StringBuilder sb,
    Service.ServiceStartException mainEx
  )
  {
    // A failure with sub-failures is only a grouping node and prints no message of its own; only
    // leaves print getMessage().
    if( !mainEx.getSubFailures().isEmpty() )
    {
      List<Service.ServiceStartException> mandatoryServices = new LinkedList<>();
      List<Service.ServiceStartException> unnecessaryServices = new LinkedList<>();

      for( Service.ServiceStartException ex : mainEx.getSubFailures() )
      {
        if( ex.isMandatory() )
        {
          mandatoryServices.add(ex);
        }
        else
        {
          unnecessaryServices.add(ex);
        }
      }

      if( !mandatoryServices.isEmpty() )
      {
        sb.append('\n');

        indentWithSpaces(indent, sb).append( "The following mandatory sub-services failed to start:\n" );

        for( Service.ServiceStartException ex : mandatoryServices )
        {
          // Skips a layer whose single child failed under the same switch name, so one "- store: "
          // line is printed instead of a name repeated at the next level.
          if( isWrappedException(ex) )
          {
            ex = ex.getSubFailures().get(0);
          }

          indentWithSpaces(indent, sb)
                  .append("- ")
                  .append(ex.getServiceSwitch().name())
                  .append( ": " ) ;

          appendSubservices(indent + 4, sb, ex) ;
        }
      }

      if( !unnecessaryServices.isEmpty() )
      {
        sb.append('\n');

        indentWithSpaces(indent, sb).append( "The following optional sub-services failed to start:\n" );

        for( Service.ServiceStartException ex : unnecessaryServices )
        {
          if( isWrappedException(ex) )
          {
            ex = ex.getSubFailures().get(0);
          }

          indentWithSpaces(indent, sb)
            .append("- ")
            .append(ex.getServiceSwitch().name())
            .append( ": " );

          appendSubservices(indent + 4, sb, ex);
        }
      }
    }
    else
    {
      // Leaf case: the message ends the "- name: " line written by the caller, and the stack
      // trace, if wanted, follows on its own lines.
      sb.append(mainEx.getMessage());

      if( mAddExceptions )
      {
        sb.append( "\nException: " ).append(Utils.exceptionToString(mainEx)).append( "\n" );
      }
      else
      {
        sb.append('\n');
      }
    }
  }

  /**
   * True only when there is exactly one sub-failure and it carries the same switch name as its
   * parent.
   */
  public boolean isWrappedException(Service.ServiceStartException ex)
  {
    return
            ex.getSubFailures().size() == 1 &&
                    ex.getSubFailures().get(0).getServiceSwitch().name().equals(ex.getServiceSwitch().name()) ;
  }

  /**
   * Appends indent spaces, none when indent is zero or negative, and returns the same builder for
   * chaining.
   */
  public StringBuilder indentWithSpaces(int indent, StringBuilder sb)
  {
    while( indent-- > 0 )
    {
      sb.append(' ');
    }

    return sb;
  }
}
