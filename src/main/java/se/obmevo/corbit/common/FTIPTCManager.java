/*
 * Keeps a static table of IPTC application-record dataset definitions and reads IPTC and EXIF
 * metadata from image files into maps keyed by dataset or tag number. The static block fills the
 * lookup maps and the IPTC_FIELD list under the same dataset numbers. defaultIPTCFields turns that
 * table into IPTCModel objects once, and allIPTCFields appends any custom fields added through
 * registerCustomField. readIPTC and readEXIF each open the file through an IOParameterBlock,
 * collect values, and release the handles through close in a finally block. The custom-field
 * registry and the built lists are static, so every caller shares them.
 */
package se.obmevo.corbit.common;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageProcOptions;
import com.imagero.reader.iptc.CustomEntryMeta;
import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTCEntry;
import com.imagero.reader.iptc.IPTCEntryCollection;
import com.imagero.reader.iptc.IPTC_Record;
import com.imagero.reader.iptc.IptcEntryMetaI;
import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.jpeg.JpegReader;
import com.imagero.reader.marker.ExifApp1;
import com.imagero.reader.marker.JpegMetadataReader;
import com.imagero.reader.tiff.EXIF;
import com.imagero.reader.tiff.ImageFileDirectory;
import com.imagero.reader.tools.IOUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.obmevo.IFileItem;

/**
 * All members are static, so callers use the class without an instance; the nested CustomIPTC is
 * the only type here whose objects carry state.
 */
public class FTIPTCManager {
	// IPTC versions
	/** IPTC current version - string. @uml.property name="CURRENT_IPTC_VERSION"*/
	public static final String CURRENT_IPTC_VERSION = "04";
	
	/** IPTC current version - number. @uml.property name="CURRENT_IPTC_VERSION_VALUE"*/
	public static final byte[] CURRENT_IPTC_VERSION_VALUE = new byte[]{0, 4};
	
	// IPTC record values
	/** IPTC record number - Record Version. @uml.property name="RECORD_VERSION"*/
	public static final int RECORD_VERSION = 0X0000;
	
	/** IPTC record number - Object Type Reference. @uml.property name="OBJECT_TYPE_REF"*/
	public static final int OBJECT_TYPE_REF = 0X0003;
	
	/** IPTC record number - Object Attribute Reference. @uml.property name="OBJECT_ATTRIBUTE_REF"*/
	public static final int OBJECT_ATTRIBUTE_REF = 0X0004;
	
	/** IPTC record number - Object Name. @uml.property name="OBJECT_NAME"*/
	public static final int OBJECT_NAME = 0X0005;
	
	/** IPTC record number - Edit Status. @uml.property name="EDIT_STATUS"*/
	public static final int EDIT_STATUS = 0X0007;
	
	/** IPTC record number - Editorial Update. @uml.property name="EDITORIAL_UPDATE"*/
	public static final int EDITORIAL_UPDATE = 0X0008;
	
	/** IPTC record number - Urgency. @uml.property name="URGENCY"*/
	public static final int URGENCY = 0X000A;
	
	/** IPTC record number - Subject Reference. @uml.property name="SUBJECT_REFERENCE"*/
	public static final int SUBJECT_REFERENCE = 0X000C;
	
	/** IPTC record number - Category. @uml.property name="CATEGORY"*/
	public static final int CATEGORY = 0X000F;
	
	/** IPTC record number - Supplemental Category. @uml.property name="SUPPLEMENTAL_CATEGORY"*/
	public static final int SUPPLEMENTAL_CATEGORY = 0X0014;
	
	/** IPTC record number - Fixture Identifier. @uml.property name="FIXTURE_IDENTIFIER"*/
	public static final int FIXTURE_IDENTIFIER = 0X0016;
	
	/** IPTC record number - Keywords. @uml.property name="KEYWORDS"*/
	public static final int KEYWORDS = 0X0019;
	
	/** IPTC record number - Content Location Code. @uml.property name="CONTENT_LOCATION_CODE"*/
	public static final int CONTENT_LOCATION_CODE = 0X001A;
	
	/** IPTC record number - Content Location Name. @uml.property name="CONTENT_LOCATION_NAME"*/
	public static final int CONTENT_LOCATION_NAME = 0X001B;
	
	/** IPTC record number - Release Date. @uml.property name="RELEASE_DATE"*/
	public static final int RELEASE_DATE = 0X001E;
	
	/** IPTC record number - Release Time. @uml.property name="RELEASE_TIME"*/
	public static final int RELEASE_TIME = 0X0023;
	
	/** IPTC record number - Expiration Date. @uml.property name="EXPIRATION_DATE"*/
	public static final int EXPIRATION_DATE = 0X0025;
	
	/** IPTC record number - Expiration Time. @uml.property name="EXPIRATION_TIME"*/
	public static final int EXPIRATION_TIME = 0X0026;
	
	/** IPTC record number - Special Instructions. @uml.property name="SPECIAL_INSTRUCTIONS"*/
	public static final int SPECIAL_INSTRUCTIONS = 0X0028;
	
	/** IPTC record number - Action Advised. @uml.property name="ACTION_ADVISED"*/
	public static final int ACTION_ADVISED = 0X002A;
	
	/** IPTC record number - Reference Service. @uml.property name="REFERENCE_SERVICE"*/
	public static final int REFERENCE_SERVICE = 0X002D;
	
	/** IPTC record number - Reference Date. @uml.property name="REFERENCE_DATE"*/
	public static final int REFERENCE_DATE = 0X002F;
	
	/** IPTC record number - Reference Number. @uml.property name="REFERENCE_NUMBER"*/
	public static final int REFERENCE_NUMBER = 0X0032;
	
	/** IPTC record number - Date Created. @uml.property name="DATE_CREATED"*/
	public static final int DATE_CREATED = 0X0037;
	
	/** IPTC record number - Time Created. @uml.property name="TIME_CREATED"*/
	public static final int TIME_CREATED = 0X003C;
	
	/** IPTC record number - Digital Creation Date. @uml.property name="DIGITAL_CREATION_DATE"*/
	public static final int DIGITAL_CREATION_DATE = 0X003E;
	
	/** IPTC record number - Digital Creation Time. @uml.property name="DIGITAL_CREATION_TIME"*/
	public static final int DIGITAL_CREATION_TIME = 0X003F;
	
	/** IPTC record number - Originating Program. @uml.property name="ORIGINATING_PROGRAM"*/
	public static final int ORIGINATING_PROGRAM = 0X0041;
	
	/** IPTC record number - Program Version. @uml.property name="PROGRAM_VERSION"*/
	public static final int PROGRAM_VERSION = 0X0046;
	
	/** IPTC record number - Object Cycle. @uml.property name="OBJECT_CYCLE"*/
	public static final int OBJECT_CYCLE = 0X004B;
	
	/** IPTC record number - By-line. @uml.property name="BY_LINE"*/
	public static final int BY_LINE = 0X0050;
	
	/** IPTC record number - By-line Title. @uml.property name="BY_LINE_TITLE"*/
	public static final int BY_LINE_TITLE = 0X0055;
	
	/** IPTC record number - City. @uml.property name="CITY"*/
	public static final int CITY = 0X005A;
	
	/** IPTC record number - Sub-location. @uml.property name="SUBLOCATION"*/
	public static final int SUBLOCATION = 0X005C;
	
	/** IPTC record number - Province/State. @uml.property name="PROVINCE_STATE"*/
	public static final int PROVINCE_STATE = 0X005F;
	
	/** IPTC record number - Country/Primary Location Code. @uml.property name="COUNTRY_CODE"*/
	public static final int COUNTRY_CODE = 0X0064;
	
	/** IPTC record number - Country/Primary Location Name. @uml.property name="COUNTRY_NAME"*/
	public static final int COUNTRY_NAME = 0X0065;
	
	/** IPTC record number - Original Transmission Reference. @uml.property name="ORIGINAL_TRANSMISSION_REFERENCE"*/
	public static final int ORIGINAL_TRANSMISSION_REFERENCE = 0X0067;
	
	/** IPTC record number - Headline. @uml.property name="HEADLINE"*/
	public static final int HEADLINE = 0X0069;
	
	/** IPTC record number - Credit. @uml.property name="CREDIT"*/
	public static final int CREDIT = 0X006E;
	
	/** IPTC record number - Source. @uml.property name="SOURCE"*/
	public static final int SOURCE = 0X0073;
	
	/** IPTC record number - Copyright Notice. @uml.property name="COPYRIGHT_NOTICE"*/
	public static final int COPYRIGHT_NOTICE = 0X0074;
	
	/** IPTC record number - Contact. @uml.property name="CONTACT"*/
	public static final int CONTACT = 0X0076;
	
	/** IPTC record number - Caption/Abstract. @uml.property name="CAPTION_ABSTRACT"*/
	public static final int CAPTION_ABSTRACT = 0X0078;
	
	/** IPTC record number - Writer/Editor. @uml.property name="WRITER_EDITOR"*/
	public static final int WRITER_EDITOR = 0X007A;
	
	/** IPTC record number - Image Orientation. @uml.property name="IMAGE_ORIENTATION"*/
	public static final int IMAGE_ORIENTATION = 0X0083;
	
	/** IPTC record number - Language Identifier. @uml.property name="LANGUAGE_IDENTIFIER"*/
	public static final int LANGUAGE_IDENTIFIER = 0X0087;
	
	// static types used in definitions
	/** @uml.property name="TYPE_STRING"*/
	private static final String TYPE_STRING = "string";

	/** @uml.property name="TYPE_POPUP"*/
	private static final String TYPE_POPUP = "popup";
	
	/** @uml.property name="TYPE_DATE"*/
	private static final String TYPE_DATE = "_date";
	
	/** @uml.property name="TYPE_TEXT"*/
	private static final String TYPE_TEXT = "_text";

	
	/** @uml.property name="iPTC_REPEATABLE"*/
	public static final Map<Integer, Boolean> IPTC_REPEATABLE = new HashMap<Integer, Boolean>();
	
	/** @uml.property name="iPTC_MAX_LENGTH"*/
	public static final Map<Integer, Integer> IPTC_MAX_LENGTH = new HashMap<Integer, Integer>();
	
	/** @uml.property name="iPTC_MIN_LENGTH"*/
	public static final Map<Integer, Integer> IPTC_MIN_LENGTH = new HashMap<Integer, Integer>();;
	
	/** @uml.property name="iPTC_TYPE"*/
	public static final Map<Integer, String> IPTC_TYPE = new HashMap<Integer, String>();
	
	/** @uml.property name="iPTC_FIELD"*/
	public static final List<Integer> IPTC_FIELD = new ArrayList<Integer>();
	
	
	
	
	/**
	 * Together with the next two maps, this gives each defined dataset a prefix, tag and attribute
	 * string, for example KEYWORDS gives prefix "dc" and tag "subject". The static block puts an
	 * entry for every field it adds to IPTC_FIELD, using empty strings where no pair is given, and
	 * every attribute entry it sets is an empty string.
	 */
	public static final Map<Integer, String> mhsFieldPrefix = new HashMap<Integer, String>();

	public static final Map<Integer, String> mhsFieldTag = new HashMap<Integer, String>();
	
	public static final Map<Integer, String> mhsFieldAttribute = new HashMap<Integer, String>();
	
	
	static {
		
		// Each dataset below gets the same eight puts: repeatability, minimum and maximum length,
		// type string, its place in IPTC_FIELD, and the three prefix/tag/attribute strings. The
		// order of the IPTC_FIELD.add calls sets the order of defaultIPTCFields. RECORD_VERSION
		// gets none of these entries, so it never appears in those lists. A new dataset must get
		// an IPTC_REPEATABLE entry, because defaultIPTCFields unboxes that value for every listed
		// field.
		IPTC_REPEATABLE.put(OBJECT_TYPE_REF, false);
		IPTC_MIN_LENGTH.put(OBJECT_TYPE_REF, 3);
		IPTC_MAX_LENGTH.put(OBJECT_TYPE_REF, 67);
		// A bracketed suffix after the base type holds a pattern or a list of choices, for example
		// popup[1,2,3,4,5,6,7,8] for URGENCY. Nothing in this class parses the suffix.
		IPTC_TYPE.put(OBJECT_TYPE_REF, TYPE_STRING + "[##:*]");
		IPTC_FIELD.add(OBJECT_TYPE_REF);
		mhsFieldPrefix.put(OBJECT_TYPE_REF, "");
		mhsFieldTag.put(OBJECT_TYPE_REF, "");
		mhsFieldAttribute.put(OBJECT_TYPE_REF, "");
		
		
		IPTC_REPEATABLE.put(OBJECT_ATTRIBUTE_REF, true);
		IPTC_MIN_LENGTH.put(OBJECT_ATTRIBUTE_REF, 4);
		IPTC_MAX_LENGTH.put(OBJECT_ATTRIBUTE_REF, 68);
		IPTC_TYPE.put(OBJECT_ATTRIBUTE_REF, TYPE_STRING + "[###:*]");
		IPTC_FIELD.add(OBJECT_ATTRIBUTE_REF);
		mhsFieldPrefix.put(OBJECT_ATTRIBUTE_REF, "Iptc4xmpCore");
		mhsFieldTag.put(OBJECT_ATTRIBUTE_REF, "IntellectualGenre");
		mhsFieldAttribute.put(OBJECT_ATTRIBUTE_REF, "");
		
		
		IPTC_REPEATABLE.put(OBJECT_NAME, false);
		IPTC_MIN_LENGTH.put(OBJECT_NAME, 0);
		IPTC_MAX_LENGTH.put(OBJECT_NAME, 64);
		IPTC_TYPE.put(OBJECT_NAME, TYPE_STRING);
		IPTC_FIELD.add(OBJECT_NAME);
		mhsFieldPrefix.put(OBJECT_NAME, "dc");
		mhsFieldTag.put(OBJECT_NAME, "title");
		mhsFieldAttribute.put(OBJECT_NAME, "");
		
		
		IPTC_REPEATABLE.put(EDIT_STATUS, false);
		IPTC_MIN_LENGTH.put(EDIT_STATUS, 0);
		IPTC_MAX_LENGTH.put(EDIT_STATUS, 64);
		IPTC_TYPE.put(EDIT_STATUS, TYPE_STRING);
		IPTC_FIELD.add(EDIT_STATUS);
		mhsFieldPrefix.put(EDIT_STATUS, "");
		mhsFieldTag.put(EDIT_STATUS, "");
		mhsFieldAttribute.put(EDIT_STATUS, "");
		
		
		IPTC_REPEATABLE.put(EDITORIAL_UPDATE, false);
		// Equal minimum and maximum lengths mark a fixed-length field. Here both are 2, which
		// matches the two-character [##] pattern on the type.
		IPTC_MIN_LENGTH.put(EDITORIAL_UPDATE, 2);
		IPTC_MAX_LENGTH.put(EDITORIAL_UPDATE, 2);
		IPTC_TYPE.put(EDITORIAL_UPDATE, TYPE_STRING + "[##]");
		IPTC_FIELD.add(EDITORIAL_UPDATE);
		mhsFieldPrefix.put(EDITORIAL_UPDATE, "");
		mhsFieldTag.put(EDITORIAL_UPDATE, "");
		mhsFieldAttribute.put(EDITORIAL_UPDATE, "");
		
		
		IPTC_REPEATABLE.put(URGENCY, false);
		IPTC_MIN_LENGTH.put(URGENCY, 1);
		IPTC_MAX_LENGTH.put(URGENCY, 1);
		IPTC_TYPE.put(URGENCY, TYPE_POPUP + "[1,2,3,4,5,6,7,8]");
		IPTC_FIELD.add(URGENCY);
		mhsFieldPrefix.put(URGENCY, "");
		mhsFieldTag.put(URGENCY, "");
		mhsFieldAttribute.put(URGENCY, "");
		
		
		IPTC_REPEATABLE.put(SUBJECT_REFERENCE, true);
		IPTC_MIN_LENGTH.put(SUBJECT_REFERENCE, 13);
		IPTC_MAX_LENGTH.put(SUBJECT_REFERENCE, 236);
		IPTC_TYPE.put(SUBJECT_REFERENCE, TYPE_STRING);
		IPTC_FIELD.add(SUBJECT_REFERENCE);
		mhsFieldPrefix.put(SUBJECT_REFERENCE, "Iptc4xmpCore");
		mhsFieldTag.put(SUBJECT_REFERENCE, "SubjectCode");
		mhsFieldAttribute.put(SUBJECT_REFERENCE, "");
		
		
		IPTC_REPEATABLE.put(CATEGORY, false);
		IPTC_MIN_LENGTH.put(CATEGORY, 0);
		IPTC_MAX_LENGTH.put(CATEGORY, 3);
		IPTC_TYPE.put(CATEGORY, TYPE_STRING);
		IPTC_FIELD.add(CATEGORY);
		mhsFieldPrefix.put(CATEGORY, "");
		mhsFieldTag.put(CATEGORY, "");
		mhsFieldAttribute.put(CATEGORY, "");
		
		
		IPTC_REPEATABLE.put(SUPPLEMENTAL_CATEGORY, true);
		IPTC_MIN_LENGTH.put(SUPPLEMENTAL_CATEGORY, 0);
		IPTC_MAX_LENGTH.put(SUPPLEMENTAL_CATEGORY, 32);
		IPTC_TYPE.put(SUPPLEMENTAL_CATEGORY, TYPE_STRING);
		IPTC_FIELD.add(SUPPLEMENTAL_CATEGORY);
		mhsFieldPrefix.put(SUPPLEMENTAL_CATEGORY, "");
		mhsFieldTag.put(SUPPLEMENTAL_CATEGORY, "");
		mhsFieldAttribute.put(SUPPLEMENTAL_CATEGORY, "");
				
		
		IPTC_REPEATABLE.put(FIXTURE_IDENTIFIER, false);
		IPTC_MIN_LENGTH.put(FIXTURE_IDENTIFIER, 0);
		IPTC_MAX_LENGTH.put(FIXTURE_IDENTIFIER, 32);
		IPTC_TYPE.put(FIXTURE_IDENTIFIER, TYPE_STRING);
		IPTC_FIELD.add(FIXTURE_IDENTIFIER);
		mhsFieldPrefix.put(FIXTURE_IDENTIFIER, "");
		mhsFieldTag.put(FIXTURE_IDENTIFIER, "");
		mhsFieldAttribute.put(FIXTURE_IDENTIFIER, "");
		
		
		IPTC_REPEATABLE.put(KEYWORDS, true);
		IPTC_MIN_LENGTH.put(KEYWORDS, 0);
		IPTC_MAX_LENGTH.put(KEYWORDS, 64);
		IPTC_TYPE.put(KEYWORDS, TYPE_STRING);
		IPTC_FIELD.add(KEYWORDS);
		mhsFieldPrefix.put(KEYWORDS, "dc");
		mhsFieldTag.put(KEYWORDS, "subject");
		mhsFieldAttribute.put(KEYWORDS, "");
		
		
		IPTC_REPEATABLE.put(CONTENT_LOCATION_CODE, true);
		IPTC_MIN_LENGTH.put(CONTENT_LOCATION_CODE, 3);
		IPTC_MAX_LENGTH.put(CONTENT_LOCATION_CODE, 3);
		IPTC_TYPE.put(CONTENT_LOCATION_CODE, TYPE_STRING);
		IPTC_FIELD.add(CONTENT_LOCATION_CODE);
		mhsFieldPrefix.put(CONTENT_LOCATION_CODE, "");
		mhsFieldTag.put(CONTENT_LOCATION_CODE, "");
		mhsFieldAttribute.put(CONTENT_LOCATION_CODE, "");
		
		
		IPTC_REPEATABLE.put(CONTENT_LOCATION_NAME, true);
		IPTC_MIN_LENGTH.put(CONTENT_LOCATION_NAME, 0);
		IPTC_MAX_LENGTH.put(CONTENT_LOCATION_NAME, 64);
		IPTC_TYPE.put(CONTENT_LOCATION_NAME, TYPE_STRING);
		IPTC_FIELD.add(CONTENT_LOCATION_NAME);
		mhsFieldPrefix.put(CONTENT_LOCATION_NAME, "");
		mhsFieldTag.put(CONTENT_LOCATION_NAME, "");
		mhsFieldAttribute.put(CONTENT_LOCATION_NAME, "");
		
		
		IPTC_REPEATABLE.put(RELEASE_DATE, false);
		// Date datasets are fixed at 8 characters, which is the length of the yyyyMMdd pattern
		// they carry, for example 20240131.
		IPTC_MIN_LENGTH.put(RELEASE_DATE, 8);
		IPTC_MAX_LENGTH.put(RELEASE_DATE, 8);
		IPTC_TYPE.put(RELEASE_DATE, TYPE_DATE + "[yyyyMMdd]");
		IPTC_FIELD.add(RELEASE_DATE);
		mhsFieldPrefix.put(RELEASE_DATE, "");
		mhsFieldTag.put(RELEASE_DATE, "");
		mhsFieldAttribute.put(RELEASE_DATE, "");
		
		
		IPTC_REPEATABLE.put(RELEASE_TIME, false);
		// Time datasets are fixed at 11 characters: six for HHmmss plus five for a zone offset
		// such as +0100.
		IPTC_MIN_LENGTH.put(RELEASE_TIME, 11);
		IPTC_MAX_LENGTH.put(RELEASE_TIME, 11);
		IPTC_TYPE.put(RELEASE_TIME, TYPE_DATE + "[HHmmssZ]");
		IPTC_FIELD.add(RELEASE_TIME);
		mhsFieldPrefix.put(RELEASE_TIME, "");
		mhsFieldTag.put(RELEASE_TIME, "");
		mhsFieldAttribute.put(RELEASE_TIME, "");
		
		
		IPTC_REPEATABLE.put(EXPIRATION_DATE, false);
		IPTC_MIN_LENGTH.put(EXPIRATION_DATE, 8);
		IPTC_MAX_LENGTH.put(EXPIRATION_DATE, 8);
		IPTC_TYPE.put(EXPIRATION_DATE, TYPE_DATE + "[yyyyMMdd]");
		IPTC_FIELD.add(EXPIRATION_DATE);
		mhsFieldPrefix.put(EXPIRATION_DATE, "");
		mhsFieldTag.put(EXPIRATION_DATE, "");
		mhsFieldAttribute.put(EXPIRATION_DATE, "");
		
		
		IPTC_REPEATABLE.put(EXPIRATION_TIME, false);
		IPTC_MIN_LENGTH.put(EXPIRATION_TIME, 11);
		IPTC_MAX_LENGTH.put(EXPIRATION_TIME, 11);
		IPTC_TYPE.put(EXPIRATION_TIME, TYPE_DATE + "[HHmmssZ]");
		IPTC_FIELD.add(EXPIRATION_TIME);
		mhsFieldPrefix.put(EXPIRATION_TIME, "");
		mhsFieldTag.put(EXPIRATION_TIME, "");
		mhsFieldAttribute.put(EXPIRATION_TIME, "");
		
		
		IPTC_REPEATABLE.put(SPECIAL_INSTRUCTIONS, false);
		IPTC_MIN_LENGTH.put(SPECIAL_INSTRUCTIONS, 0);
		IPTC_MAX_LENGTH.put(SPECIAL_INSTRUCTIONS, 256);
		IPTC_TYPE.put(SPECIAL_INSTRUCTIONS, TYPE_STRING);
		IPTC_FIELD.add(SPECIAL_INSTRUCTIONS);
		mhsFieldPrefix.put(SPECIAL_INSTRUCTIONS, "photoshop");
		mhsFieldTag.put(SPECIAL_INSTRUCTIONS, "Instructions");
		mhsFieldAttribute.put(SPECIAL_INSTRUCTIONS, "");
		
		
		IPTC_REPEATABLE.put(ACTION_ADVISED, false);
		IPTC_MIN_LENGTH.put(ACTION_ADVISED, 2);
		IPTC_MAX_LENGTH.put(ACTION_ADVISED, 2);
		IPTC_TYPE.put(ACTION_ADVISED, TYPE_STRING + "[##]");
		IPTC_FIELD.add(ACTION_ADVISED);
		mhsFieldPrefix.put(ACTION_ADVISED, "");
		mhsFieldTag.put(ACTION_ADVISED, "");
		mhsFieldAttribute.put(ACTION_ADVISED, "");
		
		
		IPTC_REPEATABLE.put(REFERENCE_SERVICE, true);
		IPTC_MIN_LENGTH.put(REFERENCE_SERVICE, 0);
		IPTC_MAX_LENGTH.put(REFERENCE_SERVICE, 10);
		IPTC_TYPE.put(REFERENCE_SERVICE, TYPE_STRING);
		IPTC_FIELD.add(REFERENCE_SERVICE);
		mhsFieldPrefix.put(REFERENCE_SERVICE, "");
		mhsFieldTag.put(REFERENCE_SERVICE, "");
		mhsFieldAttribute.put(REFERENCE_SERVICE, "");
		
		
		IPTC_REPEATABLE.put(REFERENCE_DATE, true);
		IPTC_MIN_LENGTH.put(REFERENCE_DATE, 8);
		IPTC_MAX_LENGTH.put(REFERENCE_DATE, 8);
		IPTC_TYPE.put(REFERENCE_DATE, TYPE_DATE + "[yyyyMMdd]");
		IPTC_FIELD.add(REFERENCE_DATE);
		mhsFieldPrefix.put(REFERENCE_DATE, "");
		mhsFieldTag.put(REFERENCE_DATE, "");
		mhsFieldAttribute.put(REFERENCE_DATE, "");
		
		
		IPTC_REPEATABLE.put(REFERENCE_NUMBER, true);
		IPTC_MIN_LENGTH.put(REFERENCE_NUMBER, 8);
		IPTC_MAX_LENGTH.put(REFERENCE_NUMBER, 8);
		IPTC_TYPE.put(REFERENCE_NUMBER, TYPE_STRING + "[########]");
		IPTC_FIELD.add(REFERENCE_NUMBER);
		mhsFieldPrefix.put(REFERENCE_NUMBER, "");
		mhsFieldTag.put(REFERENCE_NUMBER, "");
		mhsFieldAttribute.put(REFERENCE_NUMBER, "");
		
		
		IPTC_REPEATABLE.put(DATE_CREATED, false);
		IPTC_MIN_LENGTH.put(DATE_CREATED, 8);
		IPTC_MAX_LENGTH.put(DATE_CREATED, 8);
		IPTC_TYPE.put(DATE_CREATED, TYPE_DATE + "[yyyyMMdd]");
		IPTC_FIELD.add(DATE_CREATED);
		mhsFieldPrefix.put(DATE_CREATED, "photoshop");
		mhsFieldTag.put(DATE_CREATED, "DateCreated");
		mhsFieldAttribute.put(DATE_CREATED, "");
		
		
		IPTC_REPEATABLE.put(TIME_CREATED, false);
		IPTC_MIN_LENGTH.put(TIME_CREATED, 11);
		IPTC_MAX_LENGTH.put(TIME_CREATED, 11);
		IPTC_TYPE.put(TIME_CREATED, TYPE_DATE + "[HHmmssZ]");
		IPTC_FIELD.add(TIME_CREATED);
		mhsFieldPrefix.put(TIME_CREATED, "");
		mhsFieldTag.put(TIME_CREATED, "");
		mhsFieldAttribute.put(TIME_CREATED, "");
		
		
		IPTC_REPEATABLE.put(DIGITAL_CREATION_DATE, false);
		IPTC_MIN_LENGTH.put(DIGITAL_CREATION_DATE, 8);
		IPTC_MAX_LENGTH.put(DIGITAL_CREATION_DATE, 8);
		IPTC_TYPE.put(DIGITAL_CREATION_DATE, TYPE_DATE + "[yyyyMMdd]");
		IPTC_FIELD.add(DIGITAL_CREATION_DATE);
		mhsFieldPrefix.put(DIGITAL_CREATION_DATE, "");
		mhsFieldTag.put(DIGITAL_CREATION_DATE, "");
		mhsFieldAttribute.put(DIGITAL_CREATION_DATE, "");
		
		
		IPTC_REPEATABLE.put(DIGITAL_CREATION_TIME, false);
		IPTC_MIN_LENGTH.put(DIGITAL_CREATION_TIME, 11);
		IPTC_MAX_LENGTH.put(DIGITAL_CREATION_TIME, 11);
		IPTC_TYPE.put(DIGITAL_CREATION_TIME, TYPE_DATE + "[HHmmssZ]");
		IPTC_FIELD.add(DIGITAL_CREATION_TIME);
		mhsFieldPrefix.put(DIGITAL_CREATION_TIME, "");
		mhsFieldTag.put(DIGITAL_CREATION_TIME, "");
		mhsFieldAttribute.put(DIGITAL_CREATION_TIME, "");
		
		
		IPTC_REPEATABLE.put(ORIGINATING_PROGRAM, false);
		IPTC_MIN_LENGTH.put(ORIGINATING_PROGRAM, 0);
		IPTC_MAX_LENGTH.put(ORIGINATING_PROGRAM, 32);
		IPTC_TYPE.put(ORIGINATING_PROGRAM, TYPE_STRING);
		IPTC_FIELD.add(ORIGINATING_PROGRAM);
		mhsFieldPrefix.put(ORIGINATING_PROGRAM, "");
		mhsFieldTag.put(ORIGINATING_PROGRAM, "");
		mhsFieldAttribute.put(ORIGINATING_PROGRAM, "");
		
		
		IPTC_REPEATABLE.put(PROGRAM_VERSION, false);
		IPTC_MIN_LENGTH.put(PROGRAM_VERSION, 0);
		IPTC_MAX_LENGTH.put(PROGRAM_VERSION, 10);
		IPTC_TYPE.put(PROGRAM_VERSION, TYPE_STRING);
		IPTC_FIELD.add(PROGRAM_VERSION);
		mhsFieldPrefix.put(PROGRAM_VERSION, "");
		mhsFieldTag.put(PROGRAM_VERSION, "");
		mhsFieldAttribute.put(PROGRAM_VERSION, "");
		
		
		IPTC_REPEATABLE.put(OBJECT_CYCLE, false);
		IPTC_MIN_LENGTH.put(OBJECT_CYCLE, 1);
		IPTC_MAX_LENGTH.put(OBJECT_CYCLE, 1);
		IPTC_TYPE.put(OBJECT_CYCLE, TYPE_POPUP + "[a,p,b]");
		IPTC_FIELD.add(OBJECT_CYCLE);
		mhsFieldPrefix.put(OBJECT_CYCLE, "");
		mhsFieldTag.put(OBJECT_CYCLE, "");
		mhsFieldAttribute.put(OBJECT_CYCLE, "");
		
		
		IPTC_REPEATABLE.put(BY_LINE, true);
		IPTC_MIN_LENGTH.put(BY_LINE, 0);
		IPTC_MAX_LENGTH.put(BY_LINE, 32);
		IPTC_TYPE.put(BY_LINE, TYPE_STRING);
		IPTC_FIELD.add(BY_LINE);
		mhsFieldPrefix.put(BY_LINE, "dc");
		mhsFieldTag.put(BY_LINE, "creator");
		mhsFieldAttribute.put(BY_LINE, "");
		
		
		IPTC_REPEATABLE.put(BY_LINE_TITLE, true);
		IPTC_MIN_LENGTH.put(BY_LINE_TITLE, 0);
		IPTC_MAX_LENGTH.put(BY_LINE_TITLE, 32);
		IPTC_TYPE.put(BY_LINE_TITLE, TYPE_STRING);
		IPTC_FIELD.add(BY_LINE_TITLE);
		mhsFieldPrefix.put(BY_LINE_TITLE, "photoshop");
		mhsFieldTag.put(BY_LINE_TITLE, "AuthorsPosition");
		mhsFieldAttribute.put(BY_LINE_TITLE, "");
		
		
		IPTC_REPEATABLE.put(CITY, false);
		IPTC_MIN_LENGTH.put(CITY, 0);
		IPTC_MAX_LENGTH.put(CITY, 32);
		IPTC_TYPE.put(CITY, TYPE_STRING);
		IPTC_FIELD.add(CITY);
		mhsFieldPrefix.put(CITY, "photoshop");
		mhsFieldTag.put(CITY, "City");
		mhsFieldAttribute.put(CITY, "");
		
		
		IPTC_REPEATABLE.put(SUBLOCATION, false);
		IPTC_MIN_LENGTH.put(SUBLOCATION, 0);
		IPTC_MAX_LENGTH.put(SUBLOCATION, 32);
		IPTC_TYPE.put(SUBLOCATION, TYPE_STRING);
		IPTC_FIELD.add(SUBLOCATION);
		mhsFieldPrefix.put(SUBLOCATION, "Iptc4xmpCore");
		mhsFieldTag.put(SUBLOCATION, "Location");
		mhsFieldAttribute.put(SUBLOCATION, "");
		
		
		IPTC_REPEATABLE.put(PROVINCE_STATE, false);
		IPTC_MIN_LENGTH.put(PROVINCE_STATE, 0);
		IPTC_MAX_LENGTH.put(PROVINCE_STATE, 32);
		IPTC_TYPE.put(PROVINCE_STATE, TYPE_STRING);
		IPTC_FIELD.add(PROVINCE_STATE);
		mhsFieldPrefix.put(PROVINCE_STATE, "photoshop");
		mhsFieldTag.put(PROVINCE_STATE, "State");
		mhsFieldAttribute.put(PROVINCE_STATE, "");
		
		
		IPTC_REPEATABLE.put(COUNTRY_CODE, false);
		IPTC_MIN_LENGTH.put(COUNTRY_CODE, 3);
		IPTC_MAX_LENGTH.put(COUNTRY_CODE, 3);
		IPTC_TYPE.put(COUNTRY_CODE, TYPE_STRING);
		IPTC_FIELD.add(COUNTRY_CODE);
		mhsFieldPrefix.put(COUNTRY_CODE, "Iptc4xmpCore");
		mhsFieldTag.put(COUNTRY_CODE, "CountryCode");
		mhsFieldAttribute.put(COUNTRY_CODE, "");
		
		
		IPTC_REPEATABLE.put(COUNTRY_NAME, false);
		IPTC_MIN_LENGTH.put(COUNTRY_NAME, 0);
		IPTC_MAX_LENGTH.put(COUNTRY_NAME, 64);
		IPTC_TYPE.put(COUNTRY_NAME, TYPE_STRING);
		IPTC_FIELD.add(COUNTRY_NAME);
		mhsFieldPrefix.put(COUNTRY_NAME, "photoshop");
		mhsFieldTag.put(COUNTRY_NAME, "Country");
		mhsFieldAttribute.put(COUNTRY_NAME, "");
		
		
		IPTC_REPEATABLE.put(ORIGINAL_TRANSMISSION_REFERENCE, false);
		IPTC_MIN_LENGTH.put(ORIGINAL_TRANSMISSION_REFERENCE, 0);
		IPTC_MAX_LENGTH.put(ORIGINAL_TRANSMISSION_REFERENCE, 32);
		IPTC_TYPE.put(ORIGINAL_TRANSMISSION_REFERENCE, TYPE_STRING);
		IPTC_FIELD.add(ORIGINAL_TRANSMISSION_REFERENCE);
		mhsFieldPrefix.put(ORIGINAL_TRANSMISSION_REFERENCE, "photoshop");
		mhsFieldTag.put(ORIGINAL_TRANSMISSION_REFERENCE, "TransmissionReference");
		mhsFieldAttribute.put(ORIGINAL_TRANSMISSION_REFERENCE, "");
		
		
		IPTC_REPEATABLE.put(HEADLINE, false);
		IPTC_MIN_LENGTH.put(HEADLINE, 0);
		IPTC_MAX_LENGTH.put(HEADLINE, 256);
		IPTC_TYPE.put(HEADLINE, TYPE_STRING);
		IPTC_FIELD.add(HEADLINE);
		mhsFieldPrefix.put(HEADLINE, "photoshop");
		mhsFieldTag.put(HEADLINE, "Headline");
		mhsFieldAttribute.put(HEADLINE, "");
		
		
		IPTC_REPEATABLE.put(CREDIT, false);
		IPTC_MIN_LENGTH.put(CREDIT, 0);
		IPTC_MAX_LENGTH.put(CREDIT, 32);
		IPTC_TYPE.put(CREDIT, TYPE_STRING);
		IPTC_FIELD.add(CREDIT);
		mhsFieldPrefix.put(CREDIT, "photoshop");
		mhsFieldTag.put(CREDIT, "Credit");
		mhsFieldAttribute.put(CREDIT, "");
		
		
		IPTC_REPEATABLE.put(SOURCE, false);
		IPTC_MIN_LENGTH.put(SOURCE, 0);
		IPTC_MAX_LENGTH.put(SOURCE, 32);
		IPTC_TYPE.put(SOURCE, TYPE_STRING);
		IPTC_FIELD.add(SOURCE);
		mhsFieldPrefix.put(SOURCE, "photoshop");
		mhsFieldTag.put(SOURCE, "Source");
		mhsFieldAttribute.put(SOURCE, "");
		
		
		IPTC_REPEATABLE.put(COPYRIGHT_NOTICE, false);
		IPTC_MIN_LENGTH.put(COPYRIGHT_NOTICE, 0);
		IPTC_MAX_LENGTH.put(COPYRIGHT_NOTICE, 128);
		IPTC_TYPE.put(COPYRIGHT_NOTICE, TYPE_STRING);
		IPTC_FIELD.add(COPYRIGHT_NOTICE);
		mhsFieldPrefix.put(COPYRIGHT_NOTICE, "dc");
		mhsFieldTag.put(COPYRIGHT_NOTICE, "rights");
		mhsFieldAttribute.put(COPYRIGHT_NOTICE, "");
		
		
		IPTC_REPEATABLE.put(CONTACT, true);
		IPTC_MIN_LENGTH.put(CONTACT, 0);
		IPTC_MAX_LENGTH.put(CONTACT, 128);
		IPTC_TYPE.put(CONTACT, TYPE_STRING);
		IPTC_FIELD.add(CONTACT);
		mhsFieldPrefix.put(CONTACT, "");
		mhsFieldTag.put(CONTACT, "");
		mhsFieldAttribute.put(CONTACT, "");
		
		
		// CAPTION_ABSTRACT is the only dataset typed as TYPE_TEXT, and it has the largest maximum
		// length in the table, 2000.
		IPTC_REPEATABLE.put(CAPTION_ABSTRACT, false);
		IPTC_MIN_LENGTH.put(CAPTION_ABSTRACT, 0);
		IPTC_MAX_LENGTH.put(CAPTION_ABSTRACT, 2000);
		IPTC_TYPE.put(CAPTION_ABSTRACT, TYPE_TEXT);
		IPTC_FIELD.add(CAPTION_ABSTRACT);
		mhsFieldPrefix.put(CAPTION_ABSTRACT, "dc");
		mhsFieldTag.put(CAPTION_ABSTRACT, "description");
		mhsFieldAttribute.put(CAPTION_ABSTRACT, "");
		
		
		IPTC_REPEATABLE.put(WRITER_EDITOR, true);
		IPTC_MIN_LENGTH.put(WRITER_EDITOR, 0);
		IPTC_MAX_LENGTH.put(WRITER_EDITOR, 32);
		IPTC_TYPE.put(WRITER_EDITOR, TYPE_STRING);
		IPTC_FIELD.add(WRITER_EDITOR);
		mhsFieldPrefix.put(WRITER_EDITOR, "photoshop");
		mhsFieldTag.put(WRITER_EDITOR, "CaptionWriter");
		mhsFieldAttribute.put(WRITER_EDITOR, "");
		
		
		IPTC_REPEATABLE.put(IMAGE_ORIENTATION, false);
		IPTC_MIN_LENGTH.put(IMAGE_ORIENTATION, 1);
		IPTC_MAX_LENGTH.put(IMAGE_ORIENTATION, 1);
		IPTC_TYPE.put(IMAGE_ORIENTATION, TYPE_POPUP + "[P,L,S]");
		IPTC_FIELD.add(IMAGE_ORIENTATION);
		mhsFieldPrefix.put(IMAGE_ORIENTATION, "");
		mhsFieldTag.put(IMAGE_ORIENTATION, "");
		mhsFieldAttribute.put(IMAGE_ORIENTATION, "");
		
		
		IPTC_REPEATABLE.put(LANGUAGE_IDENTIFIER, false);
		IPTC_MIN_LENGTH.put(LANGUAGE_IDENTIFIER, 3);
		IPTC_MAX_LENGTH.put(LANGUAGE_IDENTIFIER, 3);
		IPTC_TYPE.put(LANGUAGE_IDENTIFIER, TYPE_STRING);
		IPTC_FIELD.add(LANGUAGE_IDENTIFIER);
		mhsFieldPrefix.put(LANGUAGE_IDENTIFIER, "");
		mhsFieldTag.put(LANGUAGE_IDENTIFIER, "");
		mhsFieldAttribute.put(LANGUAGE_IDENTIFIER, "");
		
	}

	/**
	 * @uml.property  name="mhsCustomField"
	 */
	private static Map<String, CustomIPTC> mhsCustomField;
	
	// all list just get built once....
	/** @uml.property  name="mlstAll" multiplicity="(0 -1)" dimension="1" */
	private static List<IPTCModel> mlstAll;
	
	/** @uml.property  name="mlstDefault" multiplicity="(0 -1)" dimension="1" */
	private static List<IPTCModel> mlstDefault;
	
	/** @uml.property  name="mlstCustom" multiplicity="(0 -1)" dimension="1" */
	private static List<IPTCModel> mlstCustom;

	/**
	 * get IPTC list (all fields)
	 */
	public static List<IPTCModel> allIPTCFields() {
		// The defaults followed by the custom fields registered now, by field number. The same list
		// instance is returned on every call.
		if (mlstAll == null) {
			// The list is created once and then refilled on each call, so a caller that kept an
			// earlier result sees it rebuilt.
			mlstAll = new ArrayList<IPTCModel>();
		}
		// The clear is needed because the same instance is reused; without it, every call would
		// append the defaults and custom fields again.
		mlstAll.clear();
		mlstAll.addAll(defaultIPTCFields());
		if (mhsCustomField != null) {
			// Registry values come out of a HashMap in no fixed order, so they are sorted here.
			// The sort uses the int field number rather than the string key, so field 20 comes
			// before field 100, where a string sort on "100" and "20" would reverse them.
			mhsCustomField.values().stream().sorted(Comparator.comparingInt(CustomIPTC::getField)).forEach(c -> {
				IPTCModel fld = new IPTCModel();
				fld.setCustom(true);
				fld.setField(c.getField());
				fld.setMaxSize(c.getMaxSize());
				fld.setName(c.getName());
				// Custom fields copy their repeat count as given, while defaults use
				// Integer.MAX_VALUE or 0. No minimum size is set for custom fields.
				fld.setRepeatCount(c.getRepeat());
				mlstAll.add(fld);
			});
		}
		
		return mlstAll;
	}
	

	
	/**
	 * Currently does nothing.
	 */
	public static void clearIPTCNU (JpegReader jfile, PrintStream ioOut) throws IOException {
	}
	
	/**
	 * Each release step sits in its own try block, so a failure in one still lets the later ones
	 * run. The order is: the image file's input, the image file, the image reader, and last the
	 * parameter block. Exceptions are dropped, so a caller never sees a close failure. When opts
	 * is null, as readIPTC passes it, only the parameter block is closed.
	 */
	public static void close(IOParameterBlock iopb, ImageProcOptions opts) {
		try {
			if (opts != null && opts.getImageFile() != null) {
				if (opts.getImageFile().getInput() != null) {
					opts.getImageFile().getInput().close();
				}
			}
		} catch (Exception e) {
			
		}
		try {
			// JPEG file ref
			if (opts != null && opts.getImageFile() != null) {
				opts.getImageFile().close();
			}
		} catch (Exception e) {
			
		}
		try {
			// JPEG reader ref
			if (opts != null && opts.getImageReader() != null) {
				opts.getImageReader().close();
			}
		} catch (Exception e) {
			
		}
		try {
			// input file stream ref
			IOUtils.closeStream(iopb);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * get IPTC list (default, predefined)
	 */
	public static List<IPTCModel> defaultIPTCFields() {
		// The list is built only on the first call. Entries added to IPTC_FIELD or the length maps
		// after that first call are not reflected in it.
		if (mlstDefault == null) {
			mlstDefault = new ArrayList<IPTCModel>();
			
			IPTCModel fld = null;
			int iField = 0;
			for (Iterator<Integer> itr = IPTC_FIELD.iterator(); itr.hasNext(); ) {
				iField = itr.next();
				
				fld = new IPTCModel();
				fld.setCustom(false);
				fld.setField(iField);
				fld.setMaxSize(IPTC_MAX_LENGTH.get(iField));
				fld.setMinSize(IPTC_MIN_LENGTH.get(iField));
				// The name is built from the decimal dataset number. For example, KEYWORDS is
				// 0x19, which gives "IPTC_25".
				fld.setName("IPTC_" + iField);
				// Repeatable datasets get Integer.MAX_VALUE as the repeat count and the others get
				// 0. A field listed in IPTC_FIELD without an IPTC_REPEATABLE entry would fail here
				// when the null is unboxed.
				fld.setRepeatCount(IPTC_REPEATABLE.get(iField) ? Integer.MAX_VALUE : 0);
				
				mlstDefault.add(fld);
			}
			
			fld = null;
		}
		
		return mlstDefault;
	}
	
	/**
	 * get registered IPTC custom field by field number, or null
	 */
	public static final CustomIPTC getCustomEntryField(int iField) {
		// Registry keys are the decimal string of the field number, the same form
		// registerCustomField and unregister use. For example, field 200 is stored under "200".
		if (mhsCustomField != null && mhsCustomField.containsKey("" + iField)) {
			return mhsCustomField.get("" + iField);
		}
		
		return null;
	}
	
	public static final boolean isCustomField(int iField) {
		// The entry meta is looked up in the application record only. The field counts as custom
		// if the library flags it custom, names it "unknown", or gives it the custom meta type.
		IptcEntryMetaI meta = IPTC.getEntryMeta(IPTC_Record.APPLICATION, iField);
		if (meta.isCustom() || "unknown".equals(meta.getName()) || meta.getType() == IPTC.MetaType.TYPE_CUSTOM) {
			return true;
		}		
		
		return false;
	}
	
	public static Map<Integer, String> readEXIF(IFileItem fileSource, TemporaryLogger logger) throws IOException {
		IOParameterBlock iopb = null;
		ImageProcOptions opts = null;
		JpegFile jfile = null;
		JpegMetadataReader jmr = null;		
		ExifApp1 exifApp = null;
		EXIF exif = null;
		ImageFileDirectory[] dirs = null;
		Map<Integer, String> mapOut = new HashMap<Integer, String>();
	    
		try {
			// The file is opened through the item's local file. Everything opened from here on is
			// released by close in the finally block, including on the early return for non-JPEG
			// input.
			iopb = new IOParameterBlock(fileSource.getLocalFile());
			opts = new ImageProcOptions(iopb);
			if (opts.getImageFile() instanceof JpegFile) {
				jfile = (JpegFile) opts.getImageFile();
			} else {
				// A non-JPEG image yields an empty map rather than an error.
				return mapOut;
			}
			
			jmr = jfile.jmr;
	        // Only the EXIF APP1 marker at index 0 is read. If there is none, the map comes back
	        // empty.
	        exifApp = (ExifApp1) jmr.getMarker(ExifApp1.NAME, 0);
	        
	        if (exifApp != null) {
		        exif = exifApp.getExif();
		        // Only the EXIF sub-directory is collected, so the directory array holds that
		        // single entry.
		        dirs = new ImageFileDirectory[1];
		        dirs[0] = exif.getExifIfd();
		        
		        int iLim = dirs == null ? 0 : dirs.length;
		        for (int i = 0; i < iLim; i++) {
		        	int iLim2 = dirs[i].get.entryCount();
		        	for (int e = 0; e < iLim2; e++) {
		        		// Keys are the raw EXIF tag numbers. If a tag repeats within the
		        		// directory, the later entry's value replaces the earlier one.
		        		int iField = dirs[i].get.entryAt(e).tag;
		        		
		        		mapOut.put(iField, dirs[i].get.entryAt(e).getValuesAsString(Integer.MAX_VALUE));
		        	}
		        }
	        }
		} finally {
			try {
				// Any error from close is dropped, so it cannot replace an exception already
				// thrown by the read above.
				FTIPTCManager.close(iopb, opts);
			} catch (Throwable e) {
				// ignore exception
			}
		}

		jfile = null;
		exifApp = null;
		exif = null;
		dirs = null;
		
		return mapOut;		
	}
	
	/**
	 * read the IPTC application record fields; repeated fields are joined with ", "
	 */
	public static Map<Integer, String> readIPTC(IFileItem fileSource) throws IOException {
		
		// Both checks run before any file handle is opened, so these failures need no cleanup.
		if (fileSource == null) {
			throw new IOException("No file to read IPTC data from");
		} else if (!fileSource.canRead()) {
			throw new IOException("No permission to read file: " + fileSource.getFilePath());
		}
		
		IOParameterBlock tmpIopb = null;
		IPTCEntryCollection tmpIptcCol = null;		
		IptcEntryMetaI tmpIptcFieldMeta = null;
		IPTCEntry[][] tmpIptcRAR = null;
		Map<Integer, String> mapOut = new HashMap<Integer, String>();

	    int iLim;
	    int iField;
		IPTC iptc = new IPTC();
		
		try {
			tmpIopb = new IOParameterBlock(fileSource.getLocalFile());
			tmpIptcCol = iptc.getIPTC(tmpIopb);
			// The library may return no collection; the null checks here and in the loops below
			// then produce an empty map instead of failing.
			tmpIptcRAR = tmpIptcCol == null ? null : tmpIptcCol.getEntries(IPTC_Record.APPLICATION);
		    
		    // Text is UTF-8 when the envelope record's coded character set (1:90) is ESC % G, and
		    // ISO-8859-1 otherwise.
		    Charset cs = StandardCharsets.ISO_8859_1;
		    // Every envelope group is scanned, and any matching group switches the charset. Only
		    // the first entry of each group is examined, so each group is expected to be
		    // non-empty.
		    for (IPTCEntry[] rgEnv : tmpIptcCol == null ? new IPTCEntry[0][] : tmpIptcCol.getEntries(IPTC_Record.ENVELOPE)) {
		    	if (rgEnv[0].getEntryMeta().getDataset() == 90 && Arrays.equals(rgEnv[0].getData(), new byte[]{0x1B, '%', 'G'})) {
		    		cs = StandardCharsets.UTF_8;
		    	}
		    }
		    // Entries arrive grouped as an array of arrays; both levels are walked in order, and
		    // that order decides how repeated values are joined.
		    iLim = tmpIptcRAR == null ? 0 : tmpIptcRAR.length;
		    for (int x = 0; x < iLim; x++) {
		    	for (int i = 0; i < tmpIptcRAR[x].length; i++) {
			    	tmpIptcFieldMeta = tmpIptcRAR[x][i].getEntryMeta();
			    	// The map key is the dataset number alone. The record number is not part of
			    	// it, because only the application record is read here.
			    	iField = tmpIptcFieldMeta.getDataset();
				
			    	if (mapOut.containsKey(iField)) {
			    		// Repeated datasets are joined in read order. For example, two Keywords
			    		// entries "sea" and "sun" give "sea, sun". The bytes are decoded with the
			    		// record's charset.
			    		mapOut.put(iField, mapOut.get(iField) + ", " + new String(tmpIptcRAR[x][i].getData(), cs));
			    	} else {
			    		// The first occurrence of a dataset is stored as is; the branch above
			    		// appends the later ones.
			    		mapOut.put(iField, new String(tmpIptcRAR[x][i].getData(), cs));
			    	}
		    	}
		    }
		} finally {
			try {
				// Passing null options means only the parameter block is released.
				FTIPTCManager.close(tmpIopb, null);
			} catch (Exception e) {
			}
		}
		
		tmpIopb = null;
		tmpIptcCol = null;
		tmpIptcFieldMeta = null;
		tmpIptcRAR = null;
		iLim = 0;
		iField = 0;
		iptc = null;
		
		return mapOut;		
	}


	/**
	 * 
	 * register new custom IPTC field, replacing any field registered under the same number
	 * 
	 * @param iField
	 * @param fstrName
	 * @param flMaxSize
	 * @param fiRepeat
	 * @return the registered field, or null if its entry meta could not be created
	 */
	public static final CustomIPTC registerCustomField(int iField, String fstrName, long flMaxSize, int fiRepeat) {
		CustomIPTC custom = null;
		
		if (mhsCustomField == null) {
			mhsCustomField = new HashMap<String, CustomIPTC>();
		}
		
		// An existing registration under the same number is unregistered first, so the old
		// CustomIPTC's own unregister step runs before it is replaced.
		if (mhsCustomField.get("" + iField) != null) {
			unregister(iField);
		}
		
		// The true flag goes to the CustomEntryMeta constructor, and the four values are also kept
		// so allIPTCFields can read them back.
		custom = new CustomIPTC(true, iField, fstrName, flMaxSize, fiRepeat);
		// The entry is stored under the decimal string key that getCustomEntryField and unregister
		// look up.
		mhsCustomField.put("" + iField, custom);
		try {
			// Any exception from creating the entry meta is swallowed. The caller learns of the
			// failure only through the null return.
			custom.createCustomIPTCEntyMeta(IPTC_Record.APPLICATION, iField, fstrName, flMaxSize, fiRepeat);
		} catch (Exception e) {
			//ignore
			custom = null;
		}
		
		return custom;
	}
	
	/**
	 * The registry map is created by registerCustomField, so this method relies on at least one
	 * earlier registration having happened.
	 */
	public static final void unregister(int iField) {
		CustomIPTC custom = null;
		
		if (mhsCustomField.get("" + iField) != null) {
			custom = mhsCustomField.get("" + iField);
			// The library-side unregister runs before the map entry is removed, while the object
			// can still be reached from the registry.
			custom.unregister();
			
			mhsCustomField.remove("" + iField);
		}
		
		custom = null;
	}
	

	
	/**
	 * Extends the library's CustomEntryMeta and keeps the field number, name, maximum size and
	 * repeat count. allIPTCFields sorts and copies these values into IPTCModel objects.
	 */
	public static class CustomIPTC extends CustomEntryMeta {
		private int miField;
		private String mstrName;
		private long mlMaxSize;
		private int miRepeat;

		public CustomIPTC(final boolean fRegister, int piTag,
				final String strName, final long plMaxSize, final int piRepeat) {
			
			// The register flag is passed to the superclass constructor unchanged;
			// registerCustomField always passes true.
			super(fRegister);
			
			miField = piTag;
			mstrName = strName;
			mlMaxSize = plMaxSize;
			miRepeat = piRepeat; 
		}
		
		public int getField() {
			return miField;
		}
		
		public String getName() { 
			return mstrName; 
		}
		
		/**
		 * The maximum size is a long, as registerCustomField receives it, and it is handed to
		 * IPTCModel.setMaxSize in allIPTCFields.
		 */
		public long getMaxSize() { 
			return mlMaxSize; 
		}
		
		/**
		 * This repeat count is copied as is into the model's repeat count, unlike defaults, which
		 * use Integer.MAX_VALUE or 0.
		 */
		public int getRepeat() {
			return miRepeat; 
		}
	}

}
