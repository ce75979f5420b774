/*
 * Guice runs configure once, when JalretiaExtension.startup creates the injector. The six binding
 * groups are collected and checked together, so the order of the groups and of the lines inside
 * them does not affect resolution. Binding the same key twice, or injecting an interface that is
 * bound nowhere, makes injector creation fail. Host objects are created here and bound as
 * instances. Interfaces are linked to implementation classes. FactoryModuleBuilder factories build
 * objects from call arguments plus injected ones.
 */
package com.jalretia.base;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.admin.services.AdminModuleSwitchesImpl;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.backup.services.BackupModuleSwitchesImpl;
import com.jalretia.chat.services.ChatModuleSwitches;
import com.jalretia.chat.services.ChatModuleSwitchesImpl;
import com.jalretia.config.papi.ConfigCommandHandlerProvider;
import com.jalretia.config.papi.ConfigPapiHandlerPopulator;
import com.jalretia.config.papi.ConfigPapiHandlerPopulatorImpl;
import com.jalretia.config.services.ConfigModuleSwitches;
import com.jalretia.config.services.ConfigModuleSwitchesImpl;
import com.jalretia.core.LogLevelRefresher;
import com.jalretia.core.LogLevelRefresherImpl;
import com.jalretia.core.oplog.OperationLog;
import com.jalretia.core.oplog.OperationLogImpl;
import com.jalretia.core.oplog.OperationLogReader;
import com.jalretia.core.oplog.OperationLogService;
import com.jalretia.core.oplog.OperationLogServiceImpl;
import com.jalretia.core.oplog.OperationLogWriter;
import com.jalretia.core.oplog.UnfinishedOperationHandler;
import com.jalretia.core.oplog.UnfinishedOperationHandlerImpl;
import com.jalretia.core.oplog.json.reader.OperationLogReaderJsonImpl;
import com.jalretia.core.oplog.json.writer.OperationLogWriterJsonImpl;
import com.jalretia.core.report.RavenReportActivity;
import com.jalretia.core.report.RavenReportActivityFactory;
import com.jalretia.core.services.CoreModuleSwitches;
import com.jalretia.core.services.CoreModuleSwitchesImpl;
import com.jalretia.core.services.ZimletAutoDeployServiceFactory;
import com.jalretia.core.zimlet.ZimletDeployerFactory;
import com.jalretia.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.core.zimlet.ZimletExtractor;
import com.jalretia.core.zimlet.ZimletExtractorImpl;
import com.jalretia.lib.CommonPapiHandlerPopulator;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.DoCheckUpdateCommandImpl;
import com.jalretia.lib.PapiHandlerPopulator;
import com.jalretia.lib.hazelcast.HazelcastInstanceAccessorFactory;
import com.jalretia.lib.hazelcast.HazelcastInstanceAccessorFactoryImpl;
import com.jalretia.lib.hazelcast.HazelcastInstanceFactory;
import com.jalretia.lib.hazelcast.HazelcastInstanceFactoryImpl;
import com.jalretia.lib.hazelcast.HazelcastMapsInitializer;
import com.jalretia.lib.hazelcast.HazelcastMapsInitializerImpl;
import com.jalretia.lib.hazelcast.HazelcastResponseHandlerFactory;
import com.jalretia.lib.hazelcast.HazelcastStoreAccessor;
import com.jalretia.lib.hazelcast.HazelcastStoreFactory;
import com.jalretia.lib.hazelcast.HazelcastStoresProvider;
import com.jalretia.lib.hazelcast.HazelcastStoresProviderImpl;
import com.jalretia.lib.hazelcast.MapsAccessor;
import com.jalretia.lib.log.writers.ZEFileLogWriter;
import com.jalretia.lib.log.writers.ZELogWriter;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.switches.IsModuleLicensedSwitchConditionFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseFactoryImp;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.LicenseManagerImp;
import com.jalretia.mobile.ZEMobileLogWriter;
import com.jalretia.mobile.services.MobileModuleSwitches;
import com.jalretia.mobile.services.MobileModuleSwitchesImpl;
import com.jalretia.op.OperationActivityHandler;
import com.jalretia.op.OperationExecutionListener;
import com.jalretia.op.OperationExecutionListenerImpl;
import com.jalretia.op.OperationManager;
import com.jalretia.op.OperationManagerImpl;
import com.jalretia.op.OperationManagerService;
import com.jalretia.op.OperationManagerServiceImpl;
import com.jalretia.op.config.CleanConfigOperationFactory;
import com.jalretia.op.policies.ModuleLicensedPolicyFactory;
import com.jalretia.op.policies.OperationPolicyManager;
import com.jalretia.op.policies.OperationPolicyManagerImpl;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StoreAccessorProviderImpl;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;
import com.jalretia.powerstore.services.PowerstoreModuleSwitchesImpl;
import com.jalretia.update.papi.UpdatePapiHandlerPopulator;
import com.jalretia.update.papi.UpdatePapiHandlerPopulatorImpl;
import com.jalretia.update.services.UpdateModuleSwitches;
import com.jalretia.update.services.UpdateModuleSwitchesImpl;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.PromiseFactory;
import com.jalretia.utils.PromiseFactoryImpl;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.StoreManager;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.extension.Zimbra;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.http.HttpServiceManager;
import org.openzal.zal.index.IndexerManager;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ExtensionVersionValidator;
import org.openzal.zal.lib.ZalVersionValidator;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.soap.SoapServiceManager;
import org.openzal.zal.tools.VersionChooser;

import java.lang.ref.WeakReference;

/**
 * The one module of the extension's injector: the host objects handed over at startup, each
 * injected interface bound to its implementation, the assisted factories and the named log
 * writers.
 */
public class JalretiaGuiceModule extends AbstractModule
{
  /**
   * The extension's log lines go to the host's mailbox log.
   */
  public static final String CORE_LOG_PATH = "/opt/zimbra/log/mailbox.log";

  /**
   * Bound as an instance, so injected classes receive the exact controller the host passed to
   * startup.
   */
  private final ZalExtensionController     mZalExtensionController;
  /**
   * Passed on to ClassLoaderStatus still wrapped, so the injector holds the startup loader only
   * weakly.
   */
  private final WeakReference<ClassLoader> mClassLoader;

  public JalretiaGuiceModule(
    @NotNull ZalExtensionController zalExtensionController,
    @NotNull WeakReference<ClassLoader> classLoader
  )
  {
    mZalExtensionController = zalExtensionController;
    mClassLoader = classLoader;
  }

  /**
   * Because the host objects are created inside this method and startup builds a new module each
   * time, every injector gets its own fresh set instead of reusing those from an earlier start.
   */
  @Override
  protected void configure()
  {
    bindHost();
    bindCore();
    bindLogWriters();
    bindOtherModules();
    bindFactories();
    bindModuleBindings();
  }

  private void bindHost()
  {
    // One ProvisioningImp is bound under both its interface and its class, so code asking for
    // either gets the same object; creating it twice would give two separate provisioning objects.
    // Guice also injects the members of instances bound this way when the injector is created.
    ProvisioningImp provisioning = new ProvisioningImp();
    bind(Provisioning.class).toInstance(provisioning);
    bind(ProvisioningImp.class).toInstance(provisioning);
    // Same pairing as provisioning: one mailbox manager serves both keys, which is why
    // JalretiaExtension can add and remove its listener through the interface.
    MailboxManagerImp mailboxManager = new MailboxManagerImp();
    bind(MailboxManager.class).toInstance(mailboxManager);
    bind(MailboxManagerImp.class).toInstance(mailboxManager);
    // Every injected Clock is this one shared static instance, so all injected time reads come
    // from the same source.
    bind(Clock.class).toInstance(ActualClock.sInstance);
    // Created once per configure call and shared by every injection point in this injector, as
    // toInstance bindings are.
    bind(VolumeManager.class).toInstance(new VolumeManager());
    bind(StoreManager.class).toInstance(new StoreManager());
    bind(ZalExtensionController.class).toInstance(mZalExtensionController);
    bind(SoapServiceManager.class).toInstance(new SoapServiceManager());
    bind(HttpServiceManager.class).toInstance(new HttpServiceManager());
    // The static current version object, so every injection point sees the same value.
    bind(ZimbraVersion.class).toInstance(ZimbraVersion.current);
    bind(VersionChooser.class).toInstance(new VersionChooser());
    // Untargeted binding: Guice builds InviteFactory itself through its injectable constructor,
    // using whatever scope that class declares.
    bind(InviteFactory.class);
    bind(ExtensionVersionValidator.class).toInstance(new ExtensionVersionValidator());
    bind(ZalVersionValidator.class).toInstance(new ZalVersionValidator());
    // One connection provider serves both the database's ConnectionProvider interface and its
    // concrete class.
    ZimbraConnectionProvider connectionProvider = new ZimbraConnectionProvider();
    bind(ZimbraDatabase.ConnectionProvider.class).toInstance(connectionProvider);
    bind(ZimbraConnectionProvider.class).toInstance(connectionProvider);
    bind(IndexerManager.class).toInstance(new IndexerManager());
    bind(Zimbra.class).toInstance(new Zimbra());
    // The static shared instance, so the injector and any code reading PackageVendor.sInstance
    // directly hold the same object.
    bind(PackageVendor.class).toInstance(PackageVendor.sInstance);
    // Wraps the weak reference received at startup; there is one ClassLoaderStatus per injector.
    bind(ClassLoaderStatus.class).toInstance(new ClassLoaderStatus(mClassLoader));
  }

  private void bindCore()
  {
    // Linked bindings: each key on the left is created as the class on the right, with that
    // class's own scope, and an unscoped class gets a new object at every injection point.
    bind(LicenseManager.class).to(LicenseManagerImp.class);
    bind(LicenseFactory.class).to(LicenseFactoryImp.class);
    bind(LogLevelRefresher.class).to(LogLevelRefresherImpl.class);
    bind(DoCheckUpdateCommand.class).to(DoCheckUpdateCommandImpl.class);
    bind(CoreModuleSwitches.class).to(CoreModuleSwitchesImpl.class);
    bind(ConfigModuleSwitches.class).to(ConfigModuleSwitchesImpl.class);
    bind(UpdateModuleSwitches.class).to(UpdateModuleSwitchesImpl.class);
    bind(ConfigPapiHandlerPopulator.class).to(ConfigPapiHandlerPopulatorImpl.class);
    bind(UpdatePapiHandlerPopulator.class).to(UpdatePapiHandlerPopulatorImpl.class);
    // The operation log and its reader, writer, unfinished-operation handler and service are each
    // bound to one implementation, with JSON classes for reading and writing.
    bind(OperationLog.class).to(OperationLogImpl.class);
    bind(OperationLogReader.class).to(OperationLogReaderJsonImpl.class);
    bind(OperationLogWriter.class).to(OperationLogWriterJsonImpl.class);
    bind(UnfinishedOperationHandler.class).to(UnfinishedOperationHandlerImpl.class);
    bind(OperationLogService.class).to(OperationLogServiceImpl.class);
    bind(OperationManager.class).to(OperationManagerImpl.class);
    // OperationManager and OperationActivityHandler both resolve to OperationManagerImpl; they
    // share one object only if that class is scoped as a singleton, and otherwise each injection
    // gets its own.
    bind(OperationActivityHandler.class).to(OperationManagerImpl.class);
    bind(OperationManagerService.class).to(OperationManagerServiceImpl.class);
    bind(OperationExecutionListener.class).to(OperationExecutionListenerImpl.class);
    bind(OperationPolicyManager.class).to(OperationPolicyManagerImpl.class);
    bind(HazelcastInstanceAccessorFactory.class).to(HazelcastInstanceAccessorFactoryImpl.class);
    bind(HazelcastInstanceFactory.class).to(HazelcastInstanceFactoryImpl.class);
    bind(HazelcastMapsInitializer.class).to(HazelcastMapsInitializerImpl.class);
    bind(HazelcastStoresProvider.class).to(HazelcastStoresProviderImpl.class);
    // MapsAccessor is served by HazelcastStoreAccessor, so code asking only for MapsAccessor gets
    // that class.
    bind(MapsAccessor.class).to(HazelcastStoreAccessor.class);
    bind(PromiseFactory.class).to(PromiseFactoryImpl.class);
    bind(ZimletExtractor.class).to(ZimletExtractorImpl.class);
  }

  private void bindLogWriters()
  {
    // Three writers of the same type are told apart only by name: an injection point must carry
    // @Named with exactly one of these strings, and a misspelt name is an unbound key that stops
    // injector creation. Each writer is created once here and shared, and the core writer writes
    // to CORE_LOG_PATH.
    bind(ZELogWriter.class).annotatedWith(Names.named("CoreLogWriter")).toInstance(new ZEFileLogWriter(CORE_LOG_PATH));
    bind(ZELogWriter.class).annotatedWith(Names.named("OpLogWriter")).toInstance(new ZELogWriterOperation());
    // The mobile writer is a third named ZELogWriter, reached only through the "MobileLogWriter"
    // name.
    bind(ZELogWriter.class).annotatedWith(Names.named("MobileLogWriter")).toInstance(new ZEMobileLogWriter());
  }

  /**
   * What the core handlers reach of the other modules (GetAllServicesStatusHandler reads every
   * module's switches, the update check reads the volumes' stores).
   */
  private void bindOtherModules()
  {
    // Linking each module's switches interface here lets core classes inject the switches of any
    // module.
    bind(AdminModuleSwitches.class).to(AdminModuleSwitchesImpl.class);
    bind(BackupModuleSwitches.class).to(BackupModuleSwitchesImpl.class);
    bind(ChatModuleSwitches.class).to(ChatModuleSwitchesImpl.class);
    bind(MobileModuleSwitches.class).to(MobileModuleSwitchesImpl.class);
    bind(PowerstoreModuleSwitches.class).to(PowerstoreModuleSwitchesImpl.class);
    // Resolved, like the switches above, through the implementation class's own constructor and
    // scope.
    bind(StoreAccessorProvider.class).to(StoreAccessorProviderImpl.class);
    // One BlockingFS rooted at AbsolutePath "/" is bound as an instance, so every injected ZxVFS
    // is that same object.
    bind(ZxVFS.class).toInstance(new BlockingFS(new AbsolutePath("/")));
  }

  /**
   * The bindings of the admin, backup, chat, mobile and powerstore modules, so the injector holds
   * everything the modules reach.
   */
  private void bindModuleBindings()
  {
    // admin
    install(new FactoryModuleBuilder().build(com.jalretia.admin.proxies.AdminProxyFactory.class));
    // Each install makes Guice generate the given factory interface: a factory method's @Assisted
    // parameters come from the caller, the product's other constructor parameters are injected,
    // and with no implement call the return type must be a class Guice can construct through an
    // injectable constructor.
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.DeleteAllDelegatedRightsOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.HazelcastAdminMigrationOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.RemoveDelegatedOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.RepairFromHazelcastToLdapAdminOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.ResetDomainOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.UpgradeAdminOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.UpsertDelegatedOperationFactory.class));
    // The last of the admin operation factories; each works the same way as the one at the top of
    // this group.
    install(new FactoryModuleBuilder().build(com.jalretia.op.admin.UpsertDomainOperationFactory.class));
    // backup
    bind(com.jalretia.backup.papi.BackupPapiHandlerPopulator.class).to(com.jalretia.backup.papi.BackupPapiHandlerPopulatorImpl.class);
    bind(com.jalretia.backup.ChatBackupHelper.class).to(com.jalretia.backup.ChatBackupHelperImpl.class);
    bind(com.jalretia.op.backup.scan.ScanVisitorFactory.class).to(com.jalretia.op.backup.scan.ScanVisitorFactoryImpl.class);
    // The backup space-threshold provider is served by BackupProperties, so threshold values come
    // from that class.
    bind(com.jalretia.backup.v2.SpaceThresholdProvider.class).to(com.jalretia.backup.properties.BackupProperties.class);
    // The backup factories follow; each product mixes caller-supplied values with injected ones.
    install(new FactoryModuleBuilder().build(com.jalretia.backup.ServerCustomizationsCleanerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.CorruptedBackupFilesHandlerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.CorruptedExportFilesHandlerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSyncFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFilesFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.backup.v2.restore.CheckRestoreOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.DoFixAppointmentsOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.FixAppointmentMetadataItemVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.coherency.BackupItemInBackupContentFixFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.coherency.FixAccountMetadataVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.coherency.FixItemMetadataVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.coherency.SyncMetadataZimbraAccountVisitorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.scan.AccountScanOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.scan.DeleteAccountScanOperationFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.backup.scan.ItemScanOperationFactory.class));
    // The S3 store builder factory and the powerstore operation factory after it are installed in
    // the backup group, next to the operations that share them.
    install(new FactoryModuleBuilder().build(com.jalretia.s3.S3CacheableStoreBuilderFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.op.powerstore.RemoveS3OrphanedMailboxesOperationFactory.class));
    // chat
    bind(com.jalretia.newchat.db.migration.LegacyDbHandler.class).to(com.jalretia.newchat.db.migration.LegacyDbHandlerImp.class);
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.soap.InitialSoapRequestHandlerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.soap.SoapHandlerCreatorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.soap.SoapSessionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.parsing.SoapParserFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.history.HistoryMailManagerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.newchat.history.ImHistoryQueueHandlerFactory.class));
    // mobile protocol
    install(new FactoryModuleBuilder().implement(com.jalretia.mobile.v2.as.encoders.AsWriter.class, com.jalretia.mobile.v2.as.encoders.WbXmlStreamWriter.class)
              .build(com.jalretia.mobile.v2.as.encoders.AsWriterFactory.class));
    // As with AsWriterFactory just above, whose products are WbXmlStreamWriter, implement maps the
    // CollectionTypeProvider interface to CollectionTypeProviderImpl, so the factory's methods
    // returning that interface construct that class.
    install(new FactoryModuleBuilder()
              .implement(com.jalretia.mobile.v2.as.parsers.syncutil.CollectionTypeProvider.class, com.jalretia.mobile.v2.engine.parsers.syncutil.CollectionTypeProviderImpl.class)
              .build(com.jalretia.mobile.v2.as.CollectionTypeProviderFactory.class));
    // Factories for mobile parsing, assembling and encoding, each product built from caller values
    // plus injected dependencies.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.as.parsers.SyncParserFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.as.assembler.AssemblerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.as.encoders.commons.devices.ios.IosBodyContentEncoderFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.as.encoders.commons.MoveItemsEncoderFactory.class));
    // Mobile protocol pieces injected directly, each interface linked to one implementation.
    bind(com.jalretia.mobile.v2.as.commands.cache.CommandCacheFactory.class).to(com.jalretia.mobile.v2.as.commands.cache.CommandCacheFactoryImpl.class);
    bind(com.jalretia.mobile.v2.as.parsers.SearchRequestInterpreter.class).to(com.jalretia.mobile.v2.as.parsers.SearchZimbraRequestInterpreter.class);
    bind(com.jalretia.mobile.v2.as.encoders.commons.SyncEncoderFactory.class).to(com.jalretia.mobile.v2.as.encoders.factories.SyncEncoderFactoryImpl.class);
    // mobile engine
    bind(com.jalretia.mobile.papi.MobilePapiHandlerPopulator.class).to(com.jalretia.mobile.papi.MobilePapiHandlerPopulatorImpl.class);
    bind(com.jalretia.mobile.ZxLinkMobileHandler.class).to(com.jalretia.mobile.ZxLinkMobileHandlerImpl.class);
    bind(com.jalretia.mobile.v2.engine.notifier.ChangesCollector.class).to(com.jalretia.mobile.v2.engine.notifier.ChangesCollectorImpl.class);
    bind(com.jalretia.mobile.v2.engine.notifier.ChangesPublisher.class).to(com.jalretia.mobile.v2.engine.notifier.ChangesPublisherImpl.class);
    // ChangesListener is bound here for direct injection; the implement call at the
    // ChangesListenerFactory install below names the same class but affects only what that factory
    // builds, so it adds no second binding for the key.
    bind(com.jalretia.mobile.v2.engine.notifier.ChangesListener.class).to(com.jalretia.mobile.v2.engine.notifier.ChangesListenerImpl.class);
    bind(com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader.class).to(com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReaderImpl.class);
    bind(com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter.class).to(com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriterImpl.class);
    bind(com.jalretia.mobile.v2.engine.utils.mime.MimeProvider.class).to(com.jalretia.mobile.v2.engine.utils.mime.MimeProviderImpl.class);
    bind(com.jalretia.mobile.v2.engine.actions.remote.RemoteActionParser.class).to(com.jalretia.mobile.v2.engine.actions.remote.RemoteActionParserImpl.class);
    // Factories for the engine's executors, protocol info and local action factory makers.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.executors.InitialExecutorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.executors.OptionsExecutorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.executors.ContinuationExecutorFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.EASProtocolInfoFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.LocalActionFactoryMaker.class));
    // This factory and the next return the same interface, ActionFactoryWithSyncState, but
    // construct different classes: ActionFactoryWithSyncStateImpl here and
    // RemoteActionFactoryWithSyncState below, so callers choose the class by which maker they
    // inject.
    install(new FactoryModuleBuilder() .implement(com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState.class, com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateImpl.class) .build(com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncStateMaker.class));
    install(new FactoryModuleBuilder() .implement(com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState.class, com.jalretia.mobile.v2.engine.actions.remote.RemoteActionFactoryWithSyncState.class) .build(com.jalretia.mobile.v2.engine.actions.factories.RemoteActionFactoryWithSyncStateMaker.class));
    // One factory per kind of engine action, each building its action from request values supplied
    // by the caller.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.AddCalendarActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.AddContactActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.AddTaskActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ChangeCalendarActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ChangeCalendarActioniOSFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ChangeContactActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ChangeTaskActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CheckFolderHierarchyActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ClearPendingChangesActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CollectionCreateActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CollectionDeleteActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CollectionSyncActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CollectionUpdateActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.CollectionsSyncActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.FirstSyncActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.PoliciesConfirmActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.PoliciesSyncActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.ResolveRecipientsActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.WatchCollectionsAbortActionFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.WatchCollectionsChangesActionFactory.class));
    // Factories for sync item emission and calendar data extraction.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.factories.SyncItemEmitterFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.calendar.CalendarDataExtractorFactory.class));
    // Products typed as ChangesListener are built as ChangesListenerImpl, so a caller can create
    // listeners with its own arguments alongside the directly injected one.
    install(new FactoryModuleBuilder() .implement(com.jalretia.mobile.v2.engine.notifier.ChangesListener.class, com.jalretia.mobile.v2.engine.notifier.ChangesListenerImpl.class) .build(com.jalretia.mobile.v2.engine.notifier.ChangesListenerFactory.class));
    // Factories for change notification and tracking, cached maps and item filters, all installed
    // the same way.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.notifier.ChangesNotificationActivityFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.notifier.LocalTrackCallbackHandlerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.notifier.RemoteChangesTrackerFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.notifier.ObserverInfoFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.actions.remote.ExpiringCacheMapFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.itemprovider.FilterFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.itemprovider.TimeWindowFilterFactory.class));
    // Factory methods returning BodyContentEncoder build SimplifierProxyBodyContentEncoder.
    install(new FactoryModuleBuilder() .implement(com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder.class, com.jalretia.mobile.v2.engine.mime.SimplifierProxyBodyContentEncoder.class) .build(com.jalretia.mobile.v2.engine.mime.SimplifierProxyBodyContentEncoderFactory.class));
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.mime.MimeCalendarExtractorFactory.class));
    // The factory interface is nested inside FromAllowedChecker, so it is named by its outer
    // class.
    install(new FactoryModuleBuilder().build(com.jalretia.mobile.v2.engine.utils.mime.FromAllowedChecker.FromAllowedCheckerFactory.class));
    // powerstore
    bind(com.jalretia.powerstore.LocalStoreCache.class).to(com.jalretia.powerstore.LocalStoreCacheImpl.class);
    install(new FactoryModuleBuilder().build(com.jalretia.powerstore.VfsDirectFileStoreAccessorFactory.class));
  }

  private void bindFactories()
  {
    // The factory is declared to return PapiHandlerPopulator, but every object it creates is a
    // CommonPapiHandlerPopulator.
    install(new FactoryModuleBuilder().implement(PapiHandlerPopulator.class, CommonPapiHandlerPopulator.class)
              .build(CommonPapiHandlerPopulatorFactory.class));
    // Products are typed as Runnable but built as RavenReportActivity, so callers can hand them to
    // anything that takes a Runnable.
    install(new FactoryModuleBuilder().implement(Runnable.class, RavenReportActivity.class)
              .build(RavenReportActivityFactory.class));
    // Factories with no implement call: each method's return type is constructed directly, and its
    // constructor must mark which parameters are assisted.
    install(new FactoryModuleBuilder().build(ConfigCommandHandlerProvider.class));
    install(new FactoryModuleBuilder().build(ZimletDeployerFactory.class));
    install(new FactoryModuleBuilder().build(ZimletDownloaderFactory.class));
    install(new FactoryModuleBuilder().build(ZimletAutoDeployServiceFactory.class));
    // Hazelcast store and response-handler factories, each product combining call arguments with
    // injected dependencies.
    install(new FactoryModuleBuilder().build(HazelcastStoreFactory.class));
    install(new FactoryModuleBuilder().build(HazelcastResponseHandlerFactory.class));
    // The licensing switch condition and the module-licensed policy are built through factories,
    // with caller values mixed with injected ones.
    install(new FactoryModuleBuilder().build(IsModuleLicensedSwitchConditionFactory.class));
    install(new FactoryModuleBuilder().build(CleanConfigOperationFactory.class));
    install(new FactoryModuleBuilder().build(ModuleLicensedPolicyFactory.class));
  }
}
