/*
 * Reads one email's application data from the wbxml stream into a MailCommandData, one child tag
 * at a time until the end tag. Plain values are read as strings or ints straight into setters,
 * while attachments, categories and flag data are handed to injected sub-parsers that read from
 * the same stream, after which the loop resumes at the next tag. Tags with no case in the switch,
 * such as BODY_SIZE or MIME_TRUNCATED, store nothing.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.events.types.MailPriority;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class EmailDataParser{

  public static final int TO = 0x216;

  public static final int CC = 0x217;

  public static final int FROM = 0x218;

  public static final int SUBJECT = 0x214;

  public static final int REPLAY_TO = 0x219;

  public final static int DATA_RECEVED = 0x20F;

  public final static int DYSPLAY_TO = 0x211;

  public final static int THREAD_TOPIC = 0x235;

  public final static int IMPORTANCE = 0x212;

  public final static int READ = 0x215;

  /**
   * This tag contains the body of the Email.
   */
  public final static int BODY = 0x20C;

  public final static int BODY_SIZE = 0x20D;

  public final static int BODY_TRUNCATED = 0x20E;
  public final static int MIME_DATA = 0x236;
  public final static int MIME_SIZE = 0x238;
  public final static int MIME_TRUNCATED = 0x237;

  public final static int MESSAGE_CLASS = 0x213;

  public final static int INTERNET_CPID = 0x239;

  public final static int CONTENT_CLASS = 0x23C;

  public final static int COMPLETE_TIME = 0x23E;

  public final static int CATEGORIES = 0x21B;

  private final CategoriesParser mEmailCategoriesParser;
  private AttachmentsParser mAttachmentsParser;
  private MailFlagDataParser mMailFlagDataParser;

  /**
   * Guice supplies the three sub-parsers; they are the only fields, so no per-message state is
   * kept between calls to parse.
   */
  @Inject
  public EmailDataParser(CategoriesParser categoriesParser, AttachmentsParser
      attachmentsParser, MailFlagDataParser mailFlagDataParser){
    this.mEmailCategoriesParser = categoriesParser;
    mAttachmentsParser = attachmentsParser;
    mMailFlagDataParser = mailFlagDataParser;
  }


  public MailCommandData parse(ASWbxmlParser parser) throws IOException{
    MailCommandData emailData = new MailCommandData();

    // An element without content has no children to walk, so the empty data object is returned at
    // once.
    if (!parser.hasContent()) {
      return emailData;
    }
    while(parser.hasNext()){
      int tag = parser.next();
      // end of element
      if(tag == 1){
        break;
      }else if(!parser.hasContent()){
        continue;
      }

      switch (tag){

        // attachments
        case 518:
          // The attachments parser takes over the stream for this element and its result is stored
          // as is.
          emailData.setAttachments(mAttachmentsParser.parse(parser));
          break;

        case MIME_DATA:
          emailData.setMimeData(parser.readString());
          break;

        case BODY:
          emailData.setBody(parser.readString());
          break;

        case THREAD_TOPIC:
          emailData.setThreadTopic(parser.readString());
          break;

        case CATEGORIES:
          emailData.setCategories(mEmailCategoriesParser.parse(parser));
          break;

        case READ:
          // Only exactly 1 counts as read; 0 or any other number gives false.
          emailData.setRead(parser.readInt() == 1);
          break;

        case INTERNET_CPID:
          emailData.setInternetCpid(parser.readString());
          break;

        case SUBJECT:
          emailData.setSubject(parser.readString());
          break;

        case DATA_RECEVED:
          emailData.setDataReceived(parser.readString());
          break;

        case DYSPLAY_TO:
          emailData.setDisplayTo(parser.readString());
          break;

        case IMPORTANCE:
          int rawPriority = parser.readInt();
          MailPriority priority;
          //0 low
          //1 normal
          //2 high
          switch (rawPriority) {
            case 0:
              priority = MailPriority.LOW;
              break;
            case 2:
              priority = MailPriority.HIGH;
              break;
            default:
              priority = MailPriority.NORMAL;
              break;
          }
          emailData.setPriority(priority);
          break;

        case MESSAGE_CLASS:
          emailData.setMessageClass(parser.readString());
          break;

        case TO:
          emailData.setTo(parser.readString());
          break;

        case FROM:
          emailData.setFrom(parser.readString());
          break;

        case REPLAY_TO:
          emailData.setReplyTo(parser.readString());
          break;

        case CC:
          emailData.setCc(parser.readString());
          break;

        case CONTENT_CLASS:
          emailData.setContentClass(parser.readString());
          break;

        // flag
        case 570:
          emailData.setFlagData(mMailFlagDataParser.parse(parser));
          break;


      }

    }

    return emailData;
  }
}
