/*
 * Renders ActiveSync WBXML as indented XML text, either from a file named on the command line to
 * standard output or from bytes or a stream to a returned string. writeXml drives an ASWbxmlParser
 * token by token and maps code pages and tag codes to names through StrTags. It keeps open
 * elements on two parallel stacks so each END token closes the right one. Long string content is
 * truncated and opaque data is shown only by its length.
 */
package com.jalretia.mobile.v2.as.xml;

import com.jalretia.lib.ZEMXSerializer;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlSerializer;

public class Wbxml2Xml
{
	private static final int MAX_TAG_CONTENT_LENGTH = 1024;

	public static void main(String[] args)
			throws IOException
	{
		ASWbxmlParser parser = new ASWbxmlParser();

		if( args.length < 1 )
		{
			throw new IllegalArgumentException("expected parameter file");
		}

		FileInputStream fileInputStream = new FileInputStream(new File(args[0]));
		try
		{

			XmlSerializer serializer = new ZEMXSerializer();
			serializer.setProperty(
					"http://xmlpull.org/v1/doc/properties.html#serializer-indentation",
					"  "
			);
			serializer.setOutput(System.out, "UTF-8");

			parser.setInput(fileInputStream);
			writeXml(parser, serializer);
		}
		finally
		{
			fileInputStream.close();
		}
	}

	public String toXml(byte[] wbxml)
			throws  IOException
	{
		// Empty input yields a placeholder text instead of being parsed.
		if( wbxml.length == 0 )
		{
			return "(Empty WbXml)";
		}
		return toXml(new ByteArrayInputStream(wbxml));
	}

	public String toXml(InputStream inputStream)
			throws IOException
	{
		try
		{
			ASWbxmlParser      parser           = new ASWbxmlParser();
			XmlSerializer      serializer       = new ZEMXSerializer();

			serializer.setProperty(
					"http://xmlpull.org/v1/doc/properties.html#serializer-indentation",
					"  "
			);
			ByteArrayOutputStream outputStream   = new ByteArrayOutputStream(4096);
			serializer.setOutput(outputStream, "UTF-8");

			parser.setInput(inputStream);
			// An END token with no open element makes the stack pop throw NoSuchElementException;
			// the XML written so far is flushed and attached to the IOException.
			try
			{
				writeXml(parser, serializer);
			}
			catch (NoSuchElementException ex)
			{
				serializer.flush();
				throw new IOException(
						"Too many END tags, partial xml:\n" +
								outputStream.toString("UTF-8"),
						ex
								);
			}

			return outputStream.toString("UTF-8");
		}
		finally
		{
			inputStream.close();
		}
	}

	private static void writeXml(
			ASWbxmlParser parser,
			XmlSerializer serializer
	) throws IOException
	{
		ArrayDeque<String> tagStack = new ArrayDeque<String>();
		ArrayDeque<String> namespaceStack = new ArrayDeque<String>();

		parser.readHeader();
		while( parser.hasNext() )
		{
			// Flushing before each token keeps the output stream current, so a failure leaves the
			// partial XML available to the caller.
			serializer.flush();
			// The mask drops the WBXML attribute and content flag bits, keeping the 6-bit tag
			// code.
			int tag = parser.next() & 0x3F;

			// token 1 closes the currently open tag
			if( tag == 1 )
			{
				String name = tagStack.pop();
				String namespace = namespaceStack.pop();
				serializer.endTag(namespace, name);
				continue;
			}

			String namespace = StrTags.codepageToNamespace(parser.getNamespace());
			String name = StrTags.strTag(tag, parser.getNamespace());

			ASWbxmlParser.TagType type = parser.getType();

			switch( type )
			{
				case Tag:
					// Only elements with content are pushed, since only those are followed by an
					// END token; empty ones are opened and closed at once.
					if (parser.hasContent())
					{
						serializer.startTag(namespace, name);
						tagStack.addFirst(name);
						namespaceStack.addFirst(namespace);
					}
					else
					{
						serializer.startTag(namespace, name);
						serializer.endTag(namespace, name);
					}
					break;
				case String:
					String tagContent = parser.readString();
					if (tagContent.length() > MAX_TAG_CONTENT_LENGTH)
					{
						tagContent = tagContent.substring(0, MAX_TAG_CONTENT_LENGTH) +
										" ... (truncated)";
					}
					serializer.startTag(namespace, name);
					serializer.text(tagContent);
					serializer.endTag(namespace, name);
					break;
				case Opaque:
					serializer.startTag(namespace, name);
					serializer.text("(Opaque, length: " + parser.readBytes().length + ")");
					serializer.endTag(namespace, name);
					break;
			}
		}
		serializer.flush();
	}
}
