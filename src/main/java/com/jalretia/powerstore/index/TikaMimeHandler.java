/*
 * Extracts plain text from attachments with Apache Tika and decides which files the indexer should
 * accept. The constructor loads a Tika configuration from the classpath and hands each leaf parser
 * to a JalretiaParser, which is the single parser every later call uses. init() then reads the
 * local server's config and switches off whole format families. canHandle() accepts a file by
 * content type (against the parser's supported types) or by extension (against the enabled entries
 * of ACCEPTED_EXT_MAP). updateParserEnabled() toggles one parser class together with its extension
 * entries in that static, shared map.
 */
package com.jalretia.powerstore.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.report.GenericReportBuilder;
import com.jalretia.op.ModuleName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.OldExcelParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.parser.pkg.PackageParser;
import org.apache.tika.parser.pkg.RarParser;
import org.apache.tika.parser.rtf.RTFParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.index.Indexer;
import org.xml.sax.SAXException;

/**
 * Guice builds one instance per injector, so the parser state and the enable flags it manages are
 * shared by all callers of that instance.
 */
@Singleton
public class TikaMimeHandler implements Indexer
{
  /**
   * Character cap passed to WriteOutContentHandler; once a document yields more than 100000
   * characters the handler stops the parse, and extractPlainTextWithException keeps the text
   * written so far.
   */
  private int maxStringLength = 100000;

  // key: (file extension, simple name of the handling parser), value: whether that parser is enabled
  public static final Map<ZxPair<String, String>, Boolean> ACCEPTED_EXT_MAP = new HashMap<ZxPair<String, String>, Boolean>()
  {{
      // Every entry starts enabled; updateParserEnabled later flips the values by matching the
      // second element of the key against a parser class's simple name, case-insensitively. The
      // map is static and mutable, so a change made through one instance is seen by all of them
      // and by canHandle on later calls.
      put(new ZxPair<String, String>("rtf", "RTFParser"), true);
      put(new ZxPair<String, String>("pdf", "PDFParser"), true);
      put(new ZxPair<String, String>("pub", "OfficeParser"), true);
      put(new ZxPair<String, String>("xls", "OfficeParser"), true);
      put(new ZxPair<String, String>("xlt", "OfficeParser"), true);
      put(new ZxPair<String, String>("xlw", "OfficeParser"), true);
      put(new ZxPair<String, String>("ppt", "OfficeParser"), true);
      put(new ZxPair<String, String>("pps", "OfficeParser"), true);
      put(new ZxPair<String, String>("mpp", "OfficeParser"), true);
      put(new ZxPair<String, String>("doc", "OfficeParser"), true);
      put(new ZxPair<String, String>("dot", "OfficeParser"), true);
      put(new ZxPair<String, String>("msg", "OfficeParser"), true);
      put(new ZxPair<String, String>("vsd", "OfficeParser"), true);
      put(new ZxPair<String, String>("vst", "OfficeParser"), true);
      put(new ZxPair<String, String>("vss", "OfficeParser"), true);
      put(new ZxPair<String, String>("vsw", "OfficeParser"), true);
      put(new ZxPair<String, String>("xlsm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("pptm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("xltx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("docx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("potx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("xlsx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("pptx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("xlam", "OOXMLParser"), true);
      put(new ZxPair<String, String>("docm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("xltm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("dotx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("ppsm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("ppam", "OOXMLParser"), true);
      put(new ZxPair<String, String>("dotm", "OOXMLParser"), true);
      put(new ZxPair<String, String>("ppsx", "OOXMLParser"), true);
      put(new ZxPair<String, String>("odt", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("ods", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odp", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odg", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odc", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odf", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odi", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("odm", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("ott", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("ots", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("otp", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("otg", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("otc", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("otf", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("oti", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("oth", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("sxw", "OpenDocumentParser"), true);
      put(new ZxPair<String, String>("z", "CompressorParser"), true);
      put(new ZxPair<String, String>("bz", "CompressorParser"), true);
      put(new ZxPair<String, String>("boz", "CompressorParser"), true);
      put(new ZxPair<String, String>("bz2", "CompressorParser"), true);
      put(new ZxPair<String, String>("gz", "CompressorParser"), true);
      put(new ZxPair<String, String>("gzip", "CompressorParser"), true);
      put(new ZxPair<String, String>("xz", "CompressorParser"), true);
      put(new ZxPair<String, String>("tar", "PackageParser"), true);
      put(new ZxPair<String, String>("jar", "PackageParser"), true);
      put(new ZxPair<String, String>("7z", "PackageParser"), true);
      put(new ZxPair<String, String>("cpio", "PackageParser"), true);
      put(new ZxPair<String, String>("zip", "PackageParser"), true);
      put(new ZxPair<String, String>("rar", "RarParser"), true);
    }};

  /**
   * A static, mutable list of content type strings; one entry carries a parameter (";
   * format=ole10_native"), so it is a full header value rather than a bare media type.
   */
  public static final List<String> ACCEPTED_CONTENT_TYPE_LIST = new ArrayList<String>()
  {{
      add("application/x-asp");
      add("application/xhtml+xml");
      add("application/vnd.wap.xhtml+xml");
      add("text/html");
      add("application/rtf");
      add("application/pdf");
      add("application/x-mspublisher");
      add("application/x-tika-msoffice");
      add("application/vnd.ms-excel");
      add("application/sldworks");
      add("application/x-tika-msworks-spreadsheet");
      add("application/vnd.ms-powerpoint");
      add("application/x-tika-msoffice-embedded; format=ole10_native");
      add("application/vnd.ms-project");
      add("application/x-tika-ooxml-protected");
      add("application/msword");
      add("application/vnd.ms-outlook");
      add("application/vnd.visio");
      add("application/vnd.ms-excel.sheet.3");
      add("application/vnd.ms-excel.sheet.2");
      add("application/vnd.ms-excel.workspace.3");
      add("application/vnd.ms-excel.workspace.4");
      add("application/vnd.ms-excel.sheet.4");
      add("application/vnd.ms-excel.sheet.macroenabled.12");
      add("application/vnd.ms-powerpoint.presentation.macroenabled.12");
      add("application/vnd.openxmlformats-officedocument.spreadsheetml.template");
      add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
      add("application/vnd.openxmlformats-officedocument.presentationml.template");
      add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
      add("application/vnd.ms-excel.addin.macroenabled.12");
      add("application/vnd.ms-word.document.macroenabled.12");
      add("application/vnd.ms-excel.template.macroenabled.12");
      add("application/vnd.openxmlformats-officedocument.wordprocessingml.template");
      add("application/vnd.ms-powerpoint.slideshow.macroenabled.12");
      add("application/vnd.ms-powerpoint.addin.macroenabled.12");
      add("application/vnd.ms-word.template.macroenabled.12");
      add("application/x-tika-ooxml");
      add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
      add("application/x-vnd.oasis.opendocument.graphics-template");
      add("application/vnd.sun.xml.writer");
      add("application/x-vnd.oasis.opendocument.text");
      add("application/x-vnd.oasis.opendocument.text-web");
      add("application/x-vnd.oasis.opendocument.spreadsheet-template");
      add("application/vnd.oasis.opendocument.formula-template");
      add("application/vnd.oasis.opendocument.presentation");
      add("application/vnd.oasis.opendocument.image-template");
      add("application/x-vnd.oasis.opendocument.graphics");
      add("application/vnd.oasis.opendocument.chart-template");
      add("application/vnd.oasis.opendocument.presentation-template");
      add("application/x-vnd.oasis.opendocument.image-template");
      add("application/vnd.oasis.opendocument.formula");
      add("application/x-vnd.oasis.opendocument.image");
      add("application/vnd.oasis.opendocument.spreadsheet-template");
      add("application/x-vnd.oasis.opendocument.chart-template");
      add("application/x-vnd.oasis.opendocument.formula");
      add("application/vnd.oasis.opendocument.spreadsheet");
      add("application/vnd.oasis.opendocument.text-web");
      add("application/vnd.oasis.opendocument.text-template");
      add("application/vnd.oasis.opendocument.text");
      add("application/x-vnd.oasis.opendocument.formula-template");
      add("application/x-vnd.oasis.opendocument.spreadsheet");
      add("application/x-vnd.oasis.opendocument.chart");
      add("application/vnd.oasis.opendocument.text-master");
      add("application/x-vnd.oasis.opendocument.text-master");
      add("application/x-vnd.oasis.opendocument.text-template");
      add("application/vnd.oasis.opendocument.graphics");
      add("application/vnd.oasis.opendocument.graphics-template");
      add("application/x-vnd.oasis.opendocument.presentation");
      add("application/vnd.oasis.opendocument.image");
      add("application/x-vnd.oasis.opendocument.presentation-template");
      add("application/vnd.oasis.opendocument.chart");
      add("application/zlib");
      add("application/x-compress");
      add("application/x-bzip");
      add("application/x-java-pack200");
      add("application/x-bzip2");
      add("application/gzip");
      add("application/x-gzip");
      add("application/x-xz");
      add("application/x-tar");
      add("application/x-tika-unix-dump");
      add("application/java-archive");
      add("application/x-7z-compressed");
      add("application/x-archive");
      add("application/x-cpio");
      add("application/zip");
      add("application/x-rar-compressed");
      add("text/plain");
    }};
  /**
   * Assigned exactly once, at the end of the constructor, either to the parser built from the
   * config or to the no-argument fallback; init and updateParserEnabled then change its enabled
   * set in place.
   */
  private JalretiaParser                                mJalretiaParser;
  private ConfigProvider                mConfigProvider;

  private Provisioning mProvisioning;
  private GenericReportBuilder mGenericReportBuilder;
  private ReportManager        mReportManager;

  @Inject
  public TikaMimeHandler(
      ConfigProvider configProvider,
      Provisioning provisioning,
      GenericReportBuilder genericReportBuilder,
      ReportManager reportManager
  )
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mGenericReportBuilder = genericReportBuilder;
    mReportManager = reportManager;

    // Declared outside the try so the finally block can close the stream whatever step fails;
    // IOUtils.closeQuietly ignores a null stream.
    InputStream input = null;
    JalretiaParser jalretiaParser = null;
    try {
      // A JVM-wide system property, so it applies to every component in the process, not just this
      // handler.
      System.setProperty("pdfbox.fontcache", "/tmp/");
      // Any failure from here on, including a failed load or a failed cast to CompositeParser two
      // lines below, is caught and leads to the fallback parser instead of a constructor
      // exception.
      input = this.getClass().getResourceAsStream("/tika-config.xml");
      TikaConfig config = new TikaConfig(input);
      // getAllComponentParsers flattens the configured tree, so JalretiaParser receives each leaf
      // parser individually and can enable or disable them by class.
      CompositeParser parser = (CompositeParser) config.getParser();
      List<Parser> allComponentParsers = parser.getAllComponentParsers();
      // The array is sized to the list, so toArray fills it rather than allocating a new one.
      jalretiaParser = new JalretiaParser(allComponentParsers.toArray(new Parser[allComponentParsers.size()]));
    }
    catch (Exception e) {
      // The error is only logged; construction still succeeds and the handler carries on with a
      // JalretiaParser built by its no-argument constructor.
      ZELog.core.warn(Utils.exceptionToString(e));
      jalretiaParser = new JalretiaParser();
    }
    finally {
      IOUtils.closeQuietly(input);
    }
    // Set after the try so the field is written once, with whichever parser the try or the catch
    // produced.
    mJalretiaParser = jalretiaParser;
  }

  /**
   * Must run after construction, since it needs the injected providers and the parser built there.
   * It only disables: a family whose flag is on is left in its current state, so a parser switched
   * off earlier is not re-enabled here. The Microsoft and archive flags each switch off three
   * parser classes at once.
   */
  public void init()
  {
    ServerConfig serverConfig = mConfigProvider.getServerConfig(mProvisioning
                                                                    .getLocalServer());
    if (!serverConfig.isPdfParsingEnabled()) {
      mJalretiaParser.disableParser(PDFParser.class);
    }
    if (!serverConfig.isOdfParsingEnabled()) {
      mJalretiaParser.disableParser(OpenDocumentParser.class);
    }
    if (!serverConfig.isMicrosoftParsingEnabled()) {
      mJalretiaParser.disableParser(OfficeParser.class);
      mJalretiaParser.disableParser(OOXMLParser.class);
      mJalretiaParser.disableParser(OldExcelParser.class);
    }
    if (!serverConfig.isArchivesParsingEnabled()) {
      mJalretiaParser.disableParser(CompressorParser.class);
      mJalretiaParser.disableParser(PackageParser.class);
      mJalretiaParser.disableParser(RarParser.class);
    }
    if (!serverConfig.isRtfParsingEnabled()) {
      mJalretiaParser.disableParser(RTFParser.class);
    }
  }

  /**
   * Returns true if either check matches; a null content type skips the first check, a null
   * extension skips the second, and both null gives false. The extension check runs even when the
   * content type already matched, but it can only set the result to true.
   */
  public boolean canHandle(String contentType, String fileExtension)
  {
    boolean canHandle = false;
    if (contentType != null) {
      // A fresh ParseContext is passed each call, so the supported set reflects the parser's
      // current enable state, including changes made by updateParserEnabled.
      Set<MediaType> mediaTypeSet = mJalretiaParser.getSupportedTypes(new ParseContext());
      for (MediaType mediaType : mediaTypeSet) {
        String supportedType = mediaType.toString();
        // A substring test on the lower-cased header, so parameters are tolerated. For example
        // "Application/PDF; name=a.pdf" becomes "application/pdf; name=a.pdf", which contains
        // "application/pdf" and matches.
        if (contentType.toLowerCase().contains(supportedType)) {
          canHandle = true;
          break;
        }
      }
    }

    if (fileExtension != null) {
      for (Map.Entry<ZxPair<String, String>, Boolean> acceptedExt : ACCEPTED_EXT_MAP
          .entrySet()) {
        // Only enabled entries count, and the match ignores case: "DOCX" matches ("docx",
        // "OOXMLParser") while that entry is true, and stops matching after OOXMLParser is
        // disabled through updateParserEnabled.
        if (acceptedExt.getValue() && fileExtension.equalsIgnoreCase(acceptedExt
                                                                         .getKey()
                                                                         .first()))
        {
          canHandle = true;
          break;
        }
      }
    }

    return canHandle;
  }

  /**
   * Never throws: it catches Throwable, so Errors are caught as well as exceptions. A failure is
   * logged, reported under the POWERSTORE module and turned into an empty string, so callers
   * cannot tell a failed parse from a document without text.
   */
  @NotNull
  public String extractPlainText(
      DataSource dataSource,
      String contentType,
      String ext,
      String fileName
  )
  {
    try {
      // Only the data source and content type are forwarded.
      return extractPlainTextWithException(dataSource, contentType, ext);
    } catch (Throwable e) {
      ZELog.core.warn(Utils.exceptionToString(e));
      mReportManager.doReport(mGenericReportBuilder.createReport(e, ModuleName.POWERSTORE));
      return "";
    }
  }

  /**
   * A null data source yields "" without parsing. Otherwise the text passes through
   * BodyContentHandler into a WriteOutContentHandler capped at maxStringLength, and IOException or
   * TikaException from the parse propagate to the caller after the stream is closed.
   */
  @VisibleForTesting
  public String extractPlainTextWithException(
      DataSource dataSource,
      String contentType,
      String ext
  )
      throws IOException, TikaException, SAXException
  {
    String content = "";
    if (dataSource != null) {
      // The stream opened here is owned by this method and closed in the finally block below, on
      // success and on failure alike.
      InputStream inputStream = dataSource.getInputStream();
      WriteOutContentHandler writeOutContentHandler = new WriteOutContentHandler(
          maxStringLength);
      BodyContentHandler bodyContentHandler = new BodyContentHandler(
          writeOutContentHandler);
      Metadata metadata = new Metadata();

      try {
        mJalretiaParser.parse(inputStream, bodyContentHandler, metadata);
      }
      catch (SAXException e) {
        // WriteOutContentHandler signals its cap by throwing a SAXException; isWriteLimitReached
        // recognizes that case, so a truncated document is treated as a success and keeps its
        // first maxStringLength characters.
        boolean writeLimitReached = writeOutContentHandler
            .isWriteLimitReached(e);
        if (!writeLimitReached) {
          // Any other SAX failure is wrapped, so callers see a TikaException rather than a bare
          // SAXException.
          throw new TikaException("Unexpected SAX processing failure", e);
        }
      }
      finally {
        IOUtils.closeQuietly(inputStream);
      }

      // Read after the try/finally so the text collected before a write-limit stop is still
      // returned.
      content = bodyContentHandler.toString();
    }
    return content;
  }

  /**
   * Builds one command per Boolean value and runs the one for enable. A null enable finds no
   * command and fails with a NullPointerException. The map entries are matched by the class's
   * simple name, so disabling OfficeParser clears its 14 extensions, while a class that has no
   * entry (such as OldExcelParser) changes only the parser.
   */
  public void updateParserEnabled(final Class clazz, Boolean enable)
  {
    Map<Boolean, Command> commands = new HashMap<Boolean, Command>(2);
    commands.put(true, new Command()
    {
      public void exec()
      {
        mJalretiaParser.enableParser(clazz);
        String simpleName = clazz.getSimpleName();
        for (Map.Entry<ZxPair<String, String>, Boolean> entry : ACCEPTED_EXT_MAP.entrySet())
        {
          // Calling setValue while iterating entrySet is allowed for a HashMap because it replaces
          // a value without a structural change, so no ConcurrentModificationException is thrown.
          if (entry.getKey().second().equalsIgnoreCase(simpleName)) {
            entry.setValue(true);
          }
        }
      }
    });
    commands.put(false, new Command()
    {
      public void exec()
      {
        mJalretiaParser.disableParser(clazz);

        String simpleName = clazz.getSimpleName();
        for (Map.Entry<ZxPair<String, String>, Boolean> entry : ACCEPTED_EXT_MAP.entrySet())
        {
          if (entry.getKey().second().equalsIgnoreCase(simpleName)) {
            entry.setValue(false);
          }
        }
      }
    });

    // The lookup unboxes nothing; it keys on the Boolean object itself, which is why only true and
    // false are registered.
    commands.get(enable).exec();

  }

  /**
   * A single no-argument action, used by updateParserEnabled so the enable and disable paths can
   * be chosen by a map lookup instead of an if/else.
   */
  interface Command {
    void exec();
  }

}
