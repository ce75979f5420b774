/*
 * Loads an attribute definition file into a lookup table of attribute descriptions keyed by name.
 * The constructor streams the XML with a pull parser. Each attr start tag creates an Attribute and
 * fills it from the tag's XML attributes. Text of nested desc, globalConfigValue, defaultCOSValue
 * and deprecateDesc tags is added to the current Attribute, which is stored when its attr end tag
 * arrives. After that, hasAttribute and getAttribute only read the map; getters turn missing
 * strings into empty strings.
 */
package com.jalretia.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.kxml2.io.KXmlParser;
import org.openzal.zal.lib.Version;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZimbraAttrs {

	/**
	 * Uses whatever path is currently in the static field, which is either the built-in default or
	 * the last path given to the other constructor.
	 */
	public ZimbraAttrs() throws ParserConfigurationException, IOException, XmlPullParserException {
		this(mZimbraAttrsPath);
	}

	public ZimbraAttrs(String zimbraAttrsPath) throws ParserConfigurationException, IOException, XmlPullParserException {

		// The path is static, so this assignment changes the path that later no-argument
		// constructions will read.
		mZimbraAttrsPath = zimbraAttrsPath;
		String ns = "";

		XmlPullParser xpp = new KXmlParser();

		// With namespace processing off, attributes are looked up by their plain names, which is
		// why ns is the empty string.
		xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		//Parsed zimbra-attrs.xml file
		File zimbraAttrs = new File(mZimbraAttrsPath);

		// An unreadable or missing file fails with an unchecked exception naming the path, before
		// any parsing.
		if(!zimbraAttrs.canRead()){
			throw new RuntimeException("Cannot find zimbra attrs file: " + mZimbraAttrsPath);
		}

		// The whole file is read into memory first, and the parser works on that byte copy with
		// the encoding left for it to detect.
		byte raw [] = IOUtils.toByteArray(new FileInputStream( zimbraAttrs ) );
		xpp.setInput(new ByteArrayInputStream(raw), null);

		mAttributesMap = new HashMap<>();
		String name = "";
		Attribute attribute = null;

		// Each pass handles one parser event until the end of the document. Child-tag branches
		// call next themselves, which moves past the text event they consume.
		for(int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()){

			if(eventType == XmlPullParser.START_TAG){

				String tag = xpp.getName();
				if(tag.equals("attr")){

					// name is kept outside the loop because the map entry is only written at the
					// matching end tag.
					name = xpp.getAttributeValue(ns, "name");
					// Every setter runs even for absent XML attributes, so each one defines its
					// own meaning for null.
					attribute = new Attribute(name);

					attribute.setCallback(xpp.getAttributeValue(ns, "callback"));
					attribute.setCardinality(xpp.getAttributeValue(ns, "cardinality"));
					attribute.setDeprecatedSince(xpp.getAttributeValue(ns, "deprecatedSince"));
					attribute.setFlags(xpp.getAttributeValue(ns, "flags"));
					attribute.setId(xpp.getAttributeValue(ns, "id"));
					attribute.setImmutable(xpp.getAttributeValue(ns, "immutable"));
					attribute.setMax(xpp.getAttributeValue(ns, "max"));
					attribute.setMin(xpp.getAttributeValue(ns, "min"));
					attribute.setOptionalIn(xpp.getAttributeValue(ns, "optionalIn"));
					attribute.setOrder(xpp.getAttributeValue(ns, "order"));
					attribute.setRequiredIn(xpp.getAttributeValue(ns, "requiredIn"));
					attribute.setRequiresRestart(xpp.getAttributeValue(ns, "requiresRestart"));
					attribute.setSince(xpp.getAttributeValue(ns, "since"));
					attribute.setType(xpp.getAttributeValue(ns, "type"));
					attribute.setValue(xpp.getAttributeValue(ns, "value"));

				}else if(tag.equals("desc") && attribute != null){
					// The text is taken only if the very next event is text, so an empty desc
					// leaves the description unset.
					if (xpp.next() == XmlPullParser.TEXT) {
						attribute.setDesc(xpp.getText());
					}
				}else if(tag.equals("globalConfigValue") && attribute != null){
					// Unlike desc, the next event's text is taken without checking its type.
					xpp.next();
					attribute.setGlobalConfigValue(xpp.getText());
				}else if(tag.equals("defaultCOSValue") && attribute != null){
					xpp.next();
					attribute.setDefaultCOSValue(xpp.getText());
				}else if(tag.equals("deprecateDesc") && attribute != null){
					if (xpp.next() == XmlPullParser.TEXT) {
						attribute.setDeprecateDesc(xpp.getText());
					}
				}

			}else if(eventType == XmlPullParser.END_TAG){

				// When two attr elements share a name, the later definition replaces the earlier
				// one in the map.
				if(xpp.getName().equals("attr") && attribute != null){
					mAttributesMap.put(name, attribute);
				}

			}

		}

	}

	/**
	 * Setters used while parsing take the raw XML attribute strings, so each implementation does
	 * its own conversion.
	 */
	interface AttrsParser {
		public void setName(String name);

		public void setCallback(String callback);

		public void setCardinality(String cardinality);

		public void setDeprecatedSince(String deprecatedSince);

		public void setFlags(String flags);

		public void setId(String id);

		public void setImmutable(String immutable);

		public void setMax(String max);

		public void setMin(String min);

		public void setOptionalIn(String optionalIn);

		public void setOrder(String order);

		public void setRequiredIn(String requiredIn);

		public void setRequiresRestart(String requiresRestart);

		public void setSince(String since);

		public void setType(String type);

		public void setValue(String value);

		public void setDefaultCOSValue(String defaultCOSValue);

		public void setGlobalConfigValue(String globalConfigValue);

		public void setDesc(String desc);

		public void setDeprecateDesc(String deprecateDesc);
	}

	/**
	 * Read-only view handed out by getAttribute; callers see parsed types such as Version, int and
	 * boolean rather than raw strings.
	 */
	public interface ZimbraAttribute {

		public String getName();

		public String getCallback();

		public String getCardinality();

		public Version getDeprecatedSince();

		public ArrayList<String> getFlags();

		public int getId();

		public boolean isImmutable();

		public int getMax();

		public int getMin();

		public String getOptionalIn();

		public String getOrder();

		public String getRequiredIn();

		public String getRequiresRestart();

		public List<Version> getSince();

		public String getType();

		public String getValue();

		public String getDefaultCOSValue();

		public String getGlobalConfigValue();

		public String getDesc();

		public String getDeprecateDesc();

	}

	/**
	 * Holds one attr definition and implements both interfaces, so the parser writes through
	 * AttrsParser and callers read through ZimbraAttribute.
	 */
	class Attribute implements ZimbraAttribute, AttrsParser{


		public Attribute(String name){
			mName = name;
		}

		//<attr> tag attributes
		private String 	    mName;
		private String 	    mCallback;
		private String 	    mCardinality;
		private Version  	  mDeprecatedSince;
		private ArrayList<String> mFlags;
		private int 		      mId;
		private boolean 		  mImmutable;
		private int 		      mMax;
		private int 		      mMin;
		private String 		  	mOptionalIn;
		private String 	    	mOrder;
		private String 		    mRequiredIn;
		private String 		    mRequiresRestart;
		private List<Version> mSince = new ArrayList<>();
		private String 		    mType;
		private String 		    mValue;

		//child tag content
		private String		    mDefaultCOSValue;
		private String 		  mGlobalConfigValue;
		private String 		  mDesc;
		private String		  mDeprecateDesc;

		//Methods implementing ZimbraAttribute and AttrsParser

		@Override
		public String getName() {
			if (mName != null) {
				return mName;
			} else {
				return "";
			}
		}

		public void setName(String value) {
			this.mName = value;
		}

		@Override
		public String getCallback() {
			if (mCallback != null) {
				return mCallback;
			} else {
				return "";
			}
		}

		public void setCallback(String callback) {
			this.mCallback = callback;
		}

		@Override
		public String getCardinality() {
			if (mCardinality != null) {
				return mCardinality;
			} else {
				return "";
			}
		}

		public void setCardinality(String cardinality) {
			this.mCardinality = cardinality;
		}

		@Override
		public Version getDeprecatedSince() {
			return mDeprecatedSince;
		}

		/**
		 * Only the text before the first underscore is parsed, so 8.0.0_BETA1 becomes Version
		 * 8.0.0. An underscore at index 0 fails the greater-than-zero check, and then the whole
		 * string is kept.
		 */
		public void setDeprecatedSince(String deprecatedSinceStr) {
			if (deprecatedSinceStr != null) {
				this.mDeprecatedSince = new Version(deprecatedSinceStr.substring(0, deprecatedSinceStr.indexOf("_") > 0 ? deprecatedSinceStr.indexOf("_") : deprecatedSinceStr.length()));
			} else {
				this.mDeprecateDesc = null;
			}
		}

		@Override
		public ArrayList<String> getFlags() {
			return mFlags;
		}

		/**
		 * Splits on commas without trimming, so "a, b" yields "a" and " b". A missing value gives
		 * an empty list, so getFlags never returns null once set.
		 */
		public void setFlags(String flags) {
			if (flags != null) {
				String [] flagsArray = flags.split(",");
				this.mFlags = new ArrayList<>(Arrays.asList(flagsArray));
			} else {
				mFlags = new ArrayList<>();
			}
		}

		@Override
		public int getId() {
			return mId;
		}

		/**
		 * A non-numeric value throws NumberFormatException, which propagates out of the
		 * constructor and aborts the whole load. Absent means 0.
		 */
		public void setId(String idStr) {
			if (idStr != null) {
				this.mId = Integer.valueOf(idStr);
			} else {
				this.mId = 0;
			}
		}

		@Override
		public boolean isImmutable() {
			return mImmutable;
		}

		/**
		 * Boolean.valueOf accepts true in any letter case; any other text, and absence, give
		 * false.
		 */
		public void setImmutable(String immutableStr) {
			if (immutableStr != null) {
				this.mImmutable = Boolean.valueOf(immutableStr);
			} else {
				this.mImmutable = false;
			}
		}

		@Override
		public int getMax() {
			return mMax;
		}

		/**
		 * Both bounds default to 0 when absent. A non-numeric value throws out of the constructor
		 * like id.
		 */
		public void setMax(String maxStr) {
			if (maxStr != null) {
				this.mMax = Integer.valueOf(maxStr);
			} else {
				this.mMax = 0;
			}
		}

		@Override
		public int getMin() {
			return mMin;
		}

		public void setMin(String minStr) {
			if (minStr != null) {
				this.mMin = Integer.valueOf(minStr);
			} else {
				this.mMin = 0;
			}
		}

		@Override
		public String getOptionalIn() {
			if (mOptionalIn != null) {
				return mOptionalIn;
			} else {
				return "";
			}
		}

		public void setOptionalIn(String OptionalIn) {
			this.mOptionalIn = OptionalIn;
		}

		@Override
		public String getOrder() {
			if (mOrder != null) {
				return mOrder;
			} else {
				return "";
			}
		}

		public void setOrder(String order) {
			this.mOrder =  order;
		}

		@Override
		public String getRequiredIn() {
			if (mRequiredIn != null) {
				return mRequiredIn;
			} else {
				return "";
			}
		}

		public void setRequiredIn(String requiredIn) {
			this.mRequiredIn = requiredIn;
		}

		@Override
		public String getRequiresRestart() {
			if (mRequiresRestart != null) {
				return mRequiresRestart;
			} else {
				return "";
			}
		}

		public void setRequiresRestart(String requiresRestart) {
			this.mRequiresRestart = requiresRestart;
		}

		@Override
		public List<Version> getSince() {
			return mSince;
		}

		public void setSince(String sincesStr) {
			if (sincesStr != null) {
				// Spaces are stripped before splitting, and empty pieces are skipped. "8.0.0,
				// 7.2.1_X" therefore becomes Versions 8.0.0 and 7.2.1, appended to the list.
				String [] sinceArray = sincesStr.replaceAll(" ", "").split(",");
				for (String versionStr : sinceArray) {
					if (!versionStr.isEmpty()) {
						mSince.add(new Version(versionStr.substring(0, versionStr.indexOf("_") > 0 ? versionStr.indexOf("_") : versionStr.length())));
					}
				}
			} else {
				// A missing since replaces the list with null, so getSince returns null for such
				// attributes rather than an empty list.
				mSince = null;
			}
		}

		@Override
		public String getType() {
			if (mType != null) {
				return mType;
			} else {
				return "";
			}
		}

		public void setType(String type) {
			this.mType = type;
		}

		@Override
		public String getValue() {
			if (mValue != null) {
				return mValue;
			} else {
				return "";
			}
		}

		public void setValue(String value) {
			this.mValue = value;
		}

		@Override
		public String getGlobalConfigValue() {
			if (mGlobalConfigValue != null) {
				return mGlobalConfigValue;
			} else {
				return "";
			}
		}

		public void setGlobalConfigValue(String globalConfigValue) {
			this.mGlobalConfigValue = globalConfigValue;
		}

		@Override
		public String getDesc() {
			if (mDesc != null) {
				return mDesc;
			} else {
				return "";
			}
		}

		public void setDesc(String desc) {
			this.mDesc = trimString(desc);
		}

		@Override
		public String getDeprecateDesc() {
			if (mDeprecateDesc != null) {
				return mDeprecateDesc;
			} else {
				return "";
			}
		}

		public void setDeprecateDesc(String deprecateDesc) {
			this.mDeprecateDesc = trimString(deprecateDesc);
		}

		@Override
		public String getDefaultCOSValue() {
			if (mDefaultCOSValue != null) {
				return mDefaultCOSValue;
			} else {
				return "";
			}
		}

		public void setDefaultCOSValue(String defaultCOSValue) {
			this.mDefaultCOSValue = defaultCOSValue;
		}

		/**
		 * Strips only spaces and newline characters from both ends, so "\n  text \n" becomes
		 * "text". Tabs and carriage returns are left in place.
		 */
		private String trimString(String string) {
			while (string.startsWith("\n") || string.startsWith(" ")) {
				// Removes one leading character per pass. replaceFirst removes the first match,
				// which here is the leading one.
				string = string.startsWith("\n") ? string.replaceFirst("\n", "") : string.replaceFirst(" ", "");
			}
			while (string.endsWith("\n") || string.endsWith(" ")) {
				string = string.substring(0, string.length() - 1);
			}
			return string;
		}

	}

	//map attribute name to Attribute object
	private Map<String, Attribute>  mAttributesMap;
	/**
	 * Default source path, also overwritten by the path-taking constructor.
	 */
	private static String mZimbraAttrsPath = "/opt/zimbra/conf/attrs/zimbra-attrs.xml";

	/**
	 * The map never stores null values, since put runs only when the attribute is non-null, so in
	 * practice this is a key check.
	 */
	public boolean hasAttribute(String attribute) {
		return mAttributesMap.containsKey(attribute) && mAttributesMap.get(attribute) != null;
	}

	/**
	 * Unknown names throw rather than return null, so callers should check hasAttribute first.
	 */
	public ZimbraAttribute getAttribute(String attribute) throws IndexOutOfBoundsException {
		if (hasAttribute(attribute)) {
			return mAttributesMap.get(attribute);
		} else {
			throw new IndexOutOfBoundsException("Attribute not found");
		}
	}


}
