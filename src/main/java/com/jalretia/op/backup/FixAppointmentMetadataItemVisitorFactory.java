/*
 * Guice assisted-injection factory that hands the mailbox and id map to each new visitor.
 */
package com.jalretia.op.backup;

import java.util.HashMap;

import org.openzal.zal.Mailbox;

public interface FixAppointmentMetadataItemVisitorFactory
{
  FixAppointmentMetadataItemVisitor create( Mailbox mailbox, HashMap<String, Integer> itemsMap );
}
