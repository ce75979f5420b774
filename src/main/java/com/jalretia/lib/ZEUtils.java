/*
 * Stateless static helpers; the only shared state is the constants. Maps, arrays and domain
 * objects become containers through a recursion in which toContainerValue and buildList call each
 * other. Directory look-ups try an id first and then a name, and return null when neither matches.
 * Backup metadata files are found by building store paths from an account id and an item number.
 * Archives are written through gzipDirectories, which calls addDirectoryContent and addFile. The
 * public createMimeMessage overloads all funnel into one private builder.
 */
package com.jalretia.lib;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.s3.S3BucketConfiguration;
import com.jalretia.s3.S3StoreDescriptor;
import com.jalretia.utils.JarUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.CacheEntry;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.CalendarResource;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningKey;
import org.openzal.zal.Server;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

/**
 * Helpers shared across the modules: directory look-ups by name or id, conversions to
 * containers, files, archives, mail messages and texts.
 */
public class ZEUtils
{
  /**
   * Accepts only the 8-4-4-4-12 dashed hexadecimal form, in either case, anchored at both ends;
   * braces or missing dashes fail.
   */
  private static final Pattern ZIMBRA_ID_PATTERN =
    Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

  /**
   * The first three names form the backup store layout read by getMetadataFileById:
   * accounts/<account id>/account_info, or accounts/<account id>/items/<bucket>/<item number> with
   * an optional ".del" suffix.
   */
  private static final String ACCOUNTS_DIR    = "accounts";
  private static final String ITEMS_DIR       = "items";
  private static final String ACCOUNT_FILE    = "account_info";
  private static final String DELETED_SUFFIX  = ".del";
  /**
   * Keys read by getAccountNameFromMetadata inside a metadata state's container.
   */
  private static final String ATTRS           = "attrs";
  private static final String MAIL            = "mail";
  /**
   * Passed as the type filter to getItemList in getMailboxItemsCount.
   */
  private static final byte   ALL_ITEM_TYPES  = (byte) -1;

  // ---- containers

  /**
   * A container holding the map's values; nested maps become containers, arrays and collections
   * become container lists.
   */
  public static Container buildContainer(@NotNull Map<String, ?> map)
  {
    ContainerImpl container = new ContainerImpl();
    for (Map.Entry<String, ?> entry : map.entrySet())
    {
      // Keys are kept as given; every value goes through toContainerValue, so nested values are
      // converted all the way down.
      container.getPrivateMap().put(entry.getKey(), toContainerValue(entry.getValue()));
    }
    return container;
  }

  /**
   * A list of containers, strings, numbers or booleans, after the kind of the array's first
   * element; an empty array gives an empty list of containers.
   */
  public static ContainerList buildContainerList(@NotNull JSONArray array)
  {
    // The array is handed over as a collection, so its elements follow the same rules as lists
    // found inside maps.
    return buildList(array);
  }

  /**
   * The order of the checks matters. Values that are already containers are returned as they are,
   * and the known domain objects are replaced by their own containers before any generic Map or
   * Collection check. Values of any other type, such as null, Long, Double, String and Boolean,
   * pass through unchanged.
   */
  private static Object toContainerValue(@Nullable Object value)
  {
    if (value instanceof Container || value instanceof ContainerList)
    {
      return value;
    }
    if (value instanceof HazelcastEntry)
    {
      return ((HazelcastEntry) value).getContainer();
    }
    if (value instanceof DomainCOSMaxAccounts)
    {
      return ((DomainCOSMaxAccounts) value).getContainer();
    }
    if (value instanceof S3BucketConfiguration)
    {
      return ((S3BucketConfiguration) value).toContainer();
    }
    if (value instanceof S3StoreDescriptor)
    {
      return ((S3StoreDescriptor) value).toContainer();
    }
    if (value instanceof Map)
    {
      @SuppressWarnings("unchecked")
      Map<String, ?> map = (Map<String, ?>) value;
      return buildContainer(map);
    }
    if (value instanceof Object[])
    {
      return buildList(Arrays.asList((Object[]) value));
    }
    if (value instanceof Collection)
    {
      return buildList((Collection<?>) value);
    }
    // Small integer types are widened to Long, so a stored 5 reads back as a long whatever type it
    // came in as.
    if (value instanceof Integer || value instanceof Short || value instanceof Byte)
    {
      return ((Number) value).longValue();
    }
    return value;
  }

  private static ContainerList buildList(@NotNull Collection<?> values)
  {
    // The kind of list is chosen from the first non-null element after conversion. For example,
    // [null, "a", 3] gives a string list holding null, "a" and "3".
    Object first = null;
    for (Object value : values)
    {
      if (value != null)
      {
        first = toContainerValue(value);
        break;
      }
    }

    // first stays null for an empty list or one made only of nulls; such a list becomes a
    // container list, with null elements kept as nulls.
    if (first == null || first instanceof Map || first instanceof Container)
    {
      ContainerListContainer list = new ContainerListContainer();
      for (Object value : values)
      {
        // Later elements are cast to the kind of the first, so here every non-null element must
        // convert to a Container.
        list.add((Container) toContainerValue(value));
      }
      return list;
    }
    if (first instanceof Number)
    {
      ContainerListLong list = new ContainerListLong();
      for (Object value : values)
      {
        // Numbers are widened or truncated through longValue, so a Double 2.7 is stored as 2;
        // nulls stay null.
        list.add(value == null ? null : ((Number) value).longValue());
      }
      return list;
    }
    if (first instanceof Boolean)
    {
      ContainerListBoolean list = new ContainerListBoolean();
      for (Object value : values)
      {
        list.add((Boolean) value);
      }
      return list;
    }
    // Anything that is not a container, number or boolean is stored as its toString text.
    ContainerListString list = new ContainerListString();
    for (Object value : values)
    {
      list.add(value == null ? null : value.toString());
    }
    return list;
  }

  // ---- directory look-ups (null when not found)

  @Nullable
  public static Account getAccountByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    // A null key returns null without querying the directory. Otherwise the key is tried as an id
    // first, then as a name.
    if (nameOrId == null)
    {
      return null;
    }
    Account account = provisioning.getAccountById(nameOrId);
    return account != null ? account : provisioning.getAccountByName(nameOrId);
  }

  @Nullable
  public static CalendarResource getCalendarResourceByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    Account account = getAccountByNameOrId(provisioning, nameOrId);
    // An account that exists but is not a calendar resource also gives null.
    return account instanceof CalendarResource ? (CalendarResource) account : null;
  }

  @Nullable
  public static Cos getCosByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    if (nameOrId == null)
    {
      return null;
    }
    Cos cos = provisioning.getCosById(nameOrId);
    return cos != null ? cos : provisioning.getCosByName(nameOrId);
  }

  @Nullable
  public static Domain getDomainByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    if (nameOrId == null)
    {
      return null;
    }
    Domain domain = provisioning.getDomainById(nameOrId);
    return domain != null ? domain : provisioning.getDomainByName(nameOrId);
  }

  @Nullable
  public static DistributionList getDistributionListByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    if (nameOrId == null)
    {
      return null;
    }
    DistributionList distributionList = provisioning.getDistributionListById(nameOrId);
    return distributionList != null ? distributionList : provisioning.getDistributionListByName(nameOrId);
  }

  @Nullable
  public static Server getServerByNameOrId(@NotNull Provisioning provisioning, @Nullable String nameOrId)
  {
    if (nameOrId == null)
    {
      return null;
    }
    // Servers are tried by id first. The fallback scans every server and compares names without
    // regard to case.
    Server server = provisioning.getServerById(nameOrId);
    if (server != null)
    {
      return server;
    }
    for (Server candidate : provisioning.getAllServers())
    {
      if (nameOrId.equalsIgnoreCase(candidate.getName()))
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * The accounts of the domain, calendar resources included.
   */
  public static List<Account> getAllZimbraAccounts(@NotNull Domain domain, @NotNull Provisioning provisioning)
  {
    // The accounts are copied into a new list, so adding the resources never changes the list that
    // provisioning returned.
    List<Account> accounts = new ArrayList<Account>(provisioning.getAllAccounts(domain));
    for (CalendarResource resource : provisioning.getAllCalendarResources(domain))
    {
      // Resources already present among the accounts are not added twice.
      if (!accounts.contains(resource))
      {
        accounts.add(resource);
      }
    }
    return accounts;
  }

  /**
   * The name to show for an account: its display name, else its address.
   */
  public static String getAccountName(@Nullable Account account)
  {
    if (account == null)
    {
      return "";
    }
    String displayName = account.getDisplayName();
    // A display name of only whitespace counts as missing, and the account's name is used instead.
    return isBlank(displayName) ? account.getName() : displayName;
  }

  public static boolean emailMatchAccount(@NotNull Account account, @NotNull String address)
  {
    // The primary name is compared without regard to case first; any other address is left to the
    // account's own matching.
    return account.getName().equalsIgnoreCase(address) || account.addressMatchesAccount(address);
  }

  public static String getDomainFromAccountName(@NotNull String accountName)
  {
    int at = accountName.lastIndexOf('@');
    return at < 0 ? "" : accountName.substring(at + 1);
  }

  public static boolean isZimbraId(@Nullable String value)
  {
    return value != null && ZIMBRA_ID_PATTERN.matcher(value).matches();
  }

  /**
   * Drops the given entries (all of the type when ids is null) from the directory caches.
   */
  public static void flushEntriesFromCache(@NotNull CacheEntryType type, @Nullable String[] ids, @NotNull Provisioning provisioning)
  {
    // A null array flushes every cached entry of the type. An empty array instead passes an empty
    // list.
    if (ids == null)
    {
      provisioning.flushCache(type, null);
      return;
    }
    List<CacheEntry> entries = new ArrayList<CacheEntry>(ids.length);
    for (String id : ids)
    {
      // Each id becomes a cache entry keyed by id.
      entries.add(new CacheEntry(ProvisioningKey.ByCacheEntry.id, id));
    }
    provisioning.flushCache(type, entries);
  }

  public static int getMailboxItemsCount(@NotNull Provisioning provisioning, @NotNull Mailbox mailbox)
  {
    // Counts the list returned for all item types with no further filter; provisioning is not
    // consulted.
    return mailbox.getItemList(ALL_ITEM_TYPES, null).size();
  }

  // ---- backup metadata

  /**
   * The state's values without its start and end dates, nested containers turned into plain maps
   * and lists, so two states with the same content compare equal.
   */
  public static Map<String, Object> getStrippedMetadataForComparison(@NotNull MetadataState state)
  {
    // toPlainValue builds new maps, so removing the dates never changes the state's own container.
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) toPlainValue(state.getContainer());
    map.remove(MetadataState.START_DATE);
    map.remove(MetadataState.END_DATE);
    return map;
  }

  /**
   * Containers are checked before plain maps and iterables, so they become maps rather than lists.
   * Map keys are turned into text with String.valueOf.
   */
  private static Object toPlainValue(@Nullable Object value)
  {
    if (value instanceof Container)
    {
      Map<String, Object> map = new HashMap<String, Object>();
      for (Map.Entry<String, Object> entry : ((Container) value).getPrivateMap().entrySet())
      {
        map.put(entry.getKey(), toPlainValue(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Map)
    {
      Map<String, Object> map = new HashMap<String, Object>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        map.put(String.valueOf(entry.getKey()), toPlainValue(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Iterable)
    {
      List<Object> list = new ArrayList<Object>();
      for (Object item : (Iterable<?>) value)
      {
        list.add(toPlainValue(item));
      }
      return list;
    }
    // Widening to Long makes an Integer 5 and a Long 5 compare equal once plain.
    if (value instanceof Integer || value instanceof Short || value instanceof Byte)
    {
      return ((Number) value).longValue();
    }
    return value;
  }

  /**
   * The account's mail address from its most recent state that has one; empty when none has.
   */
  public static String getAccountNameFromMetadata(@NotNull Metadata metadata)
  {
    List<MetadataState> states = metadata.getStates();
    // Walks from the last state back to the first and returns the first usable address.
    for (int i = states.size() - 1; i >= 0; i--)
    {
      Container container = states.get(i).getContainer();
      if (!container.has(ATTRS))
      {
        continue;
      }
      Container attrs = container.getContainer(ATTRS);
      if (!attrs.has(MAIL))
      {
        continue;
      }
      String mail;
      // The mail attribute may be stored as a list or as a single text. The list read is tried
      // first; if it throws, the value is read as a string. From a list only the first address is
      // used, and an empty list gives "".
      try
      {
        List<String> mails = attrs.getListString(MAIL);
        mail = mails.isEmpty() ? "" : mails.get(0);
      }
      catch (RuntimeException ex)
      {
        mail = attrs.getString(MAIL);
      }
      // A blank address does not end the search; earlier states are still tried.
      if (!isBlank(mail))
      {
        return mail;
      }
    }
    return "";
  }

  /**
   * The metadata file of a backed-up object in the store: an item id (account id, item number)
   * gives the item file, preferring the live one to the deleted (".del") one; any other id is an
   * account id and gives its account_info file.
   */
  public static com.jalretia.lib.vfs.File getMetadataFileById(
    @NotNull BackupStoreAccessor backupStoreAccessor,
    @NotNull String id
  ) throws VfsError, UnableToFindAccountInPathError
  {
    Directory accounts = backupStoreAccessor.getRoot().resolveDirectory(ACCOUNTS_DIR);
    ZimbraItemId itemId = parseItemId(id);
    // Anything that does not parse as an item id is treated as an account id. That branch does not
    // check that the directory exists.
    if (itemId == null)
    {
      return accounts.resolveDirectory(new ZimbraId(id).getId()).resolveFile(ACCOUNT_FILE);
    }

    Directory accountDirectory = accounts.resolveDirectory(itemId.getAccountId().getId());
    // syncAndGet waits for the store's answer. A missing account directory throws, so the item
    // path is never built under it.
    if (!accountDirectory.exists().syncAndGet())
    {
      throw new UnableToFindAccountInPathError(itemId.getAccountId().getId(), accountDirectory.getPath().toString());
    }
    String itemName = String.valueOf(itemId.getItemId());
    // The bucket is the item number's last two digits, with a "0" added before single digits: item
    // 257 goes to bucket "57" and item 7 to bucket "07".
    String bucket = itemName.length() > 1 ? itemName.substring(itemName.length() - 2) : "0" + itemName;
    Directory bucketDirectory = accountDirectory.resolveDirectory(ITEMS_DIR).resolveDirectory(bucket);
    com.jalretia.lib.vfs.File file = bucketDirectory.resolveFile(itemName);
    // The live file is preferred. The deleted one is returned only when it exists; if neither
    // exists, the live path is returned.
    if (!file.exists().syncAndGet())
    {
      com.jalretia.lib.vfs.File deletedFile = bucketDirectory.resolveFile(itemName + DELETED_SUFFIX);
      if (deletedFile.exists().syncAndGet())
      {
        return deletedFile;
      }
    }
    return file;
  }

  @Nullable
  private static ZimbraItemId parseItemId(@NotNull String id)
  {
    // A plain account id also matches here and is returned as null before any item-id parsing.
    if (isZimbraId(id))
    {
      return null;
    }
    try
    {
      return ZimbraItemId.fromString(id);
    }
    catch (RuntimeException ex)
    {
      return null;
    }
  }

  // ---- texts

  public static boolean isBlank(@Nullable String text)
  {
    // Whitespace-only text counts as blank, as does null.
    return text == null || text.trim().isEmpty();
  }

  public static int occurrencesInString(char character, @NotNull String text)
  {
    int count = 0;
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) == character)
      {
        count++;
      }
    }
    return count;
  }

  /**
   * A duration in words, e.g. "1 hour, 5 minutes, 3 seconds"; under a second, in milliseconds.
   */
  public static String durationToString(long durationMs)
  {
    // Negative durations print as "0 milliseconds". Above one second, the leftover milliseconds
    // are dropped.
    if (durationMs < 1000L)
    {
      return Math.max(0L, durationMs) + " milliseconds";
    }
    long seconds = durationMs / 1000L;
    // Example: 3903000 ms is 3903 s, which gives 0 days, 1 hour, 5 minutes and 3 seconds.
    long[] amounts = new long[]{seconds / 86400L, (seconds / 3600L) % 24L, (seconds / 60L) % 60L, seconds % 60L};
    String[] units = new String[]{"day", "hour", "minute", "second"};
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < amounts.length; i++)
    {
      // Zero units are left out and a count of exactly 1 takes no plural "s". So 60000 ms gives "1
      // minute", and 3903000 ms gives "1 hour, 5 minutes, 3 seconds".
      if (amounts[i] == 0)
      {
        continue;
      }
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      sb.append(amounts[i]).append(' ').append(units[i]);
      if (amounts[i] != 1)
      {
        sb.append('s');
      }
    }
    return sb.toString();
  }

  /**
   * Compares dotted version strings number by number ("8.8.15" > "8.7"); missing numbers count
   * as 0 and only the leading digits of each part are read.
   */
  public static int compareVersions(@NotNull String first, @NotNull String second)
  {
    String[] firstParts = first.trim().split("\\.");
    String[] secondParts = second.trim().split("\\.");
    for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++)
    {
      // The shorter version is padded with zeros, so "1.0" and "1" compare equal and "8.8.15"
      // beats "8.7" at the second number.
      long a = i < firstParts.length ? leadingNumber(firstParts[i]) : 0L;
      long b = i < secondParts.length ? leadingNumber(secondParts[i]) : 0L;
      if (a != b)
      {
        return a < b ? -1 : 1;
      }
    }
    return 0;
  }

  private static long leadingNumber(String part)
  {
    int end = 0;
    while (end < part.length() && Character.isDigit(part.charAt(end)))
    {
      end++;
    }
    // "10rc1" reads as 10 and "rc" as 0. A digit run beyond the long range makes Long.parseLong
    // throw NumberFormatException.
    return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
  }

  /**
   * Calendar descriptions are stored as typed; the body is the description without surrounding
   * blank space, empty when there is none.
   */
  public static String extractCalendarDataBody(@Nullable String description)
  {
    // Null gives an empty body rather than null.
    return description == null ? "" : description.trim();
  }

  /**
   * The exception and its causes with stack traces; errors of the program show their stripped
   * message, the one without data that must not leave the server.
   */
  public static String exceptionToStringStripSensitiveData(@Nullable Throwable throwable)
  {
    if (throwable == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    Throwable current = throwable;
    int depth = 0;
    // At most 20 throwables are written, which also ends cause chains that loop back further up.
    while (current != null && depth < 20)
    {
      if (depth > 0)
      {
        sb.append("Caused by: ");
      }
      // Program errors contribute their stripped message; other throwables contribute getMessage,
      // which may be null, and then only the class name is written.
      String message = current instanceof ZxError ? ((ZxError) current).getStrippedMessage() : current.getMessage();
      sb.append(current.getClass().getName());
      if (message != null)
      {
        sb.append(": ").append(message);
      }
      sb.append('\n');
      for (StackTraceElement element : current.getStackTrace())
      {
        sb.append("\tat ").append(element).append('\n');
      }
      // A throwable that names itself as its cause ends the walk.
      current = current.getCause() == current ? null : current.getCause();
      depth++;
    }
    return sb.toString();
  }

  /**
   * A short code naming the exception (its class, message and stack), to refer to a report.
   */
  public static String getHashcode(@NotNull Throwable throwable)
  {
    String text = exceptionToStringStripSensitiveData(throwable);
    try
    {
      // The code is the first 8 bytes of the SHA-1 digest of the full text, printed by JarUtils.
      // Identical exceptions with identical stacks give identical codes.
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      return JarUtils.printableByteArray(Arrays.copyOf(digest, 8));
    }
    catch (NoSuchAlgorithmException ex)
    {
      // If SHA-1 is unavailable, the code falls back to the text's String hash in hex, which is
      // shorter and collides more easily.
      return Integer.toHexString(text.hashCode());
    }
  }

  public static byte[] hexStringToByteArray(@NotNull String hex)
  {
    return JarUtils.decodeHexStringToByteArray(hex);
  }

  // ---- files

  public static byte[] readByteArray(@NotNull File file) throws IOException
  {
    // The whole file is read into memory.
    return Files.readAllBytes(file.toPath());
  }

  public static void writeByteArray(@NotNull File file, @NotNull byte[] data) throws IOException
  {
    // The absolute form is used because a bare relative name such as "out.bin" has no parent
    // otherwise. Missing parent directories are created before writing.
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists())
    {
      parent.mkdirs();
    }
    // An existing file is truncated and overwritten.
    OutputStream outputStream = new FileOutputStream(file);
    try
    {
      outputStream.write(data);
    }
    finally
    {
      outputStream.close();
    }
  }

  /**
   * The object serialized in the file, null when the file does not exist.
   */
  @Nullable
  public static Object readObject(@NotNull File file) throws IOException, ClassNotFoundException
  {
    // Only a missing file gives null. Read failures and unknown classes still throw.
    if (!file.exists())
    {
      return null;
    }
    ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
    try
    {
      return inputStream.readObject();
    }
    finally
    {
      inputStream.close();
    }
  }

  public static void writeObject(@NotNull File file, @NotNull Object object) throws IOException
  {
    // Unlike writeByteArray, the parent directory must already exist. An existing file is
    // overwritten.
    ObjectOutputStream outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try
    {
      outputStream.writeObject(object);
    }
    finally
    {
      outputStream.close();
    }
  }

  /**
   * Writes a gzipped tar. Each key is a file or a directory; its value is the directory inside
   * the archive that receives it (a file under its own name, a directory's content with its
   * relative paths). Files that cannot be read are left out and added to skipped, when given.
   */
  public static void gzipDirectories(
    @NotNull Map<String, String> paths,
    @NotNull String targetFile,
    @Nullable List<File> skipped
  ) throws IOException
  {
    // Layers, from the outside in: tar entries, then gzip compression, then buffering, then the
    // target file.
    TarArchiveOutputStream tarStream = new TarArchiveOutputStream(
      new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)))
    );
    try
    {
      // The POSIX modes let the archive hold entry names over 100 characters and sizes over the
      // classic tar field limits, instead of failing on them.
      tarStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
      tarStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
      // Entries are written in the map's iteration order.
      for (Map.Entry<String, String> entry : paths.entrySet())
      {
        File source = new File(entry.getKey());
        // For example, "/backup/logs" becomes "backup/logs/", and a null or empty value puts
        // entries at the archive root.
        String prefix = archivePrefix(entry.getValue());
        if (source.isDirectory())
        {
          addDirectoryContent(tarStream, source, prefix, skipped);
        }
        else
        {
          addFile(tarStream, source, prefix + source.getName(), skipped);
        }
      }
      // finish writes the tar end-of-archive records and flushes the gzip trailer before the
      // streams are closed.
      tarStream.finish();
    }
    finally
    {
      tarStream.close();
    }
  }

  private static String archivePrefix(@Nullable String directory)
  {
    String prefix = directory == null ? "" : directory;
    // Leading slashes are removed so every archive path is relative.
    while (prefix.startsWith("/"))
    {
      prefix = prefix.substring(1);
    }
    if (!prefix.isEmpty() && !prefix.endsWith("/"))
    {
      prefix = prefix + "/";
    }
    return prefix;
  }

  private static void addDirectoryContent(TarArchiveOutputStream tarStream, File directory, String prefix, @Nullable List<File> skipped)
    throws IOException
  {
    File[] children = directory.listFiles();
    // listFiles returns null when the directory cannot be listed; the whole directory is then
    // reported as skipped.
    if (children == null)
    {
      if (skipped != null)
      {
        skipped.add(directory);
      }
      return;
    }
    for (File child : children)
    {
      // Directories get no entries of their own, so empty directories do not appear in the
      // archive. Subdirectories recurse with their name added to the prefix.
      if (child.isDirectory())
      {
        addDirectoryContent(tarStream, child, prefix + child.getName() + "/", skipped);
      }
      else
      {
        addFile(tarStream, child, prefix + child.getName(), skipped);
      }
    }
  }

  private static void addFile(TarArchiveOutputStream tarStream, File file, String name, @Nullable List<File> skipped)
    throws IOException
  {
    // Anything that is not a readable regular file is reported and left out, and the archive goes
    // on.
    if (!file.isFile() || !file.canRead())
    {
      if (skipped != null)
      {
        skipped.add(file);
      }
      return;
    }
    InputStream inputStream;
    try
    {
      inputStream = new BufferedInputStream(new FileInputStream(file));
    }
    catch (IOException ex)
    {
      if (skipped != null)
      {
        skipped.add(file);
      }
      return;
    }
    try
    {
      // The entry takes its size from the file as it is at this moment. The tar stream expects
      // exactly that many bytes for the entry.
      TarArchiveEntry tarEntry = new TarArchiveEntry(file, name);
      tarStream.putArchiveEntry(tarEntry);
      byte[] buffer = new byte[64 * 1024];
      long remaining = tarEntry.getSize();
      int read;
      // Reads never go past the announced size, so bytes added to a growing file after this point
      // are left out.
      while (remaining > 0 && (read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
      {
        tarStream.write(buffer, 0, read);
        remaining -= read;
      }
      // A file that shrank while being read is padded, so the entry keeps the size announced.
      while (remaining > 0)
      {
        int chunk = (int) Math.min(buffer.length, remaining);
        Arrays.fill(buffer, 0, chunk, (byte) 0);
        tarStream.write(buffer, 0, chunk);
        remaining -= chunk;
      }
      tarStream.closeArchiveEntry();
    }
    finally
    {
      inputStream.close();
    }
  }

  // ---- network and mail

  /**
   * POSTs the JSON object to the URL and returns the answer's body.
   */
  public static String rawUpdateRequest(@NotNull String url, @NotNull JSONObject request) throws IOException
  {
    // A new client is created for each call and closed in the finally block, together with the
    // response.
    CloseableHttpClient client = new HttpClientProvider().createDefaultClosable();
    try
    {
      HttpPost post = new HttpPost(url);
      post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
      CloseableHttpResponse response = client.execute(post);
      try
      {
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // The body is read before the status check. For any status outside 200 to 299 it is
        // discarded and an IOException carrying the status is thrown.
        String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        if (status < 200 || status >= 300)
        {
          throw new IOException("Request to " + url + " failed with HTTP status " + status);
        }
        return body;
      }
      finally
      {
        response.close();
      }
    }
    finally
    {
      client.close();
    }
  }

  /**
   * A message with the text as its first part and the given content attached under fileName.
   */
  public static MimeMessage createMimeMessage(
    @NotNull String from,
    @NotNull String to,
    @NotNull String text,
    @NotNull String subject,
    @NotNull String attachment,
    @NotNull String attachmentMimeType,
    @NotNull String fileName
  ) throws MessagingException
  {
    // The text attachment is encoded as UTF-8 bytes. The single recipient is wrapped in a
    // one-element list.
    return createMimeMessage(from, Arrays.asList(to), text, subject,
      new DataHandler(new ByteArrayDataSource(attachment.getBytes(StandardCharsets.UTF_8), attachmentMimeType)), fileName);
  }

  public static MimeMessage createMimeMessage(
    @NotNull String from,
    @NotNull Set<String> to,
    @NotNull String text,
    @NotNull String subject,
    @NotNull String attachment,
    @NotNull String attachmentMimeType,
    @NotNull String fileName
  ) throws MessagingException
  {
    // Each text in the set is a recipient entry, parsed as in the private builder below.
    return createMimeMessage(from, to, text, subject,
      new DataHandler(new ByteArrayDataSource(attachment.getBytes(StandardCharsets.UTF_8), attachmentMimeType)), fileName);
  }

  public static MimeMessage createMimeMessage(
    @NotNull String from,
    @NotNull String to,
    @NotNull String text,
    @NotNull String subject,
    @NotNull File attachment,
    @NotNull final String attachmentMimeType,
    @NotNull String fileName
  ) throws MessagingException
  {
    // Overriding the content type makes the file part use the given MIME type rather than one
    // guessed from the file name.
    FileDataSource dataSource = new FileDataSource(attachment)
    {
      @Override
      public String getContentType()
      {
        return attachmentMimeType;
      }
    };
    return createMimeMessage(from, Arrays.asList(to), text, subject, new DataHandler(dataSource), fileName);
  }

  private static MimeMessage createMimeMessage(
    String from,
    Collection<String> to,
    String text,
    String subject,
    DataHandler attachment,
    String fileName
  ) throws MessagingException
  {
    // A session with empty properties is enough, since the message is only built here, not sent.
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom(new InternetAddress(from));
    for (String recipient : to)
    {
      // InternetAddress.parse accepts a comma-separated list, so one recipient text may add
      // several addresses. A malformed address throws.
      message.addRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(recipient));
    }
    // The subject and the text part are both encoded as UTF-8.
    message.setSubject(subject, "UTF-8");

    MimeBodyPart textPart = new MimeBodyPart();
    textPart.setText(text, "UTF-8");

    MimeBodyPart attachmentPart = new MimeBodyPart();
    attachmentPart.setDataHandler(attachment);
    attachmentPart.setFileName(fileName);

    MimeMultipart multipart = new MimeMultipart();
    // The text part is added first, then the attachment.
    multipart.addBodyPart(textPart);
    multipart.addBodyPart(attachmentPart);
    message.setContent(multipart);
    // saveChanges fills in the headers that depend on the content before the message is returned.
    message.saveChanges();
    return message;
  }
}
