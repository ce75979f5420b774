/*
 * Declares the read side of a backup store in metadata terms: visits take a MetadataVisitor and
 * Metadata filters. Container and server configuration reads return a Future that completes with a
 * value or a VfsError. It also hands out BackupLock objects keyed by item or account id, and
 * reports capability checks, name, root and store info.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public interface BackupStoreReadOnly
{
  void visitAccountById(
      MetadataVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  );

  void visitAccountByIdIgnoreNotFound(
      MetadataVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  );

  void visitAccounts(
      MetadataVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> filter
  );

  void visitItemById(
      MetadataVisitor backupItemVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraItemId itemId
  );

  /**
   * Only this visit declares UnableToFindAccountInPathError, so callers must handle it.
   */
  void visitItemByIdIgnoreNotFound(
      MetadataVisitor backupItemVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraItemId itemId
  ) throws UnableToFindAccountInPathError;

  void visitItemsSkipDeleted(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> filter,
      ZimbraId accountId
  );

  void visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> filter,
      ZimbraId accountId
  );

  /**
   * Unlike the other item visits, the filter type here is FilterPassAll, so callers cannot pass an
   * arbitrary Filter<Metadata>.
   */
  void visitModifiedItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      FilterPassAll<Metadata> filter,
      ZimbraId accountId,
      int modifiedSequence
  );

  Future<List<String>, VfsError> getServerConfigurationsList(long time);

  void check(@NotNull CheckType... checkTypes)
      throws OperationBlockingError;

  Future<Container, VfsError> readContainer(BackupContainerId containerId);

  /**
   * Results are keyed by a Long. A bare null argument is ambiguous between this overload and the
   * exclusion-list one and will not compile.
   */
  Future<Map<Long, Container>, VfsError> readAllServerConfigurations(ExceptionReceiver exceptionReceiver);

  Future<Map<Long, Container>, VfsError> readAllServerConfigurations(List<String> exclude);

  boolean canReadAccountScanStatistics();

  boolean canReadStatistics();

  boolean canReadServerConfigurations();

  String getName();

  Directory getRoot();

  StoreInfo getInfo();

  /**
   * The lock overload is chosen by the static id type, ZimbraItemId or ZimbraId.
   */
  BackupLock lock(ZimbraItemId itemId);

  BackupLock lock(ZimbraId account);

  int countLocalAccounts() throws OperationBlockingError;
}
