/*
 * Declares how a ResolveRecipientsAction is made from a mailbox, a list of recipient strings, an
 * operation context and optional resolve options.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsOptions;
import com.jalretia.mobile.v2.engine.actions.ResolveRecipientsAction;

import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface ResolveRecipientsActionFactory
{
  public ResolveRecipientsAction create(
    Mailbox mailbox,
    List<String> recipients,
    OperationContext context,
    Optional<ResolveRecipientsOptions> options
  );
}
