/*
 * Checks mobile sync XML payloads against XSD schemas bundled as resources. Request checks look up
 * the schema path by command name in a static table. Response checks pick the path by visiting the
 * Command object with an interpreter whose overloads each return a fixed path. Both routes end in
 * validateXmlSchema, which loads the schema text through the injected loader and validates the
 * payload with a new XMLSchemaValidator. The two public wrappers catch every Exception and only
 * log it, so a payload that fails validation does not interrupt the caller.
 */
package com.jalretia.mobile.v2.engine.executors;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.CommandInterpreter;
import com.jalretia.mobile.v2.as.commands.FolderCreateCommand;
import com.jalretia.mobile.v2.as.commands.FolderDeleteCommand;
import com.jalretia.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.mobile.v2.as.commands.FolderUpdateCommand;
import com.jalretia.mobile.v2.as.commands.GetAttachmentCommand;
import com.jalretia.mobile.v2.as.commands.GetItemEstimateCommand;
import com.jalretia.mobile.v2.as.commands.ItemOperationsCommand;
import com.jalretia.mobile.v2.as.commands.MeetingResponseCommand;
import com.jalretia.mobile.v2.as.commands.MoveItemsCommand;
import com.jalretia.mobile.v2.as.commands.PingCommand;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.commands.ResolveRecipientsCommand;
import com.jalretia.mobile.v2.as.commands.SearchCommand;
import com.jalretia.mobile.v2.as.commands.SendMailCommand;
import com.jalretia.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.mobile.v2.as.commands.SmartForwardCommand;
import com.jalretia.mobile.v2.as.commands.SmartReplyCommand;
import com.jalretia.mobile.v2.as.commands.SyncCommand;
import com.jalretia.mobile.v2.as.xml.XMLResourceLoader;
import com.jalretia.mobile.v2.as.xml.XMLSchemaValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class MobileXmlValidator {
  @Inject
  public MobileXmlValidator(
      XMLResourceLoader xmlResourceLoader
  ) {
    mXmlResourceLoader = xmlResourceLoader;
  }

  /**
   * Does nothing when resourceFilePath is null, which is how commands without a schema are
   * skipped. Otherwise, loading or validation failures propagate to the caller, declared as
   * IOException or SAXException. A fresh validator is built on every call from the schema text,
   * with nothing cached between calls. The debug line is reached only when validate returns
   * without throwing.
   */
  public void validateXmlSchema(String xmlResponse, String resourceFilePath) throws IOException, SAXException {
    if (resourceFilePath != null) {
      String xsdSchema = mXmlResourceLoader.loadXMLAsString(resourceFilePath);
      final XMLSchemaValidator validator = new XMLSchemaValidator(xsdSchema, resourceFilePath);
      validator.validate(xmlResponse);
      ZELog.mobile.debug("XML Validation valid");
    }
  }

  /**
   * Any Exception from choosing the path or from validation, checked or unchecked, is caught and
   * logged at error level. So this method does not throw an Exception, and the caller learns the
   * outcome only through the log.
   */
  public void validateResponseXmlSchema(String xmlResponse, Command command) {
    try {
      final String dispatchedResponseField = getResponseResourceFilePath(command);
      validateXmlSchema(xmlResponse, dispatchedResponseField);
    } catch (Exception ex) {
      ZELog.mobile.err("XML Validation for response not valid: " + ex.getMessage());
    }
  }

  /**
   * The command string must match a map key exactly. A name with no entry, such as
   * ResolveRecipientsCommand, yields null, and the request then passes through without validation.
   * Failures are caught and logged the same way as on the response path.
   */
  public void validateRequestXmlSchema(String xmlRequest, String command) {
    try {
      final String requestResourceFilePath = sCommandToResourceMap.get(command);
      validateXmlSchema(xmlRequest, requestResourceFilePath);
    } catch (Exception ex) {
      ZELog.mobile.err("XML Validation for response not valid: " + ex.getMessage());
    }
  }

  private final XMLResourceLoader mXmlResourceLoader;

  /**
   * Maps command names to request schema paths. It is filled once, with 16 entries, in the static
   * initializer when the class loads, and afterwards it is only read, by validateRequestXmlSchema.
   */
  private static final Map<String, String> sCommandToResourceMap = new HashMap<>(20);
  static {
    sCommandToResourceMap.put("FolderCreate"        , "eas/schemas141/FolderCreateRequest.xsd");
    sCommandToResourceMap.put("FolderDeleteCommand" , "eas/schemas141/FolderDeleteRequest.xsd");
    sCommandToResourceMap.put("FolderSyncCommand"   , "eas/schemas141/FolderSyncRequest.xsd");
    sCommandToResourceMap.put("FolderUpdateCommand" , "eas/schemas141/FolderUpdateRequest.xsd");
    sCommandToResourceMap.put("GetItemEstimateCommand", "eas/schemas141/GetItemEstimate.xsd");
    sCommandToResourceMap.put("ItemOperationsCommand", "eas/schemas141/ItemOperationsRequest.xsd");
    sCommandToResourceMap.put("MeetingResponseCommand", "eas/schemas141/MeetingResponseRequest.xsd");
    sCommandToResourceMap.put("MoveItemsCommand"    , "eas/schemas141/MoveItemsRequest.xsd");
    sCommandToResourceMap.put("PingCommand"         , "eas/schemas141/PingRequest.xsd");
    sCommandToResourceMap.put("ProvisionCommand"    , "eas/schemas141/ProvisionRequest.xsd");
    sCommandToResourceMap.put("SearchCommand"       , "eas/schemas141/SearchRequest.xsd");
    sCommandToResourceMap.put("SendMailCommand"     , "eas/schemas141/SendMailRequest.xsd");
    sCommandToResourceMap.put("SettingsCommand"     , "eas/schemas141/SettingsRequest.xsd");
    sCommandToResourceMap.put("SmartForwardCommand" , "eas/schemas141/SmartForwardRequest.xsd");
    sCommandToResourceMap.put("SmartReplyCommand"   , "eas/schemas141/SmartReplyRequest.xsd");
    sCommandToResourceMap.put("SyncCommand"         , "eas/schemas141/SyncRequest.xsd");
  }

  /**
   * Double dispatch: command.create calls back the overload matching the command's concrete type,
   * so the path is chosen by type without instanceof checks. Each overload returns a constant; for
   * example, a SyncCommand yields eas/schemas141/SyncResponse.xsd.
   */
  private String getResponseResourceFilePath(Command command)
  {
    return command.create( new CommandInterpreter<String>()
    {
      public String create( final FolderCreateCommand command ) {
        return "eas/schemas141/FolderCreateResponse.xsd";
      }

      public String create( final FolderDeleteCommand command ) {
        return "eas/schemas141/FolderDeleteResponse.xsd";
      }

      public String create( final FolderSyncCommand command ){
        return "eas/schemas141/FolderSyncResponse.xsd";
      }

      public String create( final FolderUpdateCommand command ) {
        return "eas/schemas141/FolderUpdateResponse.xsd";
      }

      public String create( final GetItemEstimateCommand command ) {
        return "eas/schemas141/GetItemEstimateResponse.xsd";
      }

      public String create( final ItemOperationsCommand command ) {
        return "eas/schemas141/ItemOperationsResponse.xsd";
      }

      public String create( final MeetingResponseCommand command ) {
        return "eas/schemas141/MeetingResponseResponse.xsd";
      }

      public String create( final MoveItemsCommand command ){
        return "eas/schemas141/MoveItemsResponse.xsd";
      }

      public String create( final PingCommand command ) {
        return "eas/schemas141/PingResponse.xsd";
      }

      public String create( final ProvisionCommand command ){
        return "eas/schemas141/ProvisionResponse.xsd";
      }

      public String create( final SearchCommand command ) {
        return "eas/schemas141/SearchResponse.xsd";
      }

      public String create( final SendMailCommand command ) {
        return "eas/schemas141/SendMailResponse.xsd";
      }

      public String create( final SettingsCommand command ) {
        return "eas/schemas141/SettingsResponse.xsd";
      }

      public String create( final SmartForwardCommand command ) {
        return "eas/schemas141/SmartForwardResponse.xsd";
      }

      public String create( final SmartReplyCommand command ) {
        return "eas/schemas141/SmartReplyResponse.xsd";
      }

      public String create( final SyncCommand command ) {
        return "eas/schemas141/SyncResponse.xsd";
      }

      public String create( final GetAttachmentCommand getAttachmentCommand ) {
        return "";
      }

      public String create( final ResolveRecipientsCommand resolveRecipientsCommand ) {
        return "eas/schemas141/ResolveRecipientsResponse.xsd";
      }
    });
  }
}
