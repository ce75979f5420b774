/*
 * Validates generated XML against one ActiveSync command schema supplied either as text or as a
 * file. Each validate call compiles the schema anew with a W3C XML Schema factory whose resource
 * resolver is XMLResourceLoader's SchemaResolver, so imports come from bundled class-path
 * resources. The schema's system id is its bare file name.
 */
package com.jalretia.mobile.v2.as.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class XMLSchemaValidator
{
	/**
	 * Exactly one of mSchema and mSchemaFile is set, chosen by the public constructor used;
	 * validate reads the text when it is present and the file otherwise.
	 */
	private final String mSchema;
	private final File mSchemaFile;
	private final static String[] sResponseImportSchemas = {
			XMLResourceLoader.IMPORT_AIRSYNCBASE,
			XMLResourceLoader.IMPORT_CONTACTS2,
			XMLResourceLoader.IMPORT_CONTACTS,
			XMLResourceLoader.IMPORT_TASKS,
			XMLResourceLoader.IMPORT_EMAIL2,
			XMLResourceLoader.IMPORT_EMAIL,
			XMLResourceLoader.IMPORT_CALENDAR,
			XMLResourceLoader.IMPORT_RIGHTMAN_RESP
	};
	private final String mSchemaFilename;

	public XMLSchemaValidator(String schema, String schemaFileName)
	{
		this(null, schema, schemaFileName);
	}

	public XMLSchemaValidator(File schemaFile, String schemaFileName)
	{
		this(schemaFile, null, schemaFileName);
	}

	private XMLSchemaValidator(File schemaFile, String schema, String schemaFileName)
	{
		mSchema = schema;
		mSchemaFile = schemaFile;
		mSchemaFilename = cutFilename(schemaFileName);
	}

	/**
	 * Keeps the part after the last '/', so "eas/schemas141/import/Email.xsd" gives "Email.xsd"; a
	 * name without '/' is returned unchanged.
	 */
	private String cutFilename(String schemaFileName)
	{
		String shortName = schemaFileName;
		int idx = schemaFileName.lastIndexOf('/');
		if (idx != -1) {
			shortName = schemaFileName.substring(idx+1);
		}
		return shortName;
	}

	public void validate(String xml)
			throws IOException, SAXException
	{
		// The fixed system id "generated xml" labels the document in validation errors.
		Source xmlSource = new StreamSource(new StringReader(xml), "generated xml");
		validate(xmlSource);
	}

	/**
	 * Builds and compiles the schema on every call, then validates; a schema or document error
	 * surfaces as SAXException.
	 */
	private void validate(Source xmlSource)
			throws IOException, SAXException
	{
		Source commandSchemaSource;
		if (mSchema != null) {
			commandSchemaSource = new StreamSource(new StringReader(mSchema), mSchemaFilename);
		} else {
			commandSchemaSource = new StreamSource(new FileInputStream(mSchemaFile), mSchemaFilename);
		}
		XMLResourceLoader xmlResourceLoader = new XMLResourceLoader();
		ArrayList<Source> schemaSources = new ArrayList<Source>();
		for (String schemaLocation : sResponseImportSchemas) {
			String shortName = cutFilename(schemaLocation);
			schemaSources.add(new StreamSource(xmlResourceLoader.loadXMLAsStream(schemaLocation), shortName));
		}
		schemaSources.add(commandSchemaSource);
		Source[] sourcesArray = new Source[schemaSources.size()];
		schemaSources.toArray(sourcesArray);

		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schemaFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false); //do not limit occurrences count
		// Imports declared by the command schema are fetched from class-path resources by
		// XMLResourceLoader's resolver instead of from their schema locations.
		schemaFactory.setResourceResolver(xmlResourceLoader.getSchemaResolver());
		Schema schema = schemaFactory.newSchema(commandSchemaSource);
		Validator validator = schema.newValidator();

		validator.validate(xmlSource);
	}
}
