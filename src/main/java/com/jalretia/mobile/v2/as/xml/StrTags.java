/*
 * Turns the numeric WBXML tags of ActiveSync into readable names, and code page numbers into
 * namespace names. strTag keeps only the token bits, picks the table for the code page from TABLES
 * and subtracts FIRST_TOKEN to index it. codepageToNamespace indexes NAMESPACES directly. Both
 * fall back to an "Unknown_" string rather than throwing, so any int can be passed. The tables and
 * the two private arrays must stay in code page order, because the array index is the page number.
 */
package com.jalretia.mobile.v2.as.xml;

/**
 * Names of the WBXML tags of ActiveSync, one table per code page: entry i is token 0x05 + i. An
 * entry that the protocol leaves unassigned is null. Code page 3 (AirNotify) has no tags in use.
 */
public class StrTags
{
	/**
	 * Tokens 0x00 to 0x04 are WBXML global tokens such as SWITCH_PAGE and END, not tags. The first
	 * entry of every table is therefore token 0x05, and a table index is the token minus this
	 * value.
	 */
	private static final int FIRST_TOKEN = 0x05;

	// code page 0, AirSync: tokens 0x05 to 0x29
	public static final String[] TAG_TABLE_AIRSYNC = {
		"Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId", "Status",
		"Collection", "Class", "Version", "CollectionId", "GetChanges", "MoreAvailable", "WindowSize", "Commands",
		"Options", "FilterType", "Truncation", "RTFTruncation", "Conflict", "Collections", "ApplicationData",
		"DeletesAsMoves", "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait",
		"Limit", "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval"
	};

	// code page 1, Contacts: tokens 0x05 to 0x3E
	public static final String[] TAG_TABLE_CONTACTS = {
		"Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body", "BodySize", "BodyTruncated",
		"Business2PhoneNumber", "BusinessAddressCity", "BusinessAddressCountry", "BusinessAddressPostalCode",
		"BusinessAddressState", "BusinessAddressStreet", "BusinessFaxNumber", "BusinessPhoneNumber",
		"CarPhoneNumber", "Categories", "Category", "Children", "Child", "CompanyName", "Department",
		"Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName", "Home2PhoneNumber",
		"HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode", "HomeAddressState", "HomeAddressStreet",
		"HomeFaxNumber", "HomePhoneNumber", "JobTitle", "LastName", "MiddleName", "MobilePhoneNumber",
		"OfficeLocation", "OtherAddressCity", "OtherAddressCountry", "OtherAddressPostalCode",
		"OtherAddressState", "OtherAddressStreet", "PagerNumber", "RadioPhoneNumber", "Spouse", "Suffix", "Title",
		"WebPage", "YomiCompanyName", "YomiFirstName", "YomiLastName", "CompressedRTF", "Picture", "Alias",
		"WeightedRank"
	};

	// code page 2, Email: tokens 0x05 to 0x3F
	public static final String[] TAG_TABLE_EMAIL = {
		"Attachment", "Attachments", "AttName", "AttSize", "Att0Id", "AttMethod", "AttRemoved", "Body",
		"BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo", "Importance", "MessageClass",
		"Subject", "Read", "To", "Cc", "From", "ReplyTo", "AllDayEvent", "Categories", "Category", "DTStamp",
		"EndTime", "InstanceType", "BusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId",
		"Reminder", "ResponseRequested", "Recurrences", "Recurrence", "Type", "Until", "Occurrences", "Interval",
		"DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear", "StartTime", "Sensitivity", "TimeZone",
		"GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize", "InternetCPID", "Flag", "Status",
		"ContentClass", "FlagType", "CompleteTime", "DisallowNewTimeProposal"
	};

	// code page 4, Calendar: tokens 0x05 to 0x3B
	public static final String[] TAG_TABLE_CALENDAR = {
		"Timezone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body", "BodyTruncated",
		"BusyStatus", "Categories", "Category", "CompressedRTF", "DtStamp", "EndTime", "Exception", "Exceptions",
		"Deleted", "ExceptionStartTime", "Location", "MeetingStatus", "OrganizerEmail", "OrganizerName",
		"Recurrence", "Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth",
		"MonthOfYear", "Reminder", "Sensitivity", "Subject", "StartTime", "UID", "AttendeeStatus", "AttendeeType",
		null, null, null, null, null, null, null, null, "DisallowNewTimeProposal", "ResponseRequested",
		"AppointmentReplyTime", "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
		"OnlineMeetingConfLink", "OnlineMeetingExternalLink"
	};

	// code page 5, Move: tokens 0x05 to 0x0C
	public static final String[] TAG_TABLE_MOVE = {
		"MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId"
	};

	// code page 6, GetItemEstimate: tokens 0x05 to 0x0E
	public static final String[] TAG_TABLE_ITEM_ESTIMATE = {
		"GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId", "DateTime",
		"Estimate", "Response", "Status"
	};

	// code page 7, FolderHierarchy: tokens 0x05 to 0x17
	public static final String[] TAG_TABLE_FOLDER_HIERARCHY = {
		"Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status", "ContentClass",
		"Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate", "FolderDelete", "FolderUpdate",
		"FolderSync", "Count"
	};

	// code page 8, MeetingResponse: tokens 0x05 to 0x0E
	public static final String[] TAG_TABLE_MEETING_RESPONSE = {
		"CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result", "Status",
		"UserResponse", "Version", "InstanceId"
	};

	// code page 9, Tasks: tokens 0x05 to 0x26
	public static final String[] TAG_TABLE_TASKS = {
		"Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete", "DateCompleted", "DueDate",
		"UtcDueDate", "Importance", "Recurrence", "Type", "Start", "Until", "Occurrences", "Interval",
		"DayOfMonth", "DayOfWeek", "WeekOfMonth", "MonthOfYear", "Regenerate", "DeadOccur", "ReminderSet",
		"ReminderTime", "Sensitivity", "StartDate", "UtcStartDate", "Subject", "CompressedRTF", "OrdinalDate",
		"SubOrdinalDate", "CalendarType", "IsLeapMonth", "FirstDayOfWeek"
	};

	// code page 10, ResolveRecipients: tokens 0x05 to 0x1D
	public static final String[] TAG_TABLE_RESOLVE_RECIPIENTS = {
		"ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName", "EmailAddress",
		"Certificates", "Certificate", "MiniCertificate", "Options", "To", "CertificateRetrieval",
		"RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients", "CertificateCount", "Availability",
		"StartTime", "EndTime", "MergedFreeBusy", "Picture", "MaxSize", "Data", "MaxPictures"
	};

	// code page 11, ValidateCert: tokens 0x05 to 0x0A
	public static final String[] TAG_TABLE_VALIDATE_CERT = {
		"ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status"
	};

	// code page 12, Contacts2: tokens 0x05 to 0x0E
	public static final String[] TAG_TABLE_CONTACTS2 = {
		"CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName", "CompanyMainPhone",
		"AccountName", "NickName", "MMS"
	};

	// code page 13, Ping: tokens 0x05 to 0x0D
	public static final String[] TAG_TABLE_PING = {
		"Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class", "MaxFolders"
	};

	// code page 14, Provision: tokens 0x05 to 0x3A
	public static final String[] TAG_TABLE_PROVISION = {
		"Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status", "RemoteWipe",
		"EASProvisionDoc", "DevicePasswordEnabled", "AlphanumericDevicePasswordRequired",
		"DeviceEncryptionEnabled", "PasswordRecoveryEnabled", "DocumentBrowseEnabled", "AttachmentsEnabled",
		"MinDevicePasswordLength", "MaxInactivityTimeDeviceLock", "MaxDevicePasswordFailedAttempts",
		"MaxAttachmentSize", "AllowSimpleDevicePassword", "DevicePasswordExpiration", "DevicePasswordHistory",
		"AllowStorageCard", "AllowCamera", "RequireDeviceEncryption", "AllowUnsignedApplications",
		"AllowUnsignedInstallationPackages", "MinDevicePasswordComplexCharacters", "AllowWiFi",
		"AllowTextMessaging", "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming",
		"AllowDesktopSync", "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter",
		"MaxEmailBodyTruncationSize", "MaxEmailHTMLBodyTruncationSize", "RequireSignedSMIMEMessages",
		"RequireEncryptedSMIMEMessages", "RequireSignedSMIMEAlgorithm", "RequireEncryptionSMIMEAlgorithm",
		"AllowSMIMEEncryptionAlgorithmNegotiation", "AllowSMIMESoftCerts", "AllowBrowser", "AllowConsumerEmail",
		"AllowRemoteDesktop", "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApplicationName",
		"ApprovedApplicationList", "Hash"
	};

	// code page 15, Search: tokens 0x05 to 0x23
	public static final String[] TAG_TABLE_SEARCH = {
		"Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response", "Result",
		"Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", "SubstringOp", "DeepTraversal",
		"LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema", "Supported", "UserName", "Password",
		"ConversationId", "Picture", "MaxSize", "MaxPictures"
	};

	// code page 16, GAL: tokens 0x05 to 0x12
	public static final String[] TAG_TABLE_GAL = {
		"DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName", "HomePhone",
		"MobilePhone", "EmailAddress", "Picture", "Status", "Data"
	};

	// code page 17, AirSyncBase: tokens 0x05 to 0x1B
	public static final String[] TAG_TABLE_AIR_SYNC_BASE = {
		"BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data", "EstimatedDataSize",
		"Truncated", "Attachments", "Attachment", "DisplayName", "FileReference", "Method", "ContentId",
		"ContentLocation", "IsInline", "NativeBodyType", "ContentType", "Preview", "BodyPartPreference",
		"BodyPart", "Status"
	};

	// code page 18, Settings: tokens 0x05 to 0x2B
	public static final String[] TAG_TABLE_SETTINGS = {
		"Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime", "OofMessage",
		"AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled", "ReplyMessage",
		"BodyType", "DevicePassword", "Password", "DeviceInformation", "Model", "IMEI", "FriendlyName", "OS",
		"OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses", "SmtpAddress", "UserAgent",
		"EnableOutboundSMS", "MobileOperator", "PrimarySmtpAddress", "Accounts", "Account", "AccountId",
		"AccountName", "UserDisplayName", "SendDisabled", null, "RightsManagementInformation"
	};

	// code page 19, DocumentLibrary: tokens 0x05 to 0x0C
	public static final String[] TAG_TABLE_DOCUMENT_LIBRARY = {
		"LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden", "ContentLength",
		"ContentType"
	};

	// code page 20, ItemOperations: tokens 0x05 to 0x19
	public static final String[] TAG_TABLE_ITEM_OPERATIONS = {
		"ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data", "Status",
		"Response", "Version", "Schema", "Part", "EmptyFolderContents", "DeleteSubFolders", "UserName",
		"Password", "Move", "DstFldId", "ConversationId", "MoveAlways"
	};

	// code page 21, ComposeMail: tokens 0x05 to 0x13
	public static final String[] TAG_TABLE_COMPOSE_MAIL = {
		"SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", null, "Source", "FolderId",
		"ItemId", "LongId", "InstanceId", "Mime", "ClientId", "Status", "AccountId"
	};

	// code page 22, Email2: tokens 0x05 to 0x13
	public static final String[] TAG_TABLE_EMAIL2 = {
		"UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId", "ConversationIndex",
		"LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc", "Sender", "CalendarType", "IsLeapMonth",
		"AccountId", "FirstDayOfWeek", "MeetingMessageType"
	};

	// code page 23, Notes: tokens 0x05 to 0x09
	public static final String[] TAG_TABLE_NOTES = {
		"Subject", "MessageClass", "LastModifiedDate", "Categories", "Category"
	};

	// code page 24, RightsManagement: tokens 0x05 to 0x18
	public static final String[] TAG_TABLE_RIGHTS_MANAGEMENT = {
		"RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
		"RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed", "ForwardAllowed",
		"ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed", "ExportAllowed", "ProgrammaticAccessAllowed",
		"Owner", "ContentExpiryDate", "TemplateID", "TemplateName", "TemplateDescription", "ContentOwner",
		"RemoveRightsManagementDistribution"
	};

	/**
	 * Namespace names by code page number; index 3 is AirNotify, matching the empty array at index
	 * 3 of TABLES. A new code page must be appended here and in TABLES at the same index, or the
	 * two lookups will disagree.
	 */
	private static final String[] NAMESPACES = {
		"AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate", "FolderHierarchy",
		"MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert", "Contacts2", "Ping", "Provision",
		"Search", "GAL", "AirSyncBase", "Settings", "DocumentLibrary", "ItemOperations", "ComposeMail", "Email2",
		"Notes", "RightsManagement"
	};

	/**
	 * Tag tables indexed by code page, from 0 (AirSync) to 24 (RightsManagement). Page 3 gets an
	 * empty array rather than null, so strTag needs no null check for the page: every token there
	 * fails the length test and becomes "Unknown_3_" followed by the token. The order must match
	 * NAMESPACES and the page numbers noted on the tables; moving one row would rename every tag
	 * of two pages.
	 */
	private static final String[][] TABLES = {
		TAG_TABLE_AIRSYNC,
		TAG_TABLE_CONTACTS,
		TAG_TABLE_EMAIL,
		new String[0],
		TAG_TABLE_CALENDAR,
		TAG_TABLE_MOVE,
		TAG_TABLE_ITEM_ESTIMATE,
		TAG_TABLE_FOLDER_HIERARCHY,
		TAG_TABLE_MEETING_RESPONSE,
		TAG_TABLE_TASKS,
		TAG_TABLE_RESOLVE_RECIPIENTS,
		TAG_TABLE_VALIDATE_CERT,
		TAG_TABLE_CONTACTS2,
		TAG_TABLE_PING,
		TAG_TABLE_PROVISION,
		TAG_TABLE_SEARCH,
		TAG_TABLE_GAL,
		TAG_TABLE_AIR_SYNC_BASE,
		TAG_TABLE_SETTINGS,
		TAG_TABLE_DOCUMENT_LIBRARY,
		TAG_TABLE_ITEM_OPERATIONS,
		TAG_TABLE_COMPOSE_MAIL,
		TAG_TABLE_EMAIL2,
		TAG_TABLE_NOTES,
		TAG_TABLE_RIGHTS_MANAGEMENT
	};

	/**
	 * Name of a tag: the token (without the content and attribute bits) in a code page. A token the
	 * tables do not name gets "Unknown" with its page and token, so a dump never fails on it.
	 */
	public static String strTag(int tag, int codepage)
	{
		// Keeps the low six bits only, dropping the content and attribute bits and any code page
		// bits above them. For example, 0x45 and 0x0405 both give token 0x05. The result is never
		// above 0x3F.
		int token = tag & 0x3F;
		// Code pages outside the array, whether negative or 25 and above, skip straight to the
		// Unknown name; for example, page 25 with token 0x05 gives "Unknown_25_5".
		if( codepage >= 0 && codepage < TABLES.length )
		{
			// No entry of TABLES is null, so table.length below can always be read.
			String[] table = TABLES[codepage];
			// Example: on page 4, token 0x05 gives index 0, "Timezone", and token 0x2B gives index
			// 38, one of the null entries. Tokens below 0x05 give a negative index.
			int index = token - FIRST_TOKEN;
			// Three checks in this order: a negative index (tokens 0 to 4), an index past the end
			// of a shorter table, and a null entry for an unassigned token. Any of them sends the
			// lookup to the Unknown name, so calendar token 0x2B becomes "Unknown_4_43".
			if( index >= 0 && index < table.length && table[index] != null )
			{
				// Returned as stored, with the protocol's capitalisation; for example, "Timezone"
				// on page 4 but "TimeZone" on page 2.
				return table[index];
			}
		}
		// Page and token are written in decimal, so token 0x3F on page 9 gives "Unknown_9_63";
		// since no table entry starts with "Unknown_", the result never equals a real tag name.
		return "Unknown_" + codepage + "_" + token;
	}

	/**
	 * XML namespace of a code page, as the ActiveSync schemas name it.
	 */
	public static String codepageToNamespace(int codepage)
	{
		// Same range check as strTag, but against NAMESPACES; page 3 gives "AirNotify" here even
		// though strTag names none of its tags.
		if( codepage >= 0 && codepage < NAMESPACES.length )
		{
			// The index equals the code page number; for example, 17 gives "AirSyncBase".
			return NAMESPACES[codepage];
		}
		// A negative or too large page gives "Unknown_" followed by the number, such as
		// "Unknown_25".
		return "Unknown_" + codepage;
	}
}
