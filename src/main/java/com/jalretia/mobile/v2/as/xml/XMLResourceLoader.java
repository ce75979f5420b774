/*
 * Loads the bundled ActiveSync XSD schemas from the class path and resolves schema imports for the
 * JAXP validator. The constants are class-path resource paths: one request and one response schema
 * per command, plus import schemas shared by them. SchemaResolver, reached through
 * getSchemaResolver, maps an import's system id or namespace to one of these paths. It reads that
 * resource with loadXMLAsString and returns it wrapped in a SchemaInput as string data.
 */
package com.jalretia.mobile.v2.as.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class XMLResourceLoader
{
	/**
	 * Class-path resource paths of the per-command request and response schemas, passed to
	 * getResourceAsStream as they stand.
	 */
	public static final String AUTODISCOVER_REQUEST = "eas/schemas141/AutodiscoverRequest.xsd";
	public static final String AUTODISCOVER_RESPONSE = "eas/schemas141/AutodiscoverResponse.xsd";
	public static final String FOLDERCREATE_REQUEST = "eas/schemas141/FolderCreateRequest.xsd";
	public static final String FOLDERCREATE_RESPONSE = "eas/schemas141/FolderCreateResponse.xsd";
	public static final String FOLDERDELETE_REQUEST = "eas/schemas141/FolderDeleteRequest.xsd";
	public static final String FOLDERDELETE_RESPONSE = "eas/schemas141/FolderDeleteResponse.xsd";
	public static final String FOLDERSYNC_REQUEST = "eas/schemas141/FolderSyncRequest.xsd";
	public static final String FOLDERSYNC_RESPONSE = "eas/schemas141/FolderSyncResponse.xsd";
	public static final String FOLDERUPDATE_REQUEST = "eas/schemas141/FolderUpdateRequest.xsd";
	public static final String FOLDERUPDATE_RESPONSE = "eas/schemas141/FolderUpdateResponse.xsd";
	public static final String GETITEMESTIMATE_REQUEST = "eas/schemas141/GetItemEstimate.xsd";
	public static final String GETITEMESTIMATE_RESPONSE = "eas/schemas141/GetItemEstimateResponse.xsd";
	public static final String ITEMOPERATIONS_REQUEST = "eas/schemas141/ItemOperationsRequest.xsd";
	public static final String ITEMOPERATIONS_RESPONSE = "eas/schemas141/ItemOperationsResponse.xsd";
	public static final String MEETINGRESPONSE_REQUEST = "eas/schemas141/MeetingResponseRequest.xsd";
	public static final String MEETINGRESPONSE_RESPONSE = "eas/schemas141/MeetingResponseResponse.xsd";
	public static final String MOVEITEMS_REQUEST = "eas/schemas141/MoveItemsRequest.xsd";
	public static final String MOVEITEMS_RESPONSE = "eas/schemas141/MoveItemsResponse.xsd";
	public static final String PING_REQUEST = "eas/schemas141/PingRequest.xsd";
	public static final String PING_RESPONSE = "eas/schemas141/PingResponse.xsd";
	public static final String RESOLVERECIPIENTS_REQUEST = "eas/schemas141/ResolveRecipientsRequest.xsd";
	public static final String RESOLVERECIPIENTS_RESPONSE = "eas/schemas141/ResolveRecipientsResponse.xsd";
	public static final String SEARCH_REQUEST = "eas/schemas141/SearchRequest.xsd";
	public static final String SEARCH_RESPONSE = "eas/schemas141/SearchResponse.xsd";
	public static final String SENDMAIL_REQUEST = "eas/schemas141/SendMailRequest.xsd";
	public static final String SENDMAIL_RESPONSE = "eas/schemas141/SendMailResponse.xsd";
	public static final String SETTINGS_REQUEST = "eas/schemas141/SettingsRequest.xsd";
	public static final String SETTINGS_RESPONSE = "eas/schemas141/SettingsResponse.xsd";
	public static final String SMARTFORWARD_REQUEST = "eas/schemas141/SmartForwardRequest.xsd";
	public static final String SMARTFORWARD_RESPONSE = "eas/schemas141/SmartForwardResponse.xsd";
	public static final String SMARTREPLY_REQUEST = "eas/schemas141/SmartReplyRequest.xsd";
	public static final String SMARTREPLY_RESPONSE = "eas/schemas141/SmartReplyResponse.xsd";
	public static final String SYNC_REQUEST = "eas/schemas141/SyncRequest.xsd";
	public static final String SYNC_RESPONSE = "eas/schemas141/SyncResponse.xsd";
	public static final String VALIDATECERT_REQUEST = "eas/schemas141/ValidateCertRequest.xsd";
	public static final String VALIDATECERT_RESPONSE = "eas/schemas141/ValidateCertResponse.xsd";
	public static final String PROVISION_REQUEST = "eas/schemas141/ProvisionRequest.xsd";
	public static final String PROVISION_RESPONSE = "eas/schemas141/ProvisionResponse.xsd";


	/**
	 * Import schemas referenced by the command schemas, reached either by a system id or through
	 * sNamespaceXsdMap.
	 */
	public static final String IMPORT_AIRSYNCBASE = "eas/schemas141/import/AirSyncBase.xsd";
	public static final String IMPORT_CONTACTS = "eas/schemas141/import/Contacts.xsd";
	public static final String IMPORT_CONTACTS2 = "eas/schemas141/import/Contacts2.xsd";
	public static final String IMPORT_EMAIL = "eas/schemas141/import/Email.xsd";
	public static final String IMPORT_EMAIL2 = "eas/schemas141/import/Email2.xsd";
	public static final String IMPORT_NOTES = "eas/schemas141/import/Notes.xsd";
	public static final String IMPORT_CALENDAR = "eas/schemas141/import/Calendar.xsd";
	public static final String IMPORT_TASKS = "eas/schemas141/import/Tasks.xsd";

	public static final String IMPORT_DOCUMENT_LIBRARY = "eas/schemas141/import/DocumentLibrary.xsd";
	public static final String IMPORT_RIGHTMAN_RESP = "eas/schemas141/import/RightsManagement.xsd";

	/**
	 * Maps an import's namespace to its schema path. resolveResource consults it only when the
	 * import has no system id, and a key must equal the namespace URI exactly; for example,
	 * "Email" resolves to IMPORT_EMAIL.
	 */
	private final static Map<String, String> sNamespaceXsdMap;
	static {
		sNamespaceXsdMap = new HashMap<String, String>();
		sNamespaceXsdMap.put("AirSyncBase", IMPORT_AIRSYNCBASE);
		sNamespaceXsdMap.put("Contacts", IMPORT_CONTACTS);
		sNamespaceXsdMap.put("Contacts2", IMPORT_CONTACTS2);
		sNamespaceXsdMap.put("Email", IMPORT_EMAIL);
		sNamespaceXsdMap.put("Email2", IMPORT_EMAIL2);
		sNamespaceXsdMap.put("Notes", IMPORT_NOTES);
		sNamespaceXsdMap.put("Calendar", IMPORT_CALENDAR);
		sNamespaceXsdMap.put("Tasks", IMPORT_TASKS);
		sNamespaceXsdMap.put("RightsManagement", IMPORT_RIGHTMAN_RESP);
		sNamespaceXsdMap.put("DocumentLibrary", IMPORT_DOCUMENT_LIBRARY);
	}

	/**
	 * Reads a class-path resource fully into a String with IOUtils. An IOException is wrapped in a
	 * RuntimeException, which lets resolveResource, whose signature declares no checked
	 * exceptions, call this method.
	 */
	public String loadXMLAsString(String path) {
		InputStream is = getClass().getClassLoader().getResourceAsStream(path);
		try {
			return IOUtils.toString(is);
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens a class-path resource as a stream that the caller owns; the class loader returns null
	 * when no resource has that path.
	 */
	public InputStream loadXMLAsStream(String path)
			throws IOException
	{
		return getClass().getClassLoader().getResourceAsStream(path);
	}

	/**
	 * One resolver per loader; as an inner class it loads schemas through this instance's
	 * loadXMLAsString.
	 */
	SchemaResolver mImporter = new SchemaResolver();

	public SchemaResolver getSchemaResolver()
	{
		return mImporter;
	}

	/**
	 * Carries a schema only as string data: every setter but setStringData discards its argument
	 * and the other getters return null or false, so the schema text can come only from
	 * getStringData.
	 */
	public class SchemaInput implements LSInput {
		private String mStringData;

		@Override
		public Reader getCharacterStream() {
			return null;
		}

		@Override
		public void setCharacterStream(Reader characterStream) {

		}

		@Override
		public InputStream getByteStream() {
			return null;
		}

		@Override
		public void setByteStream(InputStream byteStream) {

		}

		@Override
		public String getStringData() {
			return mStringData;
		}

		@Override
		public void setStringData(String stringData) {
			this.mStringData = stringData;
		}

		@Override
		public String getSystemId() {
			return null;
		}

		@Override
		public void setSystemId(String systemId) {

		}

		@Override
		public String getPublicId() {
			return null;
		}

		@Override
		public void setPublicId(String publicId) {

		}

		@Override
		public String getBaseURI() {
			return null;
		}

		@Override
		public void setBaseURI(String baseURI) {

		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public void setEncoding(String encoding) {

		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {

		}
	}

	public class SchemaResolver
			implements LSResourceResolver
	{
		/**
		 * A non-null systemId is taken relative to the schema root, so "import/Email.xsd" would
		 * become "eas/schemas141/import/Email.xsd"; otherwise the namespace is looked up in
		 * sNamespaceXsdMap. When neither gives a path, a RuntimeException naming the namespace is
		 * thrown.
		 */
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
		{
			LSInput input = new SchemaInput();

			String resourceLocation;

			if (systemId != null) {
				resourceLocation = "eas/schemas141/" + systemId;
			} else {
				resourceLocation = sNamespaceXsdMap.get(namespaceURI);
			}

			if (resourceLocation != null) {
				input.setStringData(loadXMLAsString(resourceLocation));
				input.setBaseURI(namespaceURI);
				input.setSystemId(systemId);
				return input;
			}

			throw new RuntimeException("SchemaResolver: " + namespaceURI + " not found");
		}
	}
}
