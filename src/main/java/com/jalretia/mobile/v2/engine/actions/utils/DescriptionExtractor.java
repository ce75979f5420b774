/*
 * Turns the body of incoming application data into a plain-text and an HTML description, deriving
 * whichever form is missing with the HTML and plain-text parsers.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyData;
import com.jalretia.mobile.v2.engine.html.HtmlParser;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

@Singleton
public class DescriptionExtractor
{
  private final HtmlParser      mHtmlParser;
  private final PlainTextParser mPlainTextParser;

  @Inject
  public DescriptionExtractor(final HtmlParser htmlParser, final PlainTextParser plainTextParser)
  {
    mHtmlParser      = htmlParser;
    mPlainTextParser = plainTextParser;
  }

  public DescriptionContainer extract(final ApplicationData applicationData)
  {
    // The typed body wins when it carries data; the untyped body is used only otherwise, and with
    // neither, both descriptions come back empty.
    if(applicationData.getBodyBase().hasValue()
      && applicationData.getBodyBase().getValue().getData().hasValue())
    {
      final Optional<String> data = applicationData.getBodyBase().getValue().getData();
      final Optional<String> type = applicationData.getBodyBase().getValue().getType();
      // body type "2" is HTML
      if(type.hasValue() && type.getValue().equals("2"))
      {
        // HTML input is kept as the HTML description and converted down to plain text for the
        // other.
        return new DescriptionContainer(new Optional<>(mHtmlParser.HTML2plainText(data.getValue())),
                                        new Optional<>(data.getValue()));
      }
      else
      {
        // Any other or absent type is treated as plain text and converted up to HTML.
        return new DescriptionContainer(new Optional<>(data.getValue()),
                                        new Optional<>(mPlainTextParser
                                                         .plainText2HTML(data.getValue())));
      }
    }
    else if(applicationData.getBody().hasValue())
    {
      // The untyped body is always treated as plain text.
      return new DescriptionContainer(new Optional<>(applicationData.getBody().getValue()),
                                      new Optional<>(mPlainTextParser
                                                       .plainText2HTML(applicationData.getBody()
                                                                         .getValue())));
    }
    return new DescriptionContainer(new Optional<String>(),
                                    new Optional<String>());
  }

  /**
   * Non-static inner class, so each container holds a reference to its extractor; the
   * package-private constructor keeps creation inside this package.
   */
  public class DescriptionContainer
  {
    private Optional<String> description;
    private Optional<String> descriptionHTML;

    DescriptionContainer(final Optional<String> description,
                         final Optional<String> descriptionHTML)
    {
      this.description = description;
      this.descriptionHTML = descriptionHTML;
    }

    public Optional<String> getDescriptionHTML()
    {
      return descriptionHTML;
    }

    public Optional<String> getDescription()
    {
      return description;
    }
  }
}
