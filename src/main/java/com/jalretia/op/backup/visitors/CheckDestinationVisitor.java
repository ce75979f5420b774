/*
 * For every visited entry, runs each configured check type against the destination accessor in
 * array order. The entry itself is not inspected, so the checks repeat once per entry. With no
 * check types, a visit does nothing. Any exception from a check propagates out of _visit.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;

import org.jetbrains.annotations.NotNull;

public class CheckDestinationVisitor<T> extends AbstractAsyncVisitor<T>
{

  private final BackupStoreReadOnlyAccessor mDestinationAccessor;
  private final CheckType[]                      mCheckTypes;

  public CheckDestinationVisitor(BackupStoreReadOnlyAccessor destinationAccessor, CheckType... checkTypes)
  {
    mDestinationAccessor = destinationAccessor;
    mCheckTypes = checkTypes;
  }

  @Override
  public void _visit(@NotNull T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    for (CheckType check : mCheckTypes) {
      mDestinationAccessor.check(check);
    }
  }
}
