/*
 * Extends Tika's AutoDetectParser so that component parsers can be switched off by class at run
 * time. getParsers, which picks the parser for each detected media type, leaves out every parser
 * that is an instance of a disabled class. The disabled set is a CopyOnWriteArraySet, so enable
 * and disable calls can run while other threads parse.
 */
package com.jalretia.powerstore.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.DefaultParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;

/**
 * Detects the type of a document and hands it to the component parser for that type. A parser
 * class can be disabled and enabled again at any time: the types of a disabled parser are no
 * longer supported, and documents of those types give no text.
 */
public class JalretiaParser extends AutoDetectParser
{
  private final Set<Class> mDisabledParsers = new CopyOnWriteArraySet<Class>();

  /**
   * The parsers Tika finds on the class path.
   */
  public JalretiaParser()
  {
    this(leafParsers(new DefaultParser().getAllComponentParsers()));
  }

  public JalretiaParser(Parser... parsers)
  {
    super(parsers);
  }

  private static Parser[] leafParsers(List<Parser> parsers)
  {
    return parsers.toArray(new Parser[parsers.size()]);
  }

  public void disableParser(Class clazz)
  {
    mDisabledParsers.add(clazz);
  }

  public void enableParser(Class clazz)
  {
    mDisabledParsers.remove(clazz);
  }

  private boolean isEnabled(Parser parser)
  {
    // Matching uses isInstance, so disabling a class also disables parsers of its subclasses.
    for (Class disabled : mDisabledParsers)
    {
      if (disabled.isInstance(parser))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public Map<MediaType, Parser> getParsers(ParseContext context)
  {
    // The map is rebuilt on every call, so an enable or disable applies to the next document. When
    // two enabled parsers claim the same normalized type, the one later in the component list
    // wins.
    Map<MediaType, Parser> parsers = new HashMap<MediaType, Parser>();
    MediaTypeRegistry registry = getMediaTypeRegistry();
    for (Parser parser : getAllComponentParsers())
    {
      if (isEnabled(parser))
      {
        for (MediaType type : parser.getSupportedTypes(context))
        {
          parsers.put(registry.normalize(type), parser);
        }
      }
    }
    return parsers;
  }
}
