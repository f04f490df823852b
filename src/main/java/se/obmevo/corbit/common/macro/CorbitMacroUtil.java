/*
 * Parses template text that mixes literal text with %NAME% and %NAME[...]% macros into a
 * MacroContainer, then renders it against a file, FTP file, email or metadata context. Parsing
 * walks the text character by character and uses getMacroStartState to decide whether a '%' opens
 * a known macro. It recurses into bracketed parameters and creates a new instance of the matching
 * registry prototype for each occurrence. The registry is the default macro list followed by the
 * file path macros, which also need an index and a root file. The render methods set context on
 * every part of the container before calling its render.
 */
package se.obmevo.corbit.common.macro;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.macro.impl.MacroACTION_NAME;
import se.obmevo.corbit.common.macro.impl.MacroAPP;
import se.obmevo.corbit.common.macro.impl.MacroASSET;
import se.obmevo.corbit.common.macro.impl.MacroASSET_CATALOG_ID;
import se.obmevo.corbit.common.macro.impl.MacroASSET_ID;
import se.obmevo.corbit.common.macro.impl.MacroASSET_LIST;
import se.obmevo.corbit.common.macro.impl.MacroASSET_XML;
import se.obmevo.corbit.common.macro.impl.MacroBASE64;
import se.obmevo.corbit.common.macro.impl.MacroBASE64_DECODE;
import se.obmevo.corbit.common.macro.impl.MacroBASE64_FROM_FILE;
import se.obmevo.corbit.common.macro.impl.MacroBUCKET;
import se.obmevo.corbit.common.macro.impl.MacroBUCKET_FILE_COUNT;
import se.obmevo.corbit.common.macro.impl.MacroBUCKET_FILE_NAME_LIST;
import se.obmevo.corbit.common.macro.impl.MacroBUCKET_LIST;
import se.obmevo.corbit.common.macro.impl.MacroBUCKET_LIST_REMOVE_DUPLICATES;
import se.obmevo.corbit.common.macro.impl.MacroCASE;
import se.obmevo.corbit.common.macro.impl.MacroCHAR;
import se.obmevo.corbit.common.macro.impl.MacroCLIPPING_PATH_LIST;
import se.obmevo.corbit.common.macro.impl.MacroCSV_PARSE_COLS;
import se.obmevo.corbit.common.macro.impl.MacroCSV_PARSE_ROWS;
import se.obmevo.corbit.common.macro.impl.MacroD;
import se.obmevo.corbit.common.macro.impl.MacroDATE_CHANGE;
import se.obmevo.corbit.common.macro.impl.MacroDATE_COMPARE;
import se.obmevo.corbit.common.macro.impl.MacroDUPLICATE_FILE_EXTRA;
import se.obmevo.corbit.common.macro.impl.MacroE;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_BODY;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_RECEIVED;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_SENDER_ADDRESS;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_SENDER_NAME;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_SENT;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_SUBJECT;
import se.obmevo.corbit.common.macro.impl.MacroEMAIL_TO;
import se.obmevo.corbit.common.macro.impl.MacroEXIF;
import se.obmevo.corbit.common.macro.impl.MacroEscapedChar;
import se.obmevo.corbit.common.macro.impl.MacroF;
import se.obmevo.corbit.common.macro.impl.MacroFILE_CONTENT;
import se.obmevo.corbit.common.macro.impl.MacroFILE_DIMENSION;
import se.obmevo.corbit.common.macro.impl.MacroFILE_DIMENSION_H;
import se.obmevo.corbit.common.macro.impl.MacroFILE_DIMENSION_W;
import se.obmevo.corbit.common.macro.impl.MacroFILE_EXISTS;
import se.obmevo.corbit.common.macro.impl.MacroFILE_PAGE_COUNT;
import se.obmevo.corbit.common.macro.impl.MacroFILE_PARENT_PATH;
import se.obmevo.corbit.common.macro.impl.MacroFILE_PATH;
import se.obmevo.corbit.common.macro.impl.MacroFILL;
import se.obmevo.corbit.common.macro.impl.MacroFOLDER_FILE_COUNT;
import se.obmevo.corbit.common.macro.impl.MacroFOLDER_SIZE;
import se.obmevo.corbit.common.macro.impl.MacroFORMAT_DATE;
import se.obmevo.corbit.common.macro.impl.MacroFOR_EACH_IN_LIST;
import se.obmevo.corbit.common.macro.impl.MacroFREE_INDEX;
import se.obmevo.corbit.common.macro.impl.MacroHTML_ENCODE;
import se.obmevo.corbit.common.macro.impl.MacroIMAGE_HEIGHT;
import se.obmevo.corbit.common.macro.impl.MacroIMAGE_WIDTH;
import se.obmevo.corbit.common.macro.impl.MacroINDEX;
import se.obmevo.corbit.common.macro.impl.MacroINDEX_OF;
import se.obmevo.corbit.common.macro.impl.MacroIPTC;
import se.obmevo.corbit.common.macro.impl.MacroJSON;
import se.obmevo.corbit.common.macro.impl.MacroLAST_INDEX_OF;
import se.obmevo.corbit.common.macro.impl.MacroLENGTH;
import se.obmevo.corbit.common.macro.impl.MacroLOWER;
import se.obmevo.corbit.common.macro.impl.MacroMATH;
import se.obmevo.corbit.common.macro.impl.MacroMETA;
import se.obmevo.corbit.common.macro.impl.MacroMOD;
import se.obmevo.corbit.common.macro.impl.MacroMOD_TIME;
import se.obmevo.corbit.common.macro.impl.MacroMP3_ALBUM;
import se.obmevo.corbit.common.macro.impl.MacroMP3_ARTIST;
import se.obmevo.corbit.common.macro.impl.MacroMP3_COMMENT;
import se.obmevo.corbit.common.macro.impl.MacroMP3_GENRE;
import se.obmevo.corbit.common.macro.impl.MacroMP3_TITLE;
import se.obmevo.corbit.common.macro.impl.MacroMP3_TRACK;
import se.obmevo.corbit.common.macro.impl.MacroMP3_TRACKCOUNT;
import se.obmevo.corbit.common.macro.impl.MacroMP3_YEAR;
import se.obmevo.corbit.common.macro.impl.MacroNR;
import se.obmevo.corbit.common.macro.impl.MacroPF;
import se.obmevo.corbit.common.macro.impl.MacroREMOVE_BOM;
import se.obmevo.corbit.common.macro.impl.MacroREPLACE_ALL;
import se.obmevo.corbit.common.macro.impl.MacroSEPARATE;
import se.obmevo.corbit.common.macro.impl.MacroSEPARATE_BY_ROW;
import se.obmevo.corbit.common.macro.impl.MacroSEPCOLNUM;
import se.obmevo.corbit.common.macro.impl.MacroSEPHEADER;
import se.obmevo.corbit.common.macro.impl.MacroSEPROWNUM;
import se.obmevo.corbit.common.macro.impl.MacroSEPROWVALUE_BY_COL;
import se.obmevo.corbit.common.macro.impl.MacroSEPROWVALUE_BY_HEADER;
import se.obmevo.corbit.common.macro.impl.MacroSEPVALUE;
import se.obmevo.corbit.common.macro.impl.MacroSET_BUCKET;
import se.obmevo.corbit.common.macro.impl.MacroSFN;
import se.obmevo.corbit.common.macro.impl.MacroSFN2;
import se.obmevo.corbit.common.macro.impl.MacroSOURCE_FILE_EXISTS;
import se.obmevo.corbit.common.macro.impl.MacroSOURCE_FOLDER_FILE_COUNT;
import se.obmevo.corbit.common.macro.impl.MacroSOURCE_NAME;
import se.obmevo.corbit.common.macro.impl.MacroSTRIP;
import se.obmevo.corbit.common.macro.impl.MacroSUBSTRING;
import se.obmevo.corbit.common.macro.impl.MacroSXML;
import se.obmevo.corbit.common.macro.impl.MacroSYSTEM_BUCKET;
import se.obmevo.corbit.common.macro.impl.MacroTRIM;
import se.obmevo.corbit.common.macro.impl.MacroText;
import se.obmevo.corbit.common.macro.impl.MacroUPPER;
import se.obmevo.corbit.common.macro.impl.MacroURL_ENCODE;
import se.obmevo.corbit.common.macro.impl.MacroUUID;
import se.obmevo.corbit.common.macro.impl.MacroWORKFLOW_BUCKET;
import se.obmevo.corbit.common.macro.impl.MacroWORKFLOW_NAME;
import se.obmevo.corbit.common.macro.impl.MacroXMP;
import se.obmevo.corbit.common.macro.impl.MacroXPATH;
import se.obmevo.corbit.common.macro.impl.MacroXPATHEL;
import se.obmevo.corbit.common.macro.impl.MacroXPATHLIST;
import se.obmevo.corbit.common.macro.impl.MacroXPATHLISTEL;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroUtil;
import se.obmevo.macro.impl.MacroReplacement;
import se.obmevo.util.LogUtil;

public class CorbitMacroUtil {
	
	/**
	 * Built on the first call to getMacroHelperListFull and returned as is, so every caller shares
	 * this one list instance.
	 */
	private static transient List<IMacro> mlstMacroHelperFull = null;
	/**
	 * The default list followed by the file path list, built once by getFullMacroList; detection
	 * and lookup search it from front to back and stop at the first match.
	 */
	private static transient List<ACorbitMacro> mlstMacroAll = null;
	/**
	 * Prototype instances of the general macros; parseMacroText never hands these out but builds a
	 * new instance of the matched class for each occurrence.
	 */
	private static transient List<ACorbitMacro> mlstMacro = null;
	/**
	 * Prototypes of the macros that renderFilePathMacro also gives an index, free index, root
	 * file, container and position.
	 */
	private static transient List<AFilePathMacro> mlstFileMacro = null;
	
	/**
	 * Check the position of the first macro in a string
	 * @param strText
	 * @return integer position of macro or -1 if no macro found
	 */
	public static int findFirstMacro(String strText) {
	    int iFormatLoc = 0;
	    int iMacroStart = 0;
	    if(strText == null)
	    	return -1;
	    int iM = strText.length();
	    
	    // Scans left to right, and a '%' not followed by a known name, ',' or '%' counts as plain
	    // text; in "50% off" the '%' at index 2 is passed over and the result is -1.
	    while(iFormatLoc < iM) {
		    if(strText.charAt(iFormatLoc)=='%') {		    
		        iMacroStart = iFormatLoc+1;		        
		        
		        //Get the macro state (no parameter or parameters)
		        int iMacroType = getMacroStartState(strText, iMacroStart, getFullMacroList());
	
		        if(iM > iFormatLoc+1 && iMacroType != -1) {
					// %% and %, are escapes, and their position counts as a macro start without
					// any search for a closing delimiter; "ab%%" returns 2.
					if(strText.charAt(iFormatLoc+1) == '%') {
						return iFormatLoc;
					}
					else if(strText.charAt(iFormatLoc+1) == ',') {
						return iFormatLoc;
					}
		        
			        // A plain macro ends at the next '%' and a parameterised one at the first "]%"
			        // after the name; nesting is not considered here, only that some terminator
			        // exists.
			        int iMacroEnd = iMacroType==1?strText.indexOf("%", iMacroStart):strText.indexOf("]%", iMacroStart);	
			        // An unterminated macro ends the search at once, even if a later '%' would
			        // start a complete macro, which agrees with parseMacroText keeping the rest of
			        // such a text as literal.
			        if(iMacroEnd == -1)  {
			        	return -1;
			        }
			        //Found a possible macro
			        return iFormatLoc;
		        }
		        iFormatLoc = iFormatLoc + 1;
		        continue;		        
			}
		    iFormatLoc = iFormatLoc + 1;
	    }	    
	    return -1;
    }
	
	/**
	 * Flushes the buffered literal text as a MacroText part before appending the macro, so parts
	 * keep their source order; the buffer is always cleared, and with a null macro the call only
	 * flushes.
	 */
	private static void addPart(MacroContainer mc, StringBuffer strText, ACorbitMacro macro) {
		if(strText.length() > 0) {
			final MacroText cmsMacroText =  (MacroText)new MacroText().setText(strText.toString());
			mc.addPart(cmsMacroText);
		}
		strText.setLength(0);			
		if(macro != null)
			mc.addPart(macro);
	}

	/**
	 * Lazily fills mlstMacro with one prototype of each general macro. Detection compares the name
	 * followed by '%' or '[', so a name that is a prefix of another, such as FILE_DIMENSION and
	 * FILE_DIMENSION_W, does not shadow it.
	 */
	private static List<ACorbitMacro> getDefaultMacroList() {
		if(mlstMacro == null) {
			mlstMacro = new ArrayList<ACorbitMacro>();
			mlstMacro.add(new MacroACTION_NAME());
			mlstMacro.add(new MacroAPP());
			mlstMacro.add(new MacroASSET());
			mlstMacro.add(new MacroASSET_CATALOG_ID());
			mlstMacro.add(new MacroASSET_ID());
			mlstMacro.add(new MacroASSET_LIST());
			mlstMacro.add(new MacroASSET_XML());
			mlstMacro.add(new MacroBASE64());
			mlstMacro.add(new MacroBASE64_DECODE());
			mlstMacro.add(new MacroBASE64_FROM_FILE());
			mlstMacro.add(new MacroBUCKET());
			mlstMacro.add(new MacroBUCKET_FILE_COUNT());
			mlstMacro.add(new MacroBUCKET_FILE_NAME_LIST());
			mlstMacro.add(new MacroBUCKET_LIST());
			mlstMacro.add(new MacroBUCKET_LIST_REMOVE_DUPLICATES());
			mlstMacro.add(new MacroCASE());
			mlstMacro.add(new MacroCHAR());
			mlstMacro.add(new MacroCLIPPING_PATH_LIST());
			mlstMacro.add(new MacroCSV_PARSE_COLS());
			mlstMacro.add(new MacroCSV_PARSE_ROWS());
			mlstMacro.add(new MacroD());
			mlstMacro.add(new MacroDATE_CHANGE());
			mlstMacro.add(new MacroDATE_COMPARE());
			mlstMacro.add(new MacroE());			
			mlstMacro.add(new MacroEMAIL_BODY());
			mlstMacro.add(new MacroEMAIL_RECEIVED());
			mlstMacro.add(new MacroEMAIL_SENDER_ADDRESS());
			mlstMacro.add(new MacroEMAIL_SENDER_NAME());
			mlstMacro.add(new MacroEMAIL_SENT());
			mlstMacro.add(new MacroEMAIL_SUBJECT());
			mlstMacro.add(new MacroEMAIL_TO());
			mlstMacro.add(new MacroEXIF());
			mlstMacro.add(new MacroF());			
			mlstMacro.add(new MacroFILE_CONTENT());
			mlstMacro.add(new MacroFILE_DIMENSION_W());
			mlstMacro.add(new MacroFILE_DIMENSION());
			mlstMacro.add(new MacroFILE_DIMENSION_H());			
			mlstMacro.add(new MacroFILE_EXISTS());
			mlstMacro.add(new MacroFILE_PAGE_COUNT());
			mlstMacro.add(new MacroFILE_PARENT_PATH());
			mlstMacro.add(new MacroFILE_PATH());
			mlstMacro.add(new MacroFILL());
			mlstMacro.add(new MacroFOLDER_FILE_COUNT());
			mlstMacro.add(new MacroFOLDER_SIZE());
			mlstMacro.add(new MacroFOR_EACH_IN_LIST());
			mlstMacro.add(new MacroFORMAT_DATE());
			mlstMacro.add(new MacroHTML_ENCODE());
			mlstMacro.add(new MacroIMAGE_HEIGHT());
			mlstMacro.add(new MacroIMAGE_WIDTH());
			mlstMacro.add(new MacroINDEX_OF());
			mlstMacro.add(new MacroIPTC());
			mlstMacro.add(new MacroJSON());
			mlstMacro.add(new MacroLAST_INDEX_OF());
			mlstMacro.add(new MacroLENGTH());
			mlstMacro.add(new MacroLOWER());
			mlstMacro.add(new MacroMATH());
			mlstMacro.add(new MacroMETA());
			mlstMacro.add(new MacroMOD());
			mlstMacro.add(new MacroMOD_TIME());
			mlstMacro.add(new MacroMP3_ALBUM());
			mlstMacro.add(new MacroMP3_ARTIST());
			mlstMacro.add(new MacroMP3_COMMENT());
			mlstMacro.add(new MacroMP3_GENRE());
			mlstMacro.add(new MacroMP3_TITLE());
			mlstMacro.add(new MacroMP3_TRACK());
			mlstMacro.add(new MacroMP3_TRACKCOUNT());
			mlstMacro.add(new MacroMP3_YEAR());
			mlstMacro.add(new MacroNR());
			mlstMacro.add(new MacroPF());
			mlstMacro.add(new MacroREMOVE_BOM());
			mlstMacro.add(new MacroREPLACE_ALL());	
			mlstMacro.add(new MacroSEPARATE());			
			mlstMacro.add(new MacroSEPARATE_BY_ROW());
			mlstMacro.add(new MacroSEPCOLNUM());
			mlstMacro.add(new MacroSEPHEADER());
			mlstMacro.add(new MacroSEPROWNUM());
			mlstMacro.add(new MacroSEPROWVALUE_BY_COL());
			mlstMacro.add(new MacroSEPROWVALUE_BY_HEADER());
			mlstMacro.add(new MacroSEPVALUE());
			mlstMacro.add(new MacroSET_BUCKET());
			mlstMacro.add(new MacroSFN());
			mlstMacro.add(new MacroSFN2());
			mlstMacro.add(new MacroSOURCE_FILE_EXISTS());
			mlstMacro.add(new MacroSOURCE_FOLDER_FILE_COUNT());
			mlstMacro.add(new MacroSOURCE_NAME());
			mlstMacro.add(new MacroSTRIP());			
			mlstMacro.add(new MacroSUBSTRING());
			mlstMacro.add(new MacroSXML());
			mlstMacro.add(new MacroSYSTEM_BUCKET());
			mlstMacro.add(new MacroTRIM());
			mlstMacro.add(new MacroUPPER());
			mlstMacro.add(new MacroURL_ENCODE());
			mlstMacro.add(new MacroUUID());
			mlstMacro.add(new MacroWORKFLOW_BUCKET());
			mlstMacro.add(new MacroWORKFLOW_NAME());
			mlstMacro.add(new MacroXMP());
			mlstMacro.add(new MacroXPATH());
			mlstMacro.add(new MacroXPATHEL());
			mlstMacro.add(new MacroXPATHLIST());
			mlstMacro.add(new MacroXPATHLISTEL());				
		}
		
		return mlstMacro;
	}
	
	/**
	 * Lazily builds the AFilePathMacro prototypes, whose instances renderFilePathMacro configures
	 * beyond the shared context.
	 */
	private static List<AFilePathMacro> getFileMacroList() {
		if(mlstFileMacro == null) {
			mlstFileMacro = new ArrayList<AFilePathMacro>();
			//Extended macro
			mlstFileMacro.add(new MacroDUPLICATE_FILE_EXTRA());
			mlstFileMacro.add(new MacroFREE_INDEX());
			mlstFileMacro.add(new MacroINDEX());
		}
		
		return mlstFileMacro;
	}
	
	/**
	 * Default macros come first, so if a name appeared in both lists, the default entry would win
	 * both in start detection and in lookup.
	 */
	private static List<ACorbitMacro> getFullMacroList() {
		if(mlstMacroAll == null) {
			mlstMacroAll = new ArrayList<ACorbitMacro>();
			mlstMacroAll.addAll(getDefaultMacroList());
			mlstMacroAll.addAll(getFileMacroList());
		}

		return mlstMacroAll;
	}
    
    /**
     * Built once. The null-named replacements stand for '%' and ',', and the named entries are the
     * se.obmevo.macro versions of CASE, D, DATE_COMPARE and MATH.
     */
    public static List<IMacro> getMacroHelperListFull() {
    	if(mlstMacroHelperFull == null) {
    		mlstMacroHelperFull = new ArrayList<IMacro>();
    		mlstMacroHelperFull.add(new MacroReplacement("%", null));//macro start and end replacement
    		mlstMacroHelperFull.add(new MacroReplacement(",", null));//Macro parameter separator
    		
    		// Fully qualified because this class imports the corbit macro classes of the same
    		// simple names.
    		mlstMacroHelperFull.add(new se.obmevo.macro.impl.MacroCASE(null));
    		mlstMacroHelperFull.add(new se.obmevo.macro.impl.MacroD(null));
    		mlstMacroHelperFull.add(new se.obmevo.macro.impl.MacroDATE_COMPARE(null));
    		mlstMacroHelperFull.add(new se.obmevo.macro.impl.MacroMATH(null));
    	}
    	return mlstMacroHelperFull;
    }
    
    /**
     * The state of a macro
     * @param strText
     * @param iOffset
     * @return -1 = no macro, 1 = no parameter, 2 = sub content
     * 
     * %something%
     */
	private static int getMacroStartState(String strText, int iOffset, List<? extends ACorbitMacro> lstMacro) {
		//-1 = no macro, 1 = no parameter, 2 = sub content
		int iType = -1;
		String strTmp = null;
		String strTmp2 = null;
		
		//End
        if(strText == null || strText.length() <= iOffset) 
        	return -1;

		
		/*****************************************************
		 * What type of macro it is (parameter or sub content)
		 */
		if(strText.charAt(iOffset) == ',') {
			// A ',' or '%' right after the opening '%' is an escape and is reported as a
			// no-parameter macro, so callers reach their escape handling.
			iType = 1;
		}
		//Double percent
		else if(strText.charAt(iOffset) == '%') {
			iType = 1;
		}
		else {
			//Find out what macro this is
			for(ACorbitMacro macroT:lstMacro) {
				if(macroT.getMacroName() == null)//this is a special macro like , or %
					continue;
				
				// Builds NAME% and takes the same number of characters from the text, clipped at
				// its end; NAME[ has the same length, so one substring serves both tests. For a
				// LOWER entry with a parameter variant, at offset 1 of "%LOWER[a]%" strTmp2 is
				// "LOWER[" and the result is 2.
				strTmp = macroT.getMacroName()+"%";
				strTmp2 = strText.substring(iOffset, Math.min(strText.length(), iOffset+strTmp.length()));									
				// The comparison is case-sensitive and the first matching entry decides; for a
				// macro offering both variants, the no-parameter form is tested first and then the
				// bracketed one.
				if(macroT.hasNoParameterVariant() && strTmp2.equals(strTmp)) {
					iType = 1;
					break;
				}
				else if(macroT.hasParameterVariant()) {
					strTmp = macroT.getMacroName()+"[";
					if(strTmp2.equals(strTmp)) {
						iType = 2;
						break;
					}
				}
			}			
		}
		return iType;
	}

	/**
	 * Parse a macro text (values may be placed within the root text).<br/>
	 * Macro = %MACRO_TAG%<br/>
	 * Subcontent = %MACRO_TAG[...]%<br/>
	 * Escaped char %,% = ,<br/>
	 * Special char %% = %
	 * 
	 * @param input
	 */
	public static MacroContainer parseMacroText(String input) throws ParseException {
		// Delegates with logging off; the two-argument form explains the null result on failure.
		return parseMacroText(input, false);
	}
	
	public static MacroContainer parseMacroText(String input, boolean fLog) throws ParseException {
		try {
			// Any Throwable, including a ParseException from the full parse, is logged as SEVERE
			// with the input and turned into a null result, so this method never throws the
			// declared ParseException and callers must check for null.
			return parseMacroText(input, CorbitMacroUtil.getFullMacroList(), false, true, "");
		} catch (Throwable e) {
			LUtil.log(Level.SEVERE, new StringBuilder("Could not parse macro <b>").append(input).append("</b>").toString(), e);
		}
		return null;
	}
	
	/**
	 * 
	 * @param input
	 * @param fStopAtMacroParameterEnd If the parsing is to stop at a macro parameter end
	 */
	public static MacroContainer parseMacroText(String input, List<ACorbitMacro> lstMacro, boolean fStopAtMacroParameterEnd, boolean fLog, String strLogIndent) throws ParseException {
		// Literal characters build up in strText and are flushed by addPart each time a macro or
		// escape is appended, and once more at the end.
		MacroContainer mc = new MacroContainer();		

		String strMacro = null;
		
		StringBuffer strText = new StringBuffer();
		ACorbitMacro macroCurrent = null;		
		int iFormatLoc = 0;
		int iMacroType = -1;
		final int iM = input.length();

		while(iFormatLoc < iM) {
			
			// Only in a nested call: the first "]%" not taken by an inner macro closes the
			// enclosing macro's parameters. The text before it is flushed and returned, and the
			// "]%" itself is left unconsumed, so the caller can measure how far this call got.
			if(fStopAtMacroParameterEnd && input.charAt(iFormatLoc) == ']' && iFormatLoc < iM-1 && input.charAt(iFormatLoc+1)=='%') {
				// End of sub content inside sub content
				addPart(mc, strText, null);
				return mc;
			}
	    	if(input.charAt(iFormatLoc)!='%') {
	    		strText.append(input.charAt(iFormatLoc));
	    		iFormatLoc = iFormatLoc + 1;
	    		continue;
	    	}
	        final int iMacroStart = iFormatLoc+1;		        	        
	        
	        //Get the macro state (no parameter or parameters)
	        iMacroType = getMacroStartState(input, iFormatLoc+1, lstMacro);
	        		        
	        //End
	        if(iM <= iFormatLoc+1 || iMacroType == -1) {
        		// A '%' that is last in the text, or not followed by a known name, ',' or '%',
        		// stays literal text; "50% off" comes out unchanged.
        		strText.append("%");
	        	iFormatLoc += 1;
	        	continue;
	        }
	        
			
	        /***********************************************
	         * Handle escaped and special chars
	         */
			if(input.charAt(iFormatLoc+1) == '%') {
				// %% yields an escaped '%' part and %, an escaped ',' part, each consuming both
				// characters.
				addPart(mc, strText, new MacroEscapedChar().setChar("%"));
				iFormatLoc += 2;
				continue;
			}
			else if(input.charAt(iFormatLoc+1) == ',') {
				addPart(mc, strText, new MacroEscapedChar().setChar(","));
				iFormatLoc += 2;
				continue;
			}
	        
	        /*****************************************************
	         * Get End position of current macro scope
	         */
	        int iMacroEnd = iMacroType==1?input.indexOf("%", iMacroStart):input.indexOf("]%", iMacroStart);	
	        // Without a closing delimiter, the rest of the text from this '%' on is kept as
	        // literal text and parsing stops without an exception.
	        if(iMacroEnd == -1) { 
	        	//End of text
	        	strText.append(input.substring(iFormatLoc));
	        	iFormatLoc = iM;
	        	break;
	        }
	        
	        /*****************************************************
	         * Do we have a sub macro (sub content)
	         */
	        int iMacroParameterStart = iMacroType == 1?-1:input.indexOf("[", iFormatLoc+1);
	        //Macro in macro
			int iMacroParameterEnd = -1;
	        
			/*****************************************************
			 * Macro scope (with sub scope)
			 */
			int iMacroIDEnd = iMacroEnd;
	        // The first "]%" may belong to a nested macro, so the parameter text is parsed again
	        // in stop mode, and the length of its rebuilt original text marks where it stopped.
	        // For "%OUTER[x%INNER[y]%z]%" the first "]%" is at 16; the nested parse takes
	        // "x%INNER[y]%z" (12 chars), so the ']' is at 6+1+12=19 and the macro ends at 20.
	        if(iMacroParameterStart != -1 && iMacroParameterStart < iMacroIDEnd) {
	        	iMacroParameterEnd = -1;
	        	iMacroIDEnd = iMacroParameterStart;
	        	final MacroContainer mcTmp = parseMacroText(input.substring(iMacroParameterStart+1), lstMacro, true, fLog, new StringBuilder(String.valueOf(strLogIndent)).append("&nbsp;&nbsp;&nbsp;&nbsp;").toString());
	        	iMacroParameterEnd = iMacroParameterStart + 1 + mcTmp.toOriginalString(false).length();
	        	
	        	// If the nested parse ran to the end of the text without meeting its own "]%", the
	        	// computed end reaches the text length. In "%OUTER[%INNER[y]%" INNER takes the
	        	// only terminator, and the macro is rejected with up to 100 of its characters
	        	// quoted.
	        	if(iMacroParameterEnd >= iM)
	        		throw new ParseException(new StringBuilder(String.valueOf(strLogIndent)).append("Macro '").append(input.substring(iFormatLoc, Math.min(iFormatLoc+100, input.length()))).append(input.length()>iFormatLoc+100?"[...]":"").append("' is missing end ']%' for sub content.").toString(), iFormatLoc);
	        	iMacroEnd = iMacroParameterEnd+1;
	        }
	        
	        /******************************************************
	         * Handle macro (both no parameters or parameters and recursion)
	         */
	        strMacro = input.substring(iMacroStart, iMacroIDEnd);
	        try {
	        	boolean fMacroFound = false;
	        	for(ACorbitMacro macroT:lstMacro) {
	        		// Lookup ignores case, unlike the case-sensitive detection in
	        		// getMacroStartState, and the first entry that matches wins.
	        		if(macroT.getMacroName() == null || !macroT.getMacroName().equalsIgnoreCase(strMacro))
	        			continue;
	        		fMacroFound = true;
	        		
	        		// Creates a fresh instance of the prototype's class through its public
	        		// no-argument constructor, so parameters and render context never touch the
	        		// shared registry entries; a class without such a constructor ends in the
	        		// ParseException below.
	        		macroCurrent = macroT.getClass().getConstructor().newInstance();
	        		
	        		/**********************************************************
	        		 * Parse parameter
	        		 */
	        		if(iMacroParameterEnd != -1) {
		        		// MacroUtil.getMacroParameters splits the raw text between '[' and ']'.
		        		// Each piece is parsed with the one-argument parseMacroText, so it is
		        		// matched against the full macro list rather than lstMacro, and a piece
		        		// that cannot be parsed gives null instead of an exception.
		        		final List<String> lstP = MacroUtil.getMacroParameters(input.substring(iMacroParameterStart+1, iMacroParameterEnd));
		        		for(String strP:lstP) {
		        			//Parse inside macro
		        			macroCurrent.addParameter(parseMacroText(strP));
		        		}
	        		}
	        		
	        		addPart(mc, strText, macroCurrent);
		        	break;
	        	}
	        	
	        	// Keeps the raw text from the '%' through the closing '%' when no registry entry
	        	// has this name.
	        	if(!fMacroFound)
	        		strText.append(input.substring(iFormatLoc, iMacroEnd+1));
	        } catch (Exception e) {
	        	// Any failure while building the macro, reflection errors included, becomes a
	        	// ParseException at the opening '%' with the original cause attached.
	        	final ParseException eT = new ParseException(new StringBuilder("Unknown error in macro ").append(strMacro).append(" at location' (").append(iFormatLoc).append(")").toString(), iFormatLoc);
	        	eT.initCause(e);
	        	throw eT;
	        }
	        // Resumes right after the closing '%' of the macro.
	        iFormatLoc = iMacroEnd+1;	
	    }
	    // Flushes trailing text; a nested call gets here only when no enclosing "]%" was found,
	    // which the caller detects through its length check.
	    addPart(mc, strText, null);
	    return mc;
	}
	
	
	public static String renderFilePathMacro(MacroContainer mc, HandlingModel handler, Map<String, Object> mapMeta, IFileItem fileSource, ZipEntry zipE, IFileItem fileRoot, LFtpFile fileFtp, LEmailData email, int iIndex, int iFreeIndex) throws ParseException {
		MacroResultContainer mr = null;
		
		// The position counts every part, text and escape parts included, and is handed to file
		// path macros along with the container.
		int iMacroIndex = 0;
		// Context is stored on the parts themselves, so it has to be set before render, and a
		// later call with the same container replaces it.
		for(AMacro macro:mc.macros()) {
			((ACorbitMacro)macro).setContext(mapMeta, handler, fileSource, zipE, fileFtp, email);
			if(macro instanceof AFilePathMacro) {
				((AFilePathMacro)macro).setIndex(iIndex);
				((AFilePathMacro)macro).setRootFile(fileRoot);
				((AFilePathMacro)macro).setCurrentMacro(mc);
				((AFilePathMacro)macro).setCurrentMacroLocation(iMacroIndex);
				((AFilePathMacro)macro).setFreeIndex(iFreeIndex);
			}
			iMacroIndex++;
		}
		
		// Uses the container's no-argument render, while renderMacro uses the form that takes the
		// handler and log flag.
		mr = mc.render();
		return mr.toString();
	}

	/**
	 * Render the macro into text.
	 * @param strText
	 * @param item
	 */
	public static MacroResultContainer renderMacro(String strText, HandlingModel handler, IItemWrapper item) throws ParseException {
		// Delegates with logging off.
		return renderMacro(strText, handler, item, false);
	}
	
	public static MacroResultContainer renderMacro(String strText, HandlingModel handler, IItemWrapper item, boolean fLog) throws ParseException {
		MacroResultContainer mr = new MacroResultContainer();

			// A text that fails to parse gives null here rather than an exception, and the log
			// step is skipped for it.
			MacroContainer mc = parseMacroText(strText, fLog);
			if(fLog && mc != null)
				handler.log(Level.FINER, LogUtil.wrapCollapsible("Render macro has macro container", mc.toHTMLLog()));
			
			// A render failure, a text that did not parse included, is thrown with its cause, and
			// -1 marks no position.
			try {
				// The item fills each context slot whose type it matches, each checked on its own;
				// the metadata map is null on this path.
				mr = renderMacro(mc, handler, null, item instanceof IFileTrainFileItem?(IFileTrainFileItem)item:null, item instanceof LFtpFile?(LFtpFile)item:null, item instanceof LEmailData?(LEmailData)item:null, fLog);
			} catch (Exception e) {
				ParseException eT = new ParseException("Could not render macro " + strText, -1);
				eT.initCause(e);
				throw eT;
			}
		
		return mr;
	}
	
	/**
	 * Render the macro into text.
	 * @param strText
	 * @param item
	 */
	public static String renderMacroString(String strText, HandlingModel handler, IItemWrapper item) throws ParseException {
		// Returns the rendered result as text through its toString; exceptions from renderMacro
		// pass through unchanged.
		return renderMacro(strText, handler, item).toString();
	}
	
	public static MacroResultContainer renderMacro(MacroContainer mc, HandlingModel handler, Map<String, Object> mapMeta, IFileItem fileSource, LFtpFile fileFtp, LEmailData email) throws ParseException {	
		// Delegates with logging off.
		return renderMacro(mc, handler, mapMeta, fileSource, fileFtp, email, false);
	}
	
	public static MacroResultContainer renderMacro(MacroContainer mc, HandlingModel handler, Map<String, Object> mapMeta, IFileItem fileSource, LFtpFile fileFtp, LEmailData email, boolean fLog) throws ParseException 
	{	
		MacroResultContainer mr = null;
		
		// Every part gets the same context with no zip entry; unlike renderFilePathMacro, no
		// index, root file or position is given to file path macros here.
		for(AMacro macro:mc.macros()) {
			((ACorbitMacro)macro).setContext(mapMeta, handler, fileSource, null, fileFtp, email);
		}
		
		// Render runs only after all parts hold their context, and its result is returned as is.
		mr = mc.render(handler, fLog);
		return mr;
	}
}
